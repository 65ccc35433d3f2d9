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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "androidx.core.app.JobIntentService", isInAndroidSdk = false)
public class ShadowJobIntentService extends org.robolectric.shadows.ShadowService {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final AtomicInteger pending = new AtomicInteger();
    private static final AtomicReference<Throwable> failure = new AtomicReference<>();

    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        if (work == null) {
            throw new IllegalArgumentException("work must not be null");
        }
        pending.incrementAndGet();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass(component), work).create();
            worker.execute(() -> {
                try {
                    ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleWork",
                            ClassParameter.from(Intent.class, work));
                } catch (Throwable e) {
                    failure.compareAndSet(null, e);
                } finally {
                    main.post(() -> {
                        controller.destroy();
                        pending.decrementAndGet();
                    });
                }
            });
        });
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
            throw new IllegalStateException("JobIntentService work still running");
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
