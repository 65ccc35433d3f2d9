package app.tasks;

import java.util.concurrent.Executor;

final class ResultListenerHolder implements CompleteListener {
    private final Object lock = new Object();
    private final Executor executor;
    private ResultListener listener;

    public ResultListenerHolder(Executor executor, ResultListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    static ResultListener getListener(ResultListenerHolder holder) {
        return holder.listener;
    }

    static Object getLock(ResultListenerHolder holder) {
        return holder.lock;
    }

    @Override
    public final void onComplete(Task task) {
        // Every completion is forwarded, whatever its outcome. This check only avoids scheduling;
        // ResultRunnable checks again because the listener may be cleared first.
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
