/*
 * Gives Robolectric tests a USB drive, mounted over a temporary folder, for the storage client.
 * reset clears ServiceManager and StorageCore fields by reflection and returns the current
 * application. mountDrive registers a UsbDrive with StorageManager2, waits until a device is
 * reported added, then mounts usb1 through VolumeRepository. Drive ties reset and mountDrive to a
 * JUnit rule's lifetime. await and idleUntil share one polling loop that idles the main looper
 * every 2 ms against a 10 000 ms deadline.
 */
package com.galmefen.storage_sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.storage.StorageManager2;
import drive.ShadowNativeBridge;
import launcher.UsbDrive;
import volume.VolumeRepository;

/**
 * Test support for the storage client: the client singletons are put back to their first state
 * for each test's new application, and blocking client calls run on a thread of their own while
 * the test's main looper keeps running the binder and main-thread work they wait for.
 */
public final class StorageTestSupport {

    private StorageTestSupport() {
    }

    /**
     * Fields are found by name at run time, so renaming one in ServiceManager or StorageCore
     * breaks reset with a runtime exception, not a compile error.
     */
    public static Context reset() {
        final ServiceManager manager = ServiceManager.instance;
        synchronized (manager) {
            ReflectionHelpers.setField(manager, "context", null);
            ReflectionHelpers.setField(manager, "service", null);
            ReflectionHelpers.setField(manager, "binding", false);
            // New empty lists replace queue and running instead of clearing them, so a list object
            // kept from the previous test is left as it was.
            ReflectionHelpers.setField(manager, "queue", new ArrayList<>());
            ReflectionHelpers.setField(manager, "running", new ArrayList<>());
        }
        ReflectionHelpers.setField(StorageCore.INSTANCE, "context", null);
        ReflectionHelpers.setField(StorageCore.INSTANCE, "callback", null);
        ReflectionHelpers.setField(StorageCore.INSTANCE, "listening", false);
        ReflectionHelpers.setField(StorageCore.INSTANCE, "mountMode", 0);
        // Returns the application Robolectric built for the current test, so each test's mount is
        // tied to its own fresh context.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Plugs in a USB drive backed by the folder, waits until the app lists it and mounts its volume
     * usb1 (the caller unregisters the app from StorageManager2 afterwards).
     */
    public static void mountDrive(Context app, File folder, boolean readOnly) throws Exception {
        ShadowNativeBridge.reset();
        VolumeRepository.initialize(app);
        // Set by the listener once any device is reported added; idleUntil polls it.
        final AtomicBoolean attached = new AtomicBoolean();
        StorageManager2.INSTANCE.register(app, new UsbDrive(app, folder.getPath()).attach(null),
                new StorageManager2.StorageListener() {
                    @Override
                    public void onStorageChanged() {
                    }

                    @Override
                    public void onDevicesChanged(ArrayList<StorageDevice> a, ArrayList<StorageDevice> d,
                                                 ArrayList<Pair<StorageError, Pair<StorageDevice, UsbDevice>>> c) {
                        // Only the added list ends the wait, so a report carrying only errors
                        // leaves the flag false and the wait fails after 10 s.
                        if (!a.isEmpty()) {
                            attached.set(true);
                        }
                    }
                });
        // If no device is reported within 10 s, setup fails here rather than at the mount.
        idleUntil(attached::get);
        // The mount runs through await so the main looper keeps idling while it blocks, and its
        // result must be ok or setup fails.
        assertTrue(await(() -> VolumeRepository.mount("usb1", readOnly)).isOk());
    }

    /**
     * A USB drive over a temporary folder (its root): mount() puts the client back to its first
     * state and mounts the drive; after the test the app lets it go.
     */
    public static final class Drive extends TemporaryFolder {
        /**
         * Set only by mount; stays null when a test never mounts, and after then skips the
         * unregister.
         */
        private Context app;

        public Context mount(boolean readOnly) throws Exception {
            app = reset();
            mountDrive(app, getRoot(), readOnly);
            return app;
        }

        @Override
        protected void after() {
            // Cleared on every teardown, so a usb.drive property set during a test does not reach
            // the next one.
            System.clearProperty("usb.drive");
            if (app != null) {
                StorageManager2.INSTANCE.unregister(app);
            }
            // TemporaryFolder deletes the folder here, so it is removed only after the app has
            // been unregistered.
            super.after();
        }
    }

    /** Runs the call on its own thread and idles the main looper until it returns (10 s at most). */
    public static <T> T await(Callable<T> call) throws Exception {
        final FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "storage-test-call").start();
        final long deadline = System.currentTimeMillis() + 10_000;
        // Each pass idles the looper, then sleeps 2 ms, so the 10 000 ms deadline allows about
        // 5000 passes; fail throws and ends the loop.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                fail("storage call did not return");
            }
            Thread.sleep(2);
        }
        // A call that threw makes get rethrow, wrapped in an ExecutionException.
        return task.get();
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        final long deadline = System.currentTimeMillis() + 10_000;
        // The condition is checked before the first idle, so one that already holds returns
        // without running the looper.
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                fail("condition not reached");
            }
            Thread.sleep(2);
        }
    }
}
