/*
 * Links a finished task to a continuation and a CompletionSource. onComplete posts a
 * ContinuationRunnable carrying that task to the executor, and the runnable reaches the
 * continuation and source through the static getters. As a success, failure and cancel listener,
 * this class forwards each outcome straight to setResult, setException or setCanceled on the
 * completion source.
 */
package app.tasks;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class ContinuationTask<TResult, TContinuationResult> implements
        OnSuccessListener<TContinuationResult>, OnFailureListener, OnCanceledListener, CompleteListener {
    private final Executor executor;
    private final Continuation continuation;
    private final CompletionSource completionSource;

    public ContinuationTask(Executor executor, Continuation continuation, CompletionSource completionSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.completionSource = completionSource;
    }

    static Continuation getContinuation(ContinuationTask continuationTask) {
        return continuationTask.continuation;
    }

    static CompletionSource getCompletionSource(ContinuationTask continuationTask) {
        return continuationTask.completionSource;
    }

    @Override
    public final void onComplete(Task completedTask) {
        Runnable runnable = new ContinuationRunnable(this, completedTask);
        this.executor.execute(runnable);
    }

    @Override
    public final void onSuccess(TContinuationResult result) {
        completionSource.setResult(result);
    }

    /**
     * Unlike the listener holders, this listener cannot be detached; any call throws
     * UnsupportedOperationException.
     */
    @Override
    public final void clearListener() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onCanceled() {
        completionSource.setCanceled();
    }

    @Override
    public final void onFailure(Exception e) {
        completionSource.setException(e);
    }
}
