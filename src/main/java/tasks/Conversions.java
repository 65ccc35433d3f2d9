/*
 * Maps a completed Play services Task onto the outcomes Future.get reports, so code waiting on a
 * task can return or throw as a blocking wait would.
 */
package tasks;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Turns a finished task into its outcome, as a blocking wait on it reports it.
 */
final class Conversions {

    private Conversions() {
    }

    /**
     * The task's result; a canceled task throws CancellationException and a failed one an
     * ExecutionException around its error.
     */
    static Object convert(Task task) throws ExecutionException {
        if (task.isSuccessful()) {
            return task.getResult();
        }
        // A canceled task is also not successful, so the order of these checks decides which
        // exception comes out.
        if (task.isCanceled()) {
            throw new CancellationException("Task is already canceled");
        }
        throw new ExecutionException(task.getException());
    }
}
