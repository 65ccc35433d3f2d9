/*
 * Mounts and unmounts volumes on AsyncTask threads: the VolumeRepository call runs in the
 * background and the outcome is reported in onPostExecute. mount also looks up the mounted volume
 * among StorageManager2's devices to log a VOLUME_MOUNT analytics event before calling the
 * Callback. unmount and unmountAll send a local "unmounting started" broadcast before working;
 * only unmount sends the matching "finished" broadcast, after its callback.
 */
package volume2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import analytics.AnalyticsBuilder;
import com.torvibex.tcplugins_ntfs_rp.PluginLog;
import com.galmefen.storage_sdk.StorageDevice;
import com.galmefen.storage_sdk.StorageError;
import com.galmefen.storage_sdk.StorageVolume;
import com.galmefen.storage_sdk.Volume;
import app.storage.StorageManager2;
import volume.VolumeInfo;
import volume.VolumeRepository;

public class VolumeActions {
    public static void mount(final VolumeInfo volume, final boolean allowExtFs, final Callback callback, final Context context) {
        new AsyncTask<Void, Void, StorageError>() {
            @Override
            protected StorageError doInBackground(Void... voidArr) {
                // A null volume yields a null result, which onPostExecute treats as nothing to
                // report.
                if (volume != null) {
                    // EXTFS volumes are always mounted with the extended-filesystem flag, whatever
                    // allowExtFs says.
                    return VolumeRepository.mount(volume.getLabel(), allowExtFs || VolumeInfo.VolumeType.VOLUME_EXTFS.equals(volume.getType()));
                }
                return null;
            }

            @Override
            protected void onPostExecute(StorageError result) {
                // Result is null only when volume was null, so volume is non-null in the rest of
                // this method.
                if (result == null) {
                    return;
                }
                // Finds the first storage volume whose label equals the mounted volume's label,
                // keeping its device and partition.
                StorageDevice[] devices = StorageManager2.INSTANCE.getDevices();
                StorageVolume storageVolume = null;
                StorageDevice matchedDevice = null;
                Volume matchedPartition = null;
                if (devices != null) {
                    for (StorageDevice storageDevice : devices) {
                        if (storageDevice != null) {
                            Volume[] partitions = storageDevice.getVolumes();
                            // The search stops at the first device without a volume list.
                            if (partitions == null) {
                                break;
                            }
                            for (Volume partition : partitions) {
                                if (partition != null) {
                                    StorageVolume[] storageVolumes = partition.getStorageVolumes();
                                    if (storageVolumes != null) {
                                        for (StorageVolume candidate : storageVolumes) {
                                            if (candidate != null && candidate.getLabel().equals(volume.getLabel())) {
                                                matchedDevice = storageDevice;
                                                matchedPartition = partition;
                                                storageVolume = candidate;
                                                // This break leaves only the candidate loop; the
                                                // checks below carry it out of the partition and
                                                // device loops.
                                                break;
                                            }
                                        }
                                    }
                                    if (matchedPartition != null) {
                                        break;
                                    }
                                }
                            }
                            if (matchedPartition != null) {
                                break;
                            }
                        }
                    }
                }
                // The ids are joined with one space, so pid 4660 and vid 22136 give "4660 22136".
                // The device carries the ids: its free-space field holds the pid and its total-space
                // field the vid.
                String pidVid = matchedDevice != null ? Integer.toString(matchedDevice.getFreeSpace()) + " " + Integer.toString(matchedDevice.getTotalSpace()) : "";
                double sizeGib;
                String volumeType;
                if (storageVolume != null) {
                    // Total size in bytes converted to GiB by three divisions by 1024.
                    sizeGib = storageVolume.getTotalSize() / 1024.0d / 1024.0d / 1024.0d;
                    volumeType = storageVolume.getType().toString();
                } else {
                    volumeType = "";
                    sizeGib = 0.0d;
                }
                Bundle bundle = new Bundle();
                bundle.putString("DEVICE_PID_VID", pidVid);
                bundle.putString("DEVICE_VOLUME_TYPE", volumeType);
                bundle.putLong("VOLUME_SIZE_LONG", Math.round(sizeGib));
                bundle.putDouble("VOLUME_SIZE_DOUBLE", Math.round(sizeGib * 10.0d) / 10.0d);
                // A failed mount logs the message of the error converted to an IOException.
                bundle.putString("VOLUME_MOUNT_ERROR", result.isOk() ? "NO_ERROR" : result.toIOException().getMessage());
                new AnalyticsBuilder().create(context).logEvent("VOLUME_MOUNT", bundle);
                // Analytics is logged before the callback, for both success and failure.
                if (result.isOk()) {
                    callback.onSuccess(Operation.MOUNT);
                } else {
                    PluginLog.logDebug("Mount error: " + result + ".");
                    callback.onError(result);
                }
            }
        }.execute(new Void[0]);
    }

    public static void unmount(final Context context, final VolumeInfo volumeInfo, final Callback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voidArr) {
                if (context != null) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_UNMOUNTING_IS_STARTED"));
                }
                // Runs even when context is null; volumeInfo must be non-null.
                VolumeRepository.unmount(volumeInfo.getLabel());
                return null;
            }

            @Override
            protected void onPostExecute(Void voidR) {
                // The callback runs before the finished broadcast, and unmount never calls
                // onError.
                if (callback != null) {
                    callback.onSuccess(Operation.UNMOUNT);
                }
                if (context != null) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_UNMOUNTING_IS_FINISHED"));
                }
            }
        }.execute(new Void[0]);
    }

    public static void unmountAll(final Context context, final Callback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voidArr) {
                if (context != null) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_UNMOUNTING_IS_STARTED"));
                }
                VolumeInfo[] volumes = VolumeRepository.getVolumes(true);
                if (volumes != null) {
                    for (VolumeInfo volumeInfo : volumes) {
                        // Only volumes reporting themselves mounted are unmounted; each unmount's
                        // outcome is ignored.
                        if (volumeInfo.isMounted()) {
                            VolumeRepository.unmount(volumeInfo.getLabel());
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void voidR) {
                // Success is reported whatever the individual unmounts did, and no finished
                // broadcast follows.
                if (callback != null) {
                    callback.onSuccess(Operation.UNMOUNT_ALL);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * onError is called only by mount, with the failing StorageError.
     */
    public interface Callback {
        void onError(StorageError storageError);

        void onSuccess(Operation operation);
    }

    /**
     * Tells onSuccess which operation finished.
     */
    public enum Operation {
        MOUNT,
        UNMOUNT,
        UNMOUNT_ALL
    }
}
