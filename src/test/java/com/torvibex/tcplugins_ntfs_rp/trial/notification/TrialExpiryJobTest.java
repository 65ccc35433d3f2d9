/*
 * Exercises trial handling under Robolectric: listing trials for each volume type, scheduling and
 * firing the expiry alarm, unmounting volumes once a trial has ended, and the repeating sync alarm
 * that runs the trial updaters. Each test writes trials directly into TrialRegistry.googleTrial's
 * store, drives a scheduler, receiver or alarm, and then runs queued work through
 * ShadowJobIntentService.idle(). Results are read from the shadow alarm manager, notifications
 * posted under each volume type's ordinal, the volume repository, and listeners added to the
 * updater.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Pair;
import android.preference.PreferenceManager;

import com.torvibex.tcplugins_ntfs_rp.trial.controller.online.alarm.UpdateServerReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.storage.StorageManager2;
import com.galmefen.storage_sdk.StorageDevice;
import com.galmefen.storage_sdk.StorageError;
import com.galmefen.storage_sdk.StorageTestSupport;
import drive.ShadowNativeBridge;
import launcher.UsbDrive;
import signin.GoogleUserData;
import volume.VolumeRepository;
import system.ShadowJobIntentService;
import trial.TrialLoaderCallbacks;
import trial2.TrialNotifier;
import trial2.TrialRegistry;
import trial2.TrialType;
import trial2.TrialTyped;
import trial2.VolumeTrialItem;
import updater.TrialUpdater;
import util.StringCipher;
import volume.VolumeInfo.VolumeType;

/**
 * Trial listing, the expiry alarm with its notification, and the periodic sync alarm running the
 * trial updaters.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialExpiryJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Makes LSL_GOOGLE trial items with the registry's volume durations for the tests to store and
     * schedule.
     */
    private final VolumeTrialItem.VolumeTrialItemFactory google =
            new VolumeTrialItem.VolumeTrialItemFactory(TrialType.LSL_GOOGLE, TrialRegistry.volumeDurations);

    @Before
    public void freshWorker() {
        // Drops work left queued by an earlier test, so idle() only runs this test's jobs.
        ShadowJobIntentService.reset();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Notifications are posted with the volume type's ordinal as their id, so each type has at
     * most one at a time.
     */
    private Notification notification(VolumeType type) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(type.ordinal());
    }

    @Test
    public void theListingOffersEachTrialButShowsNoneRunningWhileTheLicenceServicesRefuse() {
        for (VolumeType type : new VolumeType[]{VolumeType.VOLUME_NTFS, VolumeType.VOLUME_HFS}) {
            // With no trial stored, each type still lists one item per trial kind, in the order
            // LSL_GOOGLE then FACEBOOK, but none has an end time or is active.
            List<VolumeTrialItem> listed = TrialLoaderCallbacks.fetchAllItems(context, false, false, type);
            assertEquals(2, listed.size());
            for (VolumeTrialItem item : listed) {
                assertEquals(type, item.getVolumeType());
                assertFalse(item.hasEndTime());
                assertFalse(item.isActive());
            }
            assertEquals(TrialType.LSL_GOOGLE, listed.get(0).getType());
            assertEquals(TrialType.FACEBOOK, listed.get(1).getType());
        }
        assertFalse(TrialNotifier.hasAnyTrial(context));
    }

    @Test
    public void anExpiringTrialRaisesItsAlarmAndTheAlarmNotifies() throws Exception {
        long now = System.currentTimeMillis();
        // a running NTFS trial the device keeps (no account signed in), ending in an hour
        VolumeTrialItem soon = google.createTrialUntil(VolumeType.VOLUME_NTFS, now + 3600_000L);
        // Stored with a null account, as a trial kept on the device.
        TrialRegistry.googleTrial.createStore().store(context, null, Collections.singletonList(soon));
        TrialNotificationScheduler.scheduleTrialNotification(context, soon);
        // peekNextScheduledAlarm returns the earliest alarm armed, which is expected to be this
        // trial's.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        // less than two hours left: the alarm comes at the end
        assertEquals(soon.getEndTime(), alarm.getTriggerAtMs());

        // With five hours left, the alarm is set two hours (7200000 ms) before the end. For
        // example, an end at now + 18000000 gives a trigger at now + 10800000.
        VolumeTrialItem later = google.createTrialUntil(VolumeType.VOLUME_HFS, now + 5 * 3600_000L);
        TrialNotificationScheduler.scheduleTrialNotification(context, later);
        boolean twoHoursBefore = false;
        // Other alarms may also be armed, so a match on any of them is accepted.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            twoHoursBefore |= a.getTriggerAtMs() == later.getEndTime() - 7200_000L;
        }
        assertTrue(twoHoursBefore);

        // Firing the first alarm ahead of its end posts the NTFS notification saying the trial
        // ends soon.
        alarm.operation.send();
        ShadowJobIntentService.idle();
        Notification expiring = notification(VolumeType.VOLUME_NTFS);
        assertNotNull(expiring);
        assertTrue(shadowOf(expiring).getContentTitle().toString().contains("ends soon"));
    }

    @Test
    public void anEndedTrialIsNotifiedAsOverAndItsVolumesAreUnmounted() throws Exception {
        // the USB drive (one NTFS volume) attached and mounted
        StorageTestSupport.reset();
        // The storage and native bridge state are reset, so the drive starts out unattached.
        ShadowNativeBridge.reset();
        UsbDrive drive = new UsbDrive(context, tmp.newFolder("drive").getPath());
        VolumeRepository.initialize(context);
        // Collects device paths reported as added. The list is synchronized because the listener
        // writes to it while the polling test reads it.
        final List<String> attached = Collections.synchronizedList(new ArrayList<String>());
        StorageManager2.StorageListener listener = new StorageManager2.StorageListener() {
            @Override
            public void onStorageChanged() {
            }

            @Override
            public void onDevicesChanged(ArrayList<StorageDevice> added, ArrayList<StorageDevice> removed,
                                         ArrayList<Pair<StorageError, Pair<StorageDevice, UsbDevice>>> changed) {
                for (StorageDevice device : added) {
                    attached.add(device.getPath());
                }
            }
        };
        // Registering with the attach intent brings the drive up. The finally block unregisters
        // even when an assertion fails, so no listener is left behind.
        StorageManager2.INSTANCE.register(context, drive.attach(null), listener);
        try {
            StorageTestSupport.idleUntil(() -> !attached.isEmpty());
            // Mounts usb1 and checks that its single volume is NTFS before the trial ends.
            assertTrue(StorageTestSupport.await(() -> VolumeRepository.mount("usb1", false)).isOk());
            assertEquals(VolumeType.VOLUME_NTFS, StorageTestSupport.await(() -> VolumeRepository.loadVolumes(true))[0].getType());

            // the trial the device kept for NTFS (no account signed in) has ended
            VolumeTrialItem ended = google.createTrialUntil(VolumeType.VOLUME_NTFS, System.currentTimeMillis() - 1000L);
            TrialRegistry.googleTrial.createStore().store(context, null, Collections.singletonList(ended));
            // The receiver is called directly with the intent the notification service builds for
            // this item, rather than being reached through an alarm.
            Intent intent = TrialNotificationService.buildIntent(new Intent(context, TrialReceiver.class), ended.getVolumeType(), ended);
            new TrialReceiver().onReceive(context, intent);
            ShadowJobIntentService.idle();

            Notification over = notification(VolumeType.VOLUME_NTFS);
            assertNotNull(over);
            assertTrue(shadowOf(over).getContentTitle().toString().contains("has ended"));
            // Unmounting happens in the background, so the test waits until the first volume
            // reports that it is no longer mounted.
            StorageTestSupport.idleUntil(() -> !VolumeRepository.loadVolumes(true)[0].isMounted());
        } finally {
            StorageManager2.INSTANCE.unregister(context);
        }
    }

    @Test
    public void theSyncAlarmRunsTheUpdatersWhileATrialRuns() throws Exception {
        // a signed-in Google account with a running trial kept on this device
        GoogleUserData user = new GoogleUserData("GOOGLE", "user@localhost", "local-token:user@localhost");
        // The account id and token are stored encrypted with StringCipher and match the user
        // passed to store() below.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("google_id_e", StringCipher.encrypt("user@localhost"))
                .putString("google_token", StringCipher.encrypt("local-token:user@localhost")).commit();
        TrialRegistry.googleTrial.createStore().store(context, user,
                Collections.singletonList(google.createTrialUntil(VolumeType.VOLUME_NTFS, System.currentTimeMillis() + 3600_000L)));

        // the app's start hands the sync alarm to the trial notifier
        TrialNotifier.setListener(UpdateServerReceiver.alarmCallback);
        // Returns true because a trial is running, and through the listener it arms the sync
        // alarm.
        assertTrue(TrialNotifier.refreshAndNotify(context));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // The sync alarm is told apart from other alarms by its three-hour repeat interval (3 ×
        // 3600000 ms), and the last match wins.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (a.getIntervalMs() == 3 * 3600_000L) {
                alarm = a;
            }
        }
        assertNotNull("the sync alarm is armed", alarm);

        final List<TrialTyped> updated = new ArrayList<>();
        // Records every item the updater reports and ignores errors.
        TrialUpdater.Listener<TrialTyped> listener = new TrialUpdater.Listener<TrialTyped>() {
            @Override
            public void onUpdated(TrialTyped item) {
                updated.add(item);
            }

            @Override
            public void onError(TrialType trialType, Exception e) {
            }
        };
        // The listener is added only around the firing and removed in finally, because the
        // registry's updater is shared and would otherwise keep it for later tests.
        TrialRegistry.googleTrial.getUpdater().addListener(listener);
        try {
            alarm.operation.send();
            ShadowJobIntentService.idle();
        } finally {
            TrialRegistry.googleTrial.getUpdater().removeListener(listener);
        }
        // Exactly one update is expected, coming from the Google trial updater.
        assertEquals(1, updated.size());
        assertEquals(TrialType.LSL_GOOGLE, updated.get(0).getType());
    }
}
