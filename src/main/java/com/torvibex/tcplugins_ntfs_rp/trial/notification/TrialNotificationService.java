/*
 * Runs the work triggered by a trial alarm on a JobIntentService background thread. enqueueWork
 * turns the broadcast from TrialReceiver into a work intent, and onHandleWork reads the serialized
 * VolumeTrialItem back out of it. Unless a purchase already covers the item's volume type, the
 * service reloads the stored trial state, saves it and posts an expiring or expired notification,
 * and for an expired trial it also unmounts that type's volumes. buildIntent is shared with the
 * scheduler, so alarm intents and work intents carry the same action and extra layout.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.notification;

import app.billing.BillingFactory;
import app.billing.BillingQuery;
import app.billing.ProductType;
import app.billing.Purchase2;
import app.billing.PurchaseState;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import app.util.AppUtils;
import app.util.VolumeTypeNames;

import com.torvibex.tcplugins_ntfs_rp.DrawableIds;
import com.torvibex.tcplugins_ntfs_rp.MipmapIds;
import com.torvibex.tcplugins_ntfs_rp.PluginLog;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.screen.VolumesFragment;

import consent.BillingError;

import trial.TrialLoaderCallbacks;

import trial2.TrialItem;
import trial2.VolumeTrialItem;

import volume.VolumeInfo;

import volume2.TrialNotifier;

import java.io.Serializable;
import java.util.Collections;

import analytics.AnalyticsBuilder;

/**
 * An {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class TrialNotificationService extends JobIntentService {
	public static final String ACTION_TRIAL_NOTIFICATION = TrialNotificationService.class + ".trial_notification_action";
	private static final String ACTION_PREFIX = TrialNotificationService.class + ".trial_notification_action.";
	private static final String EXTRA_TRIAL_ITEM = TrialNotificationService.class + ".extra.TRIAL_ITEM";

	/**
	 * One action per key keeps PendingIntents for different keys distinct even though they share a
	 * request code.
	 */
	private static String actionFor(@NonNull Serializable key) {
		return ACTION_PREFIX + key.toString();
	}

	/**
	 * Any failure while reading the extra, including a cast error when it isn't a VolumeTrialItem,
	 * is logged and turned into null, so callers drop the intent.
	 */
	private static VolumeTrialItem getTrialItem(Intent intent) {
		try {
			return (VolumeTrialItem) AppUtils.getBundleSerializable(intent, EXTRA_TRIAL_ITEM);
		} catch (Exception e) {
			new AnalyticsBuilder().build(null).logException(e);
			return null;
		}
	}

	/** Handles the trial item in the background thread. */
	private void handleTrialExpire(VolumeTrialItem item) {
		PluginLog.logDebug("--- handleTrialExpire:" + " " + item.getVolumeType() + ", " + "endTime:" + " " + AppUtils.formatDateTime(item.getEndTime()));
		// The purchase check comes first, so an owned volume type gets no notification, no stored
		// update and no unmount.
		if (isPurchased(item)) {
			PluginLog.logDebug("--- item" + " " + item.getVolumeType() + " " + "is already purchased");
			return;
		}
		// Prefers the freshly loaded item with the same trial type and falls back to the alarm's
		// own copy when none matches, so the expiry decision below uses current state.
		VolumeTrialItem freshItem = item;
		for (VolumeTrialItem candidate : TrialLoaderCallbacks.fetchAllItems(this, false, false, item.getVolumeType())) {
			if (item.getType().equals(candidate.getType())) {
				freshItem = candidate;
				break;
			}
		}
		item = freshItem;

		TrialLoaderCallbacks.storeAll(this, Collections.<VolumeTrialItem>singletonList(item));
		if (!item.isExpired()) {
			TrialNotifier.notifyExpiring(this, item.getVolumeType());
			showNotification(item);
		} else {
			showNotification(item);
			PluginLog.logDebug("--- Notification if final going to unmount all" + " " + item.getVolumeType() + " " + "volumes");
			VolumesFragment.unmountExpiredVolumes(this, item.getVolumeType());
		}
	}

	private boolean isPurchased(VolumeTrialItem item) {
		// A BillingError is logged and treated as not purchased, so the notification still goes
		// out when billing can't be reached.
		BillingQuery billing = new BillingFactory().createQueryService();
		try {
			for (Purchase2 p : billing.queryPurchases(this)) {
				if (purchaseMatches(item.getVolumeType(), p))  {
					return true;
				}
			}
		} catch (BillingError e) {
			PluginLog.logIfEnabled("Failed to get purchases", e);
		}
		return false;
	}

	/**
	 * A purchase counts only if its state is non-null and allowed. A leaf product matches through
	 * its own volume types, and any product also matches through the volume types of its included
	 * products.
	 */
	private boolean purchaseMatches(VolumeInfo.VolumeType toFind, Purchase2 p) {
		PurchaseState state = p.getPurchaseState();
		if ((state != null) && state.isAllowed()) {
			ProductType type = p.getType();
			for (VolumeInfo.VolumeType owned : VolumeTypeNames.getVolumeTypes(type)) {
				if (type.isLeaf() && (owned == toFind)) {
					return true;
				}
			}
			for (int i = 0; i < type.getIncludedCount(); i++) {
				ProductType includedType = type.getIncludedType(i);
				for (VolumeInfo.VolumeType owned : VolumeTypeNames.getVolumeTypes(includedType)) {
					if (owned == toFind) {
						return true;
					}
				}
			}
		}
		return false;
	}

	static <Entity extends Serializable, Item extends TrialItem<Entity>> Intent buildIntent(Intent intent, @NonNull Entity key, @Nullable Item item) {
			intent.setAction(actionFor(key));
			// The item is optional: cancelling needs only the action, while scheduling and
			// enqueueing also carry the item.
			if (item != null) {
				AppUtils.putSerializableExtra(intent, EXTRA_TRIAL_ITEM, item);
			}
		return intent;
	}

	static void enqueueWork(@NonNull Context context, @NonNull Intent intent) {
		VolumeTrialItem item = getTrialItem(intent);
		if (item != null) {
			// JobIntentService expects the same job id for every enqueue of one service class.
			int jobId = 1001;
			// Rebuilds the intent for the service and keys its action by volume type.
			Intent workIntent = buildIntent(new Intent(context, TrialNotificationService.class), item.getVolumeType(), item);
			JobIntentService.enqueueWork(context, TrialNotificationService.class, jobId, workIntent);
		} else {
			PluginLog.logDebug("--- null item received with intent: " + intent);
		}
	}

	private void showNotification(VolumeTrialItem item) {
		// no notification for exFAT on television devices
		if ((item.getVolumeType() == VolumeInfo.VolumeType.VOLUME_EXFAT) && (AppUtils.isTelevision(getApplicationContext()))) {
			return;
		}

		// when we click on it - open app's root activity
		Intent launchIntent = new Intent(TrialNotificationService.this, RootActivity.class);
		// A per-type action makes each volume type's PendingIntent distinct despite the shared
		// request code 0.
		launchIntent.setAction(ACTION_TRIAL_NOTIFICATION + "_" + item.getVolumeType());
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent,
				AppUtils.immutableFlag | PendingIntent.FLAG_CANCEL_CURRENT);

		String volumeTypeName = VolumeTypeNames.nameOf(item.getVolumeType());
		String name = getString((item.isExpired() ? StringIds.trialExpiredTitle : StringIds.trialExpiringTitle), volumeTypeName);
		String snippet = getString(item.isExpired() ? StringIds.trialExpiredMessage : StringIds.trialExpiringMessage, volumeTypeName);

		// The notification is posted with the volume type's ordinal as its id, so an expired
		// notice replaces an earlier expiring notice for the same type.
		Notification n = new NotificationCompat.Builder(this, getString(StringIds.notificationChannelId))
				.setContentIntent(pendingIntent)
				.setSmallIcon(DrawableIds.notificationIcon)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), MipmapIds.launcherIcon))
				.setAutoCancel(true)
				.setTicker(name)
				.setContentTitle(name)
				.setContentText(snippet)
				.build();

		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(item.getVolumeType().ordinal(), n);
	}

	@Override
	protected void onHandleWork(@Nullable Intent intent) {
		// A null intent or an unreadable item is ignored.
		if (intent != null) {
			final VolumeTrialItem item = getTrialItem(intent);
			if (item != null) {
				handleTrialExpire(item);
			}
		}
	}
}
