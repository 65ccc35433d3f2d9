/*
 * Package-private hook that pairs a task-completion callback with a way to drop the listener it
 * wraps.
 */
package app.tasks;

import com.google.android.gms.tasks.Task;

/**
 * Told when a task has finished, whatever its outcome. clearListener detaches the listener it
 * wraps, so no later callback reaches it.
 */
interface CompleteListener {
    void onComplete(Task task);

    void clearListener();
}
