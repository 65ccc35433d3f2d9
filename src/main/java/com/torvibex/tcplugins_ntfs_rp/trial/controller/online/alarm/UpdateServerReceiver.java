/*
 * Keeps a repeating alarm running while any trial exists and turns each alarm broadcast into
 * queued update work. The shared listener re-arms the alarm when the trial state changes and sends
 * this receiver a broadcast when trials are refreshed. onReceive then either passes the current
 * trial state back to the listener (after boot, or when no trial remains) or enqueues an
 * UpdateServerService job.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.controller.online.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;

import trial2.TrialNotifier;

import app.util.AppUtils;

public class UpdateServerReceiver extends BroadcastReceiver
{
	/**
	 * Shared listener whose state-change path schedules the alarm under request code 5529 and
	 * whose refresh path triggers an immediate run.
	 */
	public static TrialNotifier.TrialStateListener alarmCallback = new TrialNotifier.TrialStateListener()
	{
		@Override
		public void onTrialStateChanged(Context context, boolean start)
		{
			// 3 * 60 * 60 * 1000 = 10,800,000 ms; the first alarm fires one interval from now,
			// measured on elapsedRealtime, which keeps counting while the device sleeps.
			long interval = 3 * 60 * 60 * 1000; // 3 hours
			AppUtils.scheduleRepeatingAlarm(context, UpdateServerReceiver.class, 5529, start, true, SystemClock.elapsedRealtime() + interval, interval);
		}

		@Override
		public void onTrialsRefreshed(Context context)
		{
			context.sendBroadcast(new Intent(context.getApplicationContext(), UpdateServerReceiver.class));
		}
	};

	@Override
	public void onReceive(Context context, Intent intent)
	{
		boolean shouldRun = TrialNotifier.hasAnyTrial(context);
		// Alarms do not survive a reboot, so a boot broadcast re-arms the alarm instead of doing
		// work; with no trial, shouldRun is false and is passed on as start.
		if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || !shouldRun)
			alarmCallback.onTrialStateChanged(context, shouldRun);
		else
			JobIntentService.enqueueWork(context, UpdateServerService.class, 1002, new Intent(context, UpdateServerService.class));
	}
}
