/*
 * Delivers the finished task to the holder's listener while holding the holder's lock, so clearing
 * and calling cannot overlap.
 */
package app.tasks;

import com.google.android.gms.tasks.Task;

final class ResultRunnable implements Runnable {
    final ResultListenerHolder owner;
    final Task result;

    ResultRunnable(ResultListenerHolder owner, Task result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        synchronized (ResultListenerHolder.getLock(owner)) {
            if (ResultListenerHolder.getListener(owner) != null)
                ResultListenerHolder.getListener(owner).onComplete(result);
        }
    }
}
