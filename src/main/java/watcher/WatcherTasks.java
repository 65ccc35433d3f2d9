/*
 * A process-wide singleton that posts each scheduled task to the main looper after its delay and
 * keeps a list of tasks still pending. cancel removes tasks from that list by name. The delayed
 * callback still fires, but it runs only a task it can still remove, so cancelling works up until
 * the task starts.
 */
package watcher;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs watcher tasks on the main thread after their delay unless they are cancelled first.
 */
public final class WatcherTasks {

    /**
     * Receives the extras of a fired watcher task (see WatcherTask.putExtras).
     */
    public interface WatcherListener {
        void onWatcherEvent(Bundle data);
    }

    public interface Listener extends WatcherListener {
    }

    private static final WatcherTasks instance = new WatcherTasks();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<WatcherTask> scheduled = new ArrayList<>();

    private WatcherTasks() {
    }

    public static WatcherTasks getInstance() {
        return instance;
    }

    public void schedule(final WatcherTask task, long delayMillis) {
        synchronized (scheduled) {
            // Added before posting, so even a zero delay finds the task in the list.
            scheduled.add(task);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean pending;
                synchronized (scheduled) {
                    // remove compares with equals, which WatcherTask does not override, so this
                    // matches the exact object. A task scheduled twice is listed twice and runs
                    // twice.
                    pending = scheduled.remove(task);
                }
                if (pending) {
                    // Runs outside the lock, so a task can schedule or cancel others without
                    // waiting on it.
                    task.run();
                }
            }
        }, delayMillis);
    }

    /**
     * Drops every scheduled task of that name.
     */
    public void cancel(String taskName) {
        synchronized (scheduled) {
            for (Iterator<WatcherTask> it = scheduled.iterator(); it.hasNext(); ) {
                // Every matching entry goes, including repeats of the same name.
                if (it.next().getTask().equals(taskName)) {
                    it.remove();
                }
            }
        }
    }
}
