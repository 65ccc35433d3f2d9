// Stand-in for the system's job scheduler running JobIntentService work (Robolectric's JobScheduler keeps
// the job but drops its work and never runs it): as on a device, each enqueued work item gets a service
// instance created on the main thread, its onHandleWork runs on a background thread, one item after the
// other, and the service is destroyed on the main thread afterwards. idle() waits, idling the main looper,
// until all enqueued work has run (work may block on the main thread, as the billing queries do).
package system;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "androidx.core.app.JobIntentService", isInAndroidSdk = false)
public class ShadowJobIntentService extends org.robolectric.shadows.ShadowService {
    private static volatile ExecutorService worker = newWorker();
    private static volatile Thread running;
    private static final AtomicInteger pending = new AtomicInteger();
    private static final AtomicReference<Throwable> failure = new AtomicReference<>();
    /** Counts the tests run; work left over from an earlier test is not carried into the next one. */
    private static final AtomicInteger generation = new AtomicInteger();

    /**
     * jobId is not looked at, so one component enqueued under two ids is accepted here;
     * JobIntentService throws IllegalArgumentException for that.
     */
    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        if (work == null) {
            throw new IllegalArgumentException("work must not be null");
        }
        pending.incrementAndGet();
        int test = generation.get();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (test != generation.get()) {
                return;
            }
            // Each item gets its own service instance, created here and destroyed after its work;
            // JobIntentService hands items enqueued while one runs to the instance already
            // running, which takes them in turn.
            ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass(component), work).create();
            worker.execute(() -> {
                running = Thread.currentThread();
                try {
                    ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleWork",
                            ClassParameter.from(Intent.class, work));
                } catch (Throwable e) {
                    if (test == generation.get()) {
                        failure.compareAndSet(null, e);
                    }
                } finally {
                    main.post(() -> {
                        if (test == generation.get()) {
                            controller.destroy();
                            pending.decrementAndGet();
                        }
                    });
                }
            });
        });
    }

    /** One background thread (a daemon) that runs the work items in turn. */
    private static ExecutorService newWorker() {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "JobIntentService work");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** After each test: work still waiting or stuck (on a main looper that was reset) is left behind. */
    @Resetter
    public static void reset() {
        worker.shutdown();
        worker = newWorker();
        generation.incrementAndGet();
        pending.set(0);
        failure.set(null);
    }

    /** Idles the main looper until every enqueued work item has run; rethrows the first one's failure. */
    public static void idle() {
        long deadline = System.currentTimeMillis() + 20000;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (pending.get() == 0) {
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < deadline);
        Throwable e = failure.getAndSet(null);
        if (e != null) {
            throw new IllegalStateException("JobIntentService work failed", e);
        }
        if (pending.get() != 0) {
            IllegalStateException stuck = new IllegalStateException("JobIntentService work still running");
            Thread thread = running;
            if (thread != null) {
                stuck.setStackTrace(thread.getStackTrace());
            }
            throw stuck;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
