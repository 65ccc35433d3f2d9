/*
 * Drives the periodic news check: a repeating alarm fires this receiver every half day, and each
 * firing either re-arms the alarm or queues a fetch on NewsIntentService. The subscription
 * preference decides both the alarm's active flag and whether a fetch runs, and boot broadcasts
 * only re-arm the alarm.
 */
package com.torvibex.tcplugins_ntfs_rp.news;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import app.util.AppUtils;

import com.torvibex.tcplugins_ntfs_rp.PluginLog;

import java.util.Calendar;
import java.util.Date;

public class NewsChecker extends BroadcastReceiver {
    public static int requestCode = 8936;

    /**
     * Sets the start time to hour 10 today while keeping the current minutes and seconds; for
     * instance, at 15:42:10 the trigger becomes 10:42:10 of the same day. The active flag and the
     * half-day interval are passed on to AppUtils.scheduleRepeatingAlarm unchanged.
     */
    public static void scheduleAlarm(Context context, boolean active) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 10);

        PluginLog.logDebug("schedule alarm: " + calendar);
        AppUtils.scheduleRepeatingAlarm(context, NewsChecker.class, requestCode,
                                        active,
                                        false,
                                        calendar.getTimeInMillis(),
                                        AlarmManager.INTERVAL_HALF_DAY);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean on = prefs.getBoolean(NewsIntentService.KEY_NEWS_SUBSCRIPTION_2018_07, false);

        // After boot the alarm has to be registered again, and when the subscription is off the
        // call passes active as false; in either case no fetch happens.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || !on) {
            scheduleAlarm(context, on);
            return;
        }

        // A tick that arrives while offline is dropped without a retry, so the next chance is the
        // following alarm.
        if (!AppUtils.isNetworkConnected(context)) {
            return;
        }

        // Passes the epoch as the start date, whereas the push path in MessagingService passes one
        // day before the send time.
        JobIntentService.enqueueWork(context, NewsIntentService.class, 1000,
        NewsIntentService.createFetchIntent(context, new Date(0)));

        // Records the enqueue time as the last sync time, even though the fetch runs later and may
        // find nothing.
        prefs.edit()
            .putLong(NewsIntentService.KEY_LAST_SYNC_DATE, System.currentTimeMillis())
            .apply();
    }
}
