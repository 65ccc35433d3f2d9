/*
 * Keeps a list of waits in progress, each named by the text shown for it, and one progress dialog
 * that always shows the most recently added text. showProgress adds or refreshes a text and shows
 * the dialog. remove and clear take texts away and close the dialog once none is left. Across
 * recreation, save writes the list to a Bundle and restore reads it back. restore does not show
 * anything, so resume (or showPending) must follow it to bring the dialog back in the new screen.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The waits in progress, each named by the text shown for it. While any is left a progress dialog
 * shows the latest one's text; it closes when the last one is removed. The list survives
 * recreation through save/restore.
 */
public class WatcherTaskList {
    /**
     * A caller-chosen prefix plus a fixed suffix, so lists with different names can share one
     * Bundle; a null name counts as an empty prefix.
     */
    private final String stateKey;
    /**
     * Ordered by recency: the last element is the text on screen, and showProgress keeps each text
     * at most once.
     */
    private final ArrayList<String> tasks = new ArrayList<>();
    /**
     * Null whenever no dialog is open; it is rebuilt with the Context of the next show.
     */
    private ProgressDialog dialog;

    public WatcherTaskList(String name) {
        this.stateKey = (name == null ? "" : name) + "WATCHER_TASK_LIST";
    }

    public void show(Activity activity, String text) {
        showProgress(activity, text);
    }

    public void showProgress(Context context, String text) {
        // Removing first moves an existing text to the end instead of duplicating it: with [A, B],
        // showProgress(A) gives [B, A] and the dialog shows A.
        tasks.remove(text);
        tasks.add(text);
        showDialog(context);
    }

    public boolean contains(String text) {
        return tasks.contains(text);
    }

    public void remove(String text) {
        if (tasks.remove(text)) {
            if (tasks.isEmpty()) {
                dismissDialog();
            } else if (dialog != null) {
                // Removing the latest text falls back to the one added before it: [A, B] minus B
                // shows A.
                dialog.setMessage(tasks.get(tasks.size() - 1));
            }
        }
    }

    public void clear() {
        tasks.clear();
        dismissDialog();
    }

    public boolean hasActive() {
        return !tasks.isEmpty();
    }

    public boolean hasPending() {
        return hasActive();
    }

    /**
     * Shows the dialog again, e.g. in a recreated screen.
     */
    public void showPending(Activity activity) {
        resume(activity);
    }

    public void resume(Context context) {
        // Dismissing first forces a new dialog built on the given context, so a dialog tied to an
        // earlier screen is never reused.
        dismissDialog();
        if (!tasks.isEmpty()) {
            showDialog(context);
        }
    }

    public void saveState(Bundle outState) {
        save(outState);
    }

    public void save(Bundle outState) {
        outState.putStringArrayList(stateKey, new ArrayList<>(tasks));
    }

    public void restoreState(Bundle savedState) {
        restore(savedState);
    }

    public void restore(Bundle savedState) {
        // The list is replaced, not merged; a null Bundle or a missing key leaves it empty.
        tasks.clear();
        ArrayList<String> saved = savedState != null ? savedState.getStringArrayList(stateKey) : null;
        if (saved != null) {
            tasks.addAll(saved);
        }
    }

    private void showDialog(Context context) {
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            // Not cancelable, so only remove or clear can close it while texts remain.
            dialog.setCancelable(false);
        }
        dialog.setMessage(tasks.get(tasks.size() - 1));
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
