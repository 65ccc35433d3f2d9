package com.galmefen.storage_sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support for the storage client: the client singletons are put back to their first state
 * for each test's new application, and blocking client calls run on a thread of their own while
 * the test's main looper keeps running the binder and main-thread work they wait for.
 */
public final class StorageTestSupport {

    private StorageTestSupport() {
    }

    public static Context reset() {
        final ServiceManager manager = ServiceManager.instance;
        synchronized (manager) {
            ReflectionHelpers.setField(manager, "context", null);
            ReflectionHelpers.setField(manager, "service", null);
            ReflectionHelpers.setField(manager, "binding", false);
            ReflectionHelpers.setField(manager, "queue", new ArrayList<>());
            ReflectionHelpers.setField(manager, "running", new ArrayList<>());
        }
        ReflectionHelpers.setField(StorageCore.INSTANCE, "context", null);
        ReflectionHelpers.setField(StorageCore.INSTANCE, "callback", null);
        ReflectionHelpers.setField(StorageCore.INSTANCE, "listening", false);
        ReflectionHelpers.setField(StorageCore.INSTANCE, "mountMode", 0);
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the call on its own thread and idles the main looper until it returns (10 s at most). */
    public static <T> T await(Callable<T> call) throws Exception {
        final FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "storage-test-call").start();
        final long deadline = System.currentTimeMillis() + 10_000;
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                fail("storage call did not return");
            }
            Thread.sleep(2);
        }
        return task.get();
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        final long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                fail("condition not reached");
            }
            Thread.sleep(2);
        }
    }
}
