/*
 * Receives the trial alarm broadcast and passes it straight to
 * TrialNotificationService.enqueueWork, which does the work off the main thread.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.torvibex.tcplugins_ntfs_rp.PluginLog;

public class TrialReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(@NonNull Context context, Intent intent) {
		PluginLog.logDebug("--- onReceive");
		TrialNotificationService.enqueueWork(context, intent);
	}
}
