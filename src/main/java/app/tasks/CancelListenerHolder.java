/*
 * Calls an OnCanceledListener on its executor when a finished task reports cancellation.
 * onComplete checks the listener under lock before posting a CancelRunnable, and the runnable
 * checks again under the same lock through the static accessors. A listener cleared between
 * posting and running is therefore not called, and clearListener cannot interleave with the call.
 */
package app.tasks;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class CancelListenerHolder implements CompleteListener {
    private final Object lock = new Object();
    private final Executor executor;
    private OnCanceledListener listener;

    public CancelListenerHolder(Executor executor, OnCanceledListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    static OnCanceledListener getListener(CancelListenerHolder holder) {
        return holder.listener;
    }

    static Object getLock(CancelListenerHolder holder) {
        return holder.lock;
    }

    @Override
    public final void onComplete(Task task) {
        if (!task.isCanceled())
            return;
        synchronized (lock) {
            if (listener == null)
                return;
        }
        executor.execute(new CancelRunnable(this));
    }

    @Override
    public final void clearListener() {
        synchronized (lock) {
            listener = null;
        }
    }
}
