/*
 * Runs on the holder's executor and calls onCanceled while holding the holder's lock, so
 * clearListener waits until the call ends.
 */
package app.tasks;

final class CancelRunnable implements Runnable {
    final CancelListenerHolder owner;

    CancelRunnable(CancelListenerHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        synchronized (CancelListenerHolder.getLock(owner)) {
            if (CancelListenerHolder.getListener(owner) != null)
                CancelListenerHolder.getListener(owner).onCanceled();
        }
    }
}
