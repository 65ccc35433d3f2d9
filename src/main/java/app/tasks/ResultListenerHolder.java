/*
 * Calls an OnCompleteListener on its executor for every finished task, whatever the outcome. It
 * checks the listener under lock before posting a ResultRunnable, which checks again under the
 * same lock, so a listener cleared in between is skipped.
 */
package app.tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class ResultListenerHolder implements CompleteListener {
    private final Object lock = new Object();
    private final Executor executor;
    private OnCompleteListener listener;

    public ResultListenerHolder(Executor executor, OnCompleteListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    static OnCompleteListener getListener(ResultListenerHolder holder) {
        return holder.listener;
    }

    static Object getLock(ResultListenerHolder holder) {
        return holder.lock;
    }

    @Override
    public final void onComplete(Task task) {
        synchronized (lock) {
            if (listener == null)
                return;
        }
        this.executor.execute(new ResultRunnable(this, task));
    }

    @Override
    public final void clearListener() {
        synchronized (lock) {
            listener = null;
        }
    }
}
