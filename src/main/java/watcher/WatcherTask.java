/*
 * Holds a task name, a key and a sender. run hands the name and key to the sender, and putExtras
 * writes the same pair into a Bundle under fixed keys that watcher listeners read.
 */
package watcher;

import android.os.Bundle;

/**
 * One timed watch: when it fires, its sender reports the task name and key.
 */
public class WatcherTask implements Runnable {

    /**
     * Reports a fired watch, e.g. as an event to the screen that started it.
     */
    public interface Sender {
        void send(String task, String key);
    }

    private final String task;
    private final String key;
    private final Sender sender;

    public WatcherTask(String task, String key, Sender sender) {
        this.task = task;
        this.key = key;
        this.sender = sender;
    }

    public String getTask() {
        return task;
    }

    /**
     * Static, so a caller can fill extras without a task object; both values are stored as
     * strings.
     */
    public static void putExtras(Bundle extras, String task, String key) {
        extras.putString("EXTRA_WATCHER_TASK_NAME", task);
        extras.putString("EXTRA_WATCHER_TASK_DATA", key);
    }

    @Override
    public void run() {
        sender.send(task, key);
    }
}
