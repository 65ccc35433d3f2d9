/*
 * Checks how ServiceManager queues RemoteCall objects and hands each one the bound
 * IStorageSdkService under Robolectric. Calls wait until the service connects on the main looper.
 * Once the connection is up, later calls run at once. The tests take away the connection while a
 * call is blocked inside onConnected, using latches, to check three things: the loss is reported
 * once, a late result is dropped, and the next or waiting call binds again. Without initialize, a
 * call fails straight away with cantConnectToService.
 */
package com.galmefen.storage_sdk;

import static com.galmefen.storage_sdk.StorageTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the client connection: queued calls, a lost connection, an unreachable service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    private Context app;

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the context StorageTestSupport.reset
        // returns.
        app = StorageTestSupport.reset();
    }

    /**
     * Builds a queue-type-0 call that writes "name connected", or "name without service" if the
     * binder is null, so the log shows both the order of the calls and whether a service arrived.
     */
    private static ServiceManager.RemoteCall recording(final List<String> log, final String name) {
        return new ServiceManager.RemoteCall() {
            @Override
            public int getQueueType() {
                return 0;
            }

            @Override
            public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) {
                log.add(name + (service != null ? " connected" : " without service"));
            }
        };
    }

    @Test
    public void callsWaitForTheConnectionAndThenRunInOrder() throws Exception {
        ServiceManager.initialize(app);
        // Synchronized because onConnected may run on a thread other than the test's, and the test
        // polls the size meanwhile.
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        ServiceManager.instance.enqueue(recording(log, "a"), null);
        ServiceManager.instance.enqueue(recording(log, "b"), null);
        // The pause gives any off-thread work time to run, so an empty log shows the calls really
        // wait for the main looper rather than merely racing it.
        Thread.sleep(50);
        // The service connects on the main looper, so nothing has run yet.
        assertTrue(log.isEmpty());

        // idleUntil runs the main looper until both entries exist; the exact order a then b shows
        // that queue order is kept.
        idleUntil(() -> log.size() == 2);
        assertEquals(Arrays.asList("a connected", "b connected"), log);

        // Once connected, a new call runs without waiting for the looper.
        ServiceManager.instance.enqueue(recording(log, "c"), null);
        // Plain sleeps, not idleUntil, so the main looper never runs here; if c does not run
        // within 5 s, log.get(2) fails the test.
        final long deadline = System.currentTimeMillis() + 5000;
        while (log.size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(2);
        }
        assertEquals("c connected", log.get(2));
    }

    @Test
    public void aLostConnectionIsReportedOnceAndTheNextCallBindsAgain() throws Exception {
        ServiceManager.initialize(app);
        // inCall tells the test that the call is inside onConnected; release keeps it there until
        // the connection has been taken away.
        final CountDownLatch inCall = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicInteger disconnects = new AtomicInteger();
        final AtomicInteger deliveries = new AtomicInteger();
        final AtomicReference<Boolean> finished = new AtomicReference<>(false);
        ServiceManager.instance.enqueue(new ServiceManager.RemoteCall() {
            @Override
            public int getQueueType() {
                return 0;
            }

            @Override
            public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) throws android.os.RemoteException {
                inCall.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
                // The result goes through state.execute, which the test expects to drop the
                // runnable once the loss has been reported.
                state.execute(deliveries::incrementAndGet);
                finished.set(true);
            }
        }, disconnects::incrementAndGet);
        idleUntil(() -> inCall.getCount() == 0);

        // The service's process goes away while the call runs.
        final List<ServiceConnection> connections = shadowOf((Application) app).getBoundServiceConnections();
        assertEquals(1, connections.size());
        connections.get(0).onServiceDisconnected(new ComponentName(app, StorageSDKService.class));
        // Released only after the loss, so the late state.execute happens after the disconnect was
        // reported.
        release.countDown();
        idleUntil(finished::get);

        assertEquals(1, disconnects.get());
        // The late result of the lost call is not delivered after the loss was reported.
        assertEquals(0, deliveries.get());

        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        ServiceManager.instance.enqueue(recording(log, "next"), null);
        idleUntil(() -> log.size() == 1);
        assertEquals("next connected", log.get(0));
    }

    @Test
    public void aCallWaitingBehindALostCallStillConnects() throws Exception {
        ServiceManager.initialize(app);
        final CountDownLatch inCall = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        ServiceManager.instance.enqueue(new ServiceManager.RemoteCall() {
            @Override
            public int getQueueType() {
                return 0;
            }

            @Override
            public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) {
                inCall.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        }, null);
        idleUntil(() -> inCall.getCount() == 0);
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        // Queued while the first call still blocks, so it is waiting when the connection goes.
        ServiceManager.instance.enqueue(recording(log, "waiting"), null);

        shadowOf((Application) app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(app, StorageSDKService.class));
        release.countDown();
        idleUntil(() -> log.size() == 1);
        assertEquals("waiting connected", log.get(0));
    }

    @Test
    public void withoutAServiceToBindTheCallsFailAtOnce() throws Exception {
        // No context was given, so the service cannot be bound: the client API reports it.
        final StorageError error = StorageTestSupport.await(() -> new AsyncCall<StorageError>() {
            @Override
            public void execute() {
                StorageOperations.checkAccess(StoragePath.ofStorageSdk("/usb1/a.txt"), 0, this::complete);
            }
        }.run());
        assertEquals(StorageError.cantConnectToService(), error);
        // exists also reports false at once rather than hanging.
        assertFalse(StorageTestSupport.await(() -> FileOperations2.exists(StoragePath.ofStorageSdk("/usb1"))));
    }
}
