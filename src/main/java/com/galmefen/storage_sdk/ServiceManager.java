/*
 * Keeps one process-wide binding to the SDK service and gives each RemoteCall the service proxy on
 * one of two single-thread workers, so calls of one queue type run one at a time. Calls made
 * before the service is connected wait in queue, and the binding flag makes sure at most one bind
 * is pending. Calls running on a worker are listed in running so that a disconnect can reach them.
 * All shared fields are guarded by the ServiceManager monitor, and remote work runs outside it.
 */
package com.galmefen.storage_sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client connection to StorageSDKService. The service is bound by intent on the first call; each
 * RemoteCall waits in the queue until the service is connected, and then runs with the service
 * proxy on the worker of its queue type, off the main thread. A call whose connection is lost
 * before it delivered its result gets its disconnect runnable run; a call that cannot reach the
 * service at all gets onConnectionFailed.
 */
public final class ServiceManager {

    static final ServiceManager instance = new ServiceManager();

    /**
     * One remote call. Queue type 0 holds the single quick calls, queue type 1 the multi-path
     * operations, so a long copy does not hold back the quick calls.
     */
    public interface RemoteCall {
        int getQueueType();

        void onConnected(IStorageSdkService service, CallbackState state) throws RemoteException;

        default void onConnectionFailed(CallbackState state) {
        }
    }

    /**
     * Delivery state of one call: execute runs a result delivery once; when the connection is lost
     * before any delivery, the call's disconnect runnable runs instead.
     */
    public static final class CallbackState {
        private final Runnable onDisconnect;
        /**
         * Set by whichever comes first, a delivery or a lost connection; guarded by the object's
         * monitor.
         */
        private boolean finished;

        CallbackState(Runnable onDisconnect) {
            this.onDisconnect = onDisconnect;
        }

        private synchronized boolean finish() {
            // Returns true only to the first caller, so at most one of a delivery or the
            // disconnect runnable ever runs.
            final boolean wasFinished = finished;
            finished = true;
            return !wasFinished;
        }

        public void execute(Runnable delivery) {
            // Example: if a result is delivered and then the connection is lost, the delivery runs
            // and connectionLost does nothing; in the other order the disconnect runnable runs and
            // the late delivery is dropped.
            if (finish()) {
                delivery.run();
            }
        }

        void connectionLost() {
            if (finish() && onDisconnect != null) {
                onDisconnect.run();
            }
        }
    }

    /**
     * Runs call() on a background thread and waits for its value; a failure gives null.
     */
    public abstract static class BackgroundTask<T> {
        private static final ExecutorService executor = Executors.newCachedThreadPool();

        protected abstract T call();

        public T execute() {
            try {
                return executor.submit(this::call).get();
            } catch (InterruptedException | ExecutionException e) {
                return null;
            }
        }
    }

    private static final class Pending {
        final RemoteCall call;
        final CallbackState state;

        Pending(RemoteCall call, CallbackState state) {
            this.call = call;
            this.state = state;
        }
    }

    /**
     * Indexes 0 and 1 match queueOf; each worker is a single thread, so one long call delays only
     * later calls of its own type.
     */
    private final ExecutorService[] workers = {
        Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor()
    };
    private final List<Pending> queue = new ArrayList<>();
    /**
     * Calls currently inside onConnected; connectionLost signals each of them.
     */
    private final List<Pending> running = new ArrayList<>();
    private Context context;
    private IStorageSdkService service;
    private boolean binding;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            final List<Pending> ready;
            synchronized (ServiceManager.this) {
                binding = false;
                service = IStorageSdkService.Stub.asInterface(binder);
                if (service == null) {
                    failQueued();
                    return;
                }
                // The queue is copied and cleared under the lock; run only hands each call to its
                // worker, so the work happens off this callback's thread.
                ready = new ArrayList<>(queue);
                queue.clear();
            }
            for (Pending pending : ready) {
                run(pending);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connectionLost();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            connectionLost();
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // The service returned no binder, so no connection will come; binding is cleared and
            // every waiting call is failed.
            synchronized (ServiceManager.this) {
                binding = false;
                failQueued();
            }
        }
    };

    private ServiceManager() {
    }

    /**
     * Sets the context the service is bound with.
     */
    public static void initialize(Context context) {
        instance.setContext(context);
    }

    synchronized void setContext(Context ctx) {
        // Only the first non-null context is kept and later ones are ignored; the application
        // context is preferred so that a short-lived component is not held.
        if (context == null && ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    synchronized Context getContext() {
        return context;
    }

    public void enqueue(RemoteCall call, Runnable onDisconnect) {
        final Pending pending = new Pending(call, new CallbackState(onDisconnect));
        final IStorageSdkService connected;
        synchronized (this) {
            connected = service;
            if (connected == null) {
                queue.add(pending);
                if (context == null) {
                    // Without a context the service cannot be bound at all.
                    failQueued();
                } else if (!binding) {
                    bind();
                }
                return;
            }
        }
        run(pending);
    }

    // Called with the lock held.
    private void bind() {
        binding = true;
        boolean bound;
        try {
            // BIND_AUTO_CREATE starts the service if needed; a false result or a SecurityException
            // means no connection will come, so the waiting calls are failed at once.
            bound = context.bindService(new Intent(context, StorageSDKService.class), connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            binding = false;
            failQueued();
        }
    }

    // Called with the lock held: every waiting call learns that the service cannot be reached.
    private void failQueued() {
        final List<Pending> failed = new ArrayList<>(queue);
        queue.clear();
        for (final Pending pending : failed) {
            // Each failure is reported on the call's own worker, which keeps it in order with that
            // queue's other calls and off the caller's thread.
            workers[queueOf(pending.call)].execute(() -> pending.call.onConnectionFailed(pending.state));
        }
    }

    private static int queueOf(RemoteCall call) {
        return call.getQueueType() == 1 ? 1 : 0;
    }

    private void run(final Pending pending) {
        workers[queueOf(pending.call)].execute(() -> {
            final IStorageSdkService current;
            synchronized (ServiceManager.this) {
                current = service;
                if (current == null) {
                    // The connection went away while this call waited for its worker.
                    queue.add(pending);
                    if (!binding) {
                        bind();
                    }
                    return;
                }
                running.add(pending);
            }
            try {
                pending.call.onConnected(current, pending.state);
            } catch (RemoteException e) {
                // A RemoteException counts as a lost connection for this call only: the disconnect
                // runnable runs unless a result was already delivered.
                pending.state.connectionLost();
            } finally {
                synchronized (ServiceManager.this) {
                    running.remove(pending);
                }
            }
        });
    }

    private void connectionLost() {
        final List<Pending> lost;
        synchronized (this) {
            service = null;
            binding = false;
            lost = new ArrayList<>(running);
            running.clear();
            try {
                // Releases the dead binding; unbindService throws IllegalArgumentException when
                // the connection is not registered, and that is ignored here.
                context.unbindService(connection);
            } catch (IllegalArgumentException ignored) {
            }
            // Calls still waiting are bound again on the next call.
            if (!queue.isEmpty()) {
                bind();
            }
        }
        for (Pending pending : lost) {
            pending.state.connectionLost();
        }
    }
}
