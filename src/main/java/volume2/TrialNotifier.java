package volume2;

import android.content.Context;

import com.torvibex.tcplugins_ntfs_rp.trial.notification.TrialNotificationScheduler;
import trial.TrialLoaderCallbacks;
import trial2.TrialItem;
import volume.VolumeInfo;

import java.util.HashSet;
import java.util.Set;

/** Passes trial notifications for volume types on to {@link TrialNotificationScheduler}.
 */
public class TrialNotifier {

    // Volume types already passed to notifyOnce.
    private static final Set<VolumeInfo.VolumeType> notifiedVolumes = new HashSet<>();

    /** Hands the volume type to the scheduler only the first time it is seen.
     * @param volumeType the volume type to record.
     */
    public static void notifyOnce(Context context, VolumeInfo.VolumeType volumeType) {
        // The class lock is shared with notifyExpiring, so a type cannot be marked while its items
        // are being scheduled.
        synchronized (TrialNotifier.class) {
            if (!notifiedVolumes.contains(volumeType)) {
                notifiedVolumes.add(volumeType);
                // The first call for a type cancels its trial notification; later calls do
                // nothing, since the set is never cleared.
                TrialNotificationScheduler.cancelTrialNotification(context, volumeType);
            }
        }
    }

    /**  Schedules a trial notification for every active trial item of the given volume type.
     * @param volumeType one for which {@link #notifyOnce(Context, VolumeInfo.VolumeType)} was not called.
     */
    public static void notifyExpiring(Context context, VolumeInfo.VolumeType volumeType) {
        synchronized (TrialNotifier.class) {
            // A type already passed to notifyOnce schedules nothing. Fetching happens while the
            // class lock is held.
            if (!notifiedVolumes.contains(volumeType)) {
                for (TrialItem item : TrialLoaderCallbacks.fetchAllItems(context, true, true, volumeType)) {
                    if (item != null && item.isActive()) {
                        TrialNotificationScheduler.scheduleTrialNotification(context, item);
                    }
                }
            }
        }
    }
}
