/*
 * Adapter that lets a WatcherTask deliver its task and key to the static sendWatcherEvent of
 * PurchaseFragment.
 */
package app.ui2;

import watcher.WatcherTask;

/**
 * Sends a fired purchase watch back to the purchases screen as a watcher event.
 */
final class FileSystem implements WatcherTask.Sender {
    @Override
    public void send(String task, String key) {
        PurchaseFragment.sendWatcherEvent(task, key);
    }
}
