/*
 * Writer side of a task; each method settles the task with one kind of outcome.
 */
package app.tasks;

/**
 * The side of a task that sets its outcome: a result, an error or a cancellation.
 */
interface CompletionSource<TResult> {
    void setResult(TResult result);

    void setException(Exception e);

    void setCanceled();
}
