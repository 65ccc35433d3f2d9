/*
 * Counts down on a background thread and posts the remaining seconds to a TextView on the UI
 * thread once per tick. On reaching zero it runs the mount action and registers an app-rate event.
 * cancel, pause and resumeCountdown only set flags, which the loop reads between ticks.
 */
package app.mount;

import android.app.Activity;
import android.widget.TextView;

import apprate.AppRateManager;

/** Поток обратного отсчета */
public class CountdownThread extends Thread {
    String format;
    TextView textView;
    public boolean paused;
    public int secondsLeft;
    MountAction mountAction;
    Activity activity;
    final int tickIntervalMs = 1000;
    boolean cancelled = false;

    /**
     * Созадние потока обратного отсчета
     * @param activity - активность с объектом
     * @param secondsLeft - оставшиеся секунды
     * @param format - формат
     * @param textView - текст
     * @param mountAction - действие подключения
     */
    public CountdownThread(Activity activity, int secondsLeft, String format, TextView textView, MountAction mountAction) {
        this.format = format;
        this.textView = textView;
        this.paused = false;
        this.activity = activity;
        this.secondsLeft = secondsLeft;
        this.mountAction = mountAction;
    }

    public void cancel() {
        this.cancelled = true;
    }


    public void pause() {
        this.paused = true;
    }

    public void resumeCountdown() {
        this.paused = false;
    }

    @Override
    public void run() {
        // The count is shown first and then the thread sleeps. With secondsLeft 3, the text shows
        // 3, 2, 1 about a second apart, and the mount follows after about three seconds. While
        // paused, the same number is redrawn every second. A starting value of 0 or less skips the
        // loop entirely.
        while (secondsLeft > 0 && !cancelled) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Runnable reads secondsLeft when the UI thread runs it, not when it is
                    // posted.
                    textView.setText(String.format(format, secondsLeft));
                }
            });
            try {
                Thread.sleep(tickIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!paused) {
                secondsLeft--;
            }
        }

        // This is skipped only when cancel was called. An exhausted count, including one that
        // started at zero, mounts and registers the event.
        if (!cancelled) {
            mountAction.performMount();
            AppRateManager.getInstance(activity).registerEvent2("freemiumUsed");
        }
    }
}
