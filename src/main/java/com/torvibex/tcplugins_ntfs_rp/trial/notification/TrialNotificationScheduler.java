/*
 * Schedules one wall-clock alarm per trial that broadcasts to TrialReceiver two hours before the
 * trial ends, or at its end, and cancels that alarm by key. Each scheduling request is checked
 * against a process-wide in-memory list, and a request is skipped when it matches an earlier
 * entry. The alarm's PendingIntent is built the same way for scheduling and cancelling, so both
 * calls refer to the same alarm.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torvibex.tcplugins_ntfs_rp.PluginLog;

import app.util.AppUtils;

import trial2.TrialItem;
import trial2.TrialType;

import java.io.Serializable;
import java.util.ArrayList;

public class TrialNotificationScheduler {
	/**
	 * Held only in memory for the process's lifetime, so after a restart no request counts as a
	 * duplicate.
	 */
	private static final ArrayList<ScheduledTrial> scheduledTrials = new ArrayList<>();

	private static <Entity extends Serializable, Item extends TrialItem<Entity>> PendingIntent createPendingIntent(@NonNull Context context, @NonNull Entity key, @Nullable Item trialItem) {
		int requestId = 1894;
		Intent intent = TrialNotificationService.buildIntent(new Intent(context, TrialReceiver.class), key, trialItem);
		// Android matches PendingIntents by request code, component and action, not by extras, so
		// with the fixed request code only the per-key action tells alarms apart.
		// FLAG_CANCEL_CURRENT drops any earlier matching intent along with its old extras.
		return PendingIntent.getBroadcast(context, requestId, intent, AppUtils.immutableFlag | PendingIntent.FLAG_CANCEL_CURRENT);
	}

	public static void cancelTrialNotification(@NonNull Context context, @NonNull Serializable key) {
		PluginLog.logDebug("--- resetTrialNotification: " + key);
		// Passing no item is enough, because extras take no part in matching: this yields a
		// PendingIntent equal to the one the alarm was set with, so cancel removes that alarm.
		PendingIntent pendingIntent = createPendingIntent(context, key, null);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
	}

	public static <Entity extends Serializable, Item extends TrialItem<Entity>> void scheduleTrialNotification(@NonNull Context context, @NonNull Item item) {
		if (!item.isActive()) {
			return;
		}

		long triggerAt;
		// Example: with 5 h left the trigger is endTime minus 2 h. With 1 h left, or with a
		// negative remainder clamped to 0, the trigger is endTime itself.
		long delta = item.getRemainingTime();

		// check if more than two hours of the trial are left
		if (Math.max(0, delta) > 7200000L) {
			// notification should be shown two hours before trial ends
			triggerAt = item.getEndTime() - 7200000L;
		} else {
			// notification should be shown when trial ends
			triggerAt = item.getEndTime();
		}

		ScheduledTrial targetTrial = new ScheduledTrial(item, triggerAt);

		if (isDuplicate(targetTrial)) {
			return;
		}

		scheduledTrials.add(targetTrial);

		// Setting an alarm with a matching PendingIntent replaces the alarm already set for this
		// entity. RTC uses wall-clock time and doesn't wake a sleeping device, and a trigger time
		// already past fires at once.
		PendingIntent pendingIntent = createPendingIntent(context, item.getEntity(), item);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, triggerAt, pendingIntent);
		PluginLog.logDebug("--- scheduleTrialNotification: " + item.getEntity() + ", at: " + AppUtils.formatDateTime(triggerAt));
	}

	private static boolean isDuplicate(ScheduledTrial targetTrial) {
		ScheduledTrial result = null;
		for (ScheduledTrial t : scheduledTrials) {
			if (ScheduledTrial.getEntityId(t).equals(ScheduledTrial.getEntityId(targetTrial)) &&
					ScheduledTrial.getKey(t).equals(ScheduledTrial.getKey(targetTrial))) {
				result = t;
				break;
			}
		}

		// Only the first entry with the same entity and type is compared. With an earlier trigger
		// at T, a new trigger at T+500 ms is a duplicate and T+1500 ms is not.
		return result != null && Math.abs(ScheduledTrial.getTriggerTime(result) - ScheduledTrial.getTriggerTime(targetTrial)) < 1000L;
	}

	private static class ScheduledTrial {
		private TrialType key;
		private Serializable entityId;
		private long triggerTime;

		<Entity extends Serializable, Item extends TrialItem<Entity>> ScheduledTrial(@NonNull Item item, long triggerTime) {
			this.key = item.getType();
			this.entityId = item.getEntity();
			this.triggerTime = triggerTime;
		}

		static Serializable getEntityId(@NonNull ScheduledTrial t) {
			return t.entityId;
		}

		static long getTriggerTime(@NonNull ScheduledTrial t) {
			return t.triggerTime;
		}

		static TrialType getKey(@NonNull ScheduledTrial t) {
			return t.key;
		}
	}
}
