/*
 * Runs a ContinuationTask's continuation on a finished task and chains its result. An exception
 * thrown by the continuation settles the completion source at once. Otherwise the returned task
 * reports back to the owner, which acts as its success, failure and cancel listener.
 */
package app.tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * Runs the continuation on the finished task. The task it returns reports its value, error or
 * cancellation back to the ContinuationTask, which hands it on to the completion source.
 */
final class ContinuationRunnable implements Runnable {
    // The outcome is passed on on the thread that delivers it.
    private static final Executor DIRECT = Runnable::run;

    final ContinuationTask owner;
    final Task completedTask;

    ContinuationRunnable(ContinuationTask owner, Task completedTask) {
        this.owner = owner;
        this.completedTask = completedTask;
    }

    @Override
    public final void run() {
        CompletionSource source = ContinuationTask.getCompletionSource(owner);
        Task next;
        try {
            next = (Task) ContinuationTask.getContinuation(owner).then(completedTask);
        } catch (RuntimeExecutionException e) {
            // RuntimeExecutionException wraps the failure of a task that the continuation read;
            // its cause is passed on when it is an Exception, and the wrapper itself otherwise.
            source.setException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
            return;
        } catch (CancellationException e) {
            source.setCanceled();
            return;
        } catch (Exception e) {
            source.setException(e);
            return;
        }
        // A null task cannot be listened to, so the owner is failed with a NullPointerException
        // instead.
        if (next == null) {
            owner.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        next.addOnSuccessListener(DIRECT, owner);
        next.addOnFailureListener(DIRECT, owner);
        next.addOnCanceledListener(DIRECT, owner);
    }
}
