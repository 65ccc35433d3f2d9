/*
 * Wraps the storage service's callback calls in AsyncCall so each public method returns its result
 * directly: execute starts the service request, and its callback hands the value to complete,
 * which run waits for. loadVolumes flattens devices, their partitions and each partition's file
 * systems into one VolumeInfo array. mount and unmount return the service's StorageError.
 * initialize comes first, since it sets up the service client and the context VolumeInfo uses for
 * trials.
 */
package volume;

import android.content.Context;

import com.galmefen.storage_sdk.AsyncCall;
import com.galmefen.storage_sdk.ResultCallback;
import com.galmefen.storage_sdk.ServiceManager;
import com.galmefen.storage_sdk.StorageDevice;
import com.galmefen.storage_sdk.StorageError;
import com.galmefen.storage_sdk.StorageFacade;
import com.galmefen.storage_sdk.StorageVolume;
import com.galmefen.storage_sdk.Volume;
import com.galmefen.storage_sdk.VolumeRequests;

import java.util.ArrayList;
import java.util.List;

/**
 * The volumes of the attached devices, read from the storage service, and their mounting. Every
 * call blocks, so it runs off the main thread.
 */
public final class VolumeRepository {

    /**
     * Volatile, so the context set by initialize on one thread is seen by VolumeInfo.isTrialOver
     * on worker threads.
     */
    private static volatile Context context;

    private VolumeRepository() {
    }

    /** Gives the storage client the context it binds the service with. */
    public static void initialize(Context context) {
        // The application context is stored, so this static field never holds an activity that was
        // passed in.
        VolumeRepository.context = context.getApplicationContext();
        ServiceManager.initialize(context);
    }

    static Context getContext() {
        return context;
    }

    /**
     * The file systems of every attached device, in device order. Hidden ones are left out unless
     * showHidden is set. Null when the devices cannot be listed.
     */
    public static VolumeInfo[] loadVolumes(boolean showHidden) {
        final StorageDevice[] devices = new AsyncCall<StorageDevice[]>() {
            @Override
            public void execute() {
                StorageFacade.listDevices(StorageDevice.DeviceType.UNKNOWN_DEVICE, new StorageFacade.DeviceListCallback() {
                    @Override
                    public void onDevicesListed(StorageError error, StorageDevice[] list) {
                        // A missing or failed error turns the list into null, which loadVolumes
                        // passes on as "could not list". An empty array is a success with no
                        // devices.
                        complete(error != null && error.isOk() ? list : null);
                    }
                });
            }
        }.run();
        if (devices == null) {
            return null;
        }
        final List<VolumeInfo> result = new ArrayList<>();
        // Null devices, partitions and volumes are skipped at every level instead of failing the
        // whole list.
        for (StorageDevice device : devices) {
            final List<StorageVolume> fileSystems = new ArrayList<>();
            final Volume[] partitions = device == null ? null : device.getVolumes();
            if (partitions != null) {
                for (Volume partition : partitions) {
                    final StorageVolume[] volumes = partition == null ? null : partition.getStorageVolumes();
                    if (volumes != null) {
                        for (StorageVolume volume : volumes) {
                            if (volume != null && (showHidden || volume.getState() != StorageVolume.FsState.FS_STATE_HIDDEN)) {
                                fileSystems.add(volume);
                            }
                        }
                    }
                }
            }
            // The last kept file system of each device gets the divider: a device with three gives
            // false, false, true. A device with none adds no entries and no divider.
            for (int i = 0; i < fileSystems.size(); i++) {
                result.add(new VolumeInfo(fileSystems.get(i), device, i == fileSystems.size() - 1));
            }
        }
        return result.toArray(new VolumeInfo[0]);
    }

    public static VolumeInfo[] getVolumes(boolean showHidden) {
        return loadVolumes(showHidden);
    }

    /** Mounts the volume read-only or read/write. */
    public static StorageError mount(final String label, boolean readOnly) {
        // readOnly picks the attach mode sent with the request.
        final StorageVolume.AttachMode mode = readOnly
                ? StorageVolume.AttachMode.FS_ATTACH_READ_ONLY : StorageVolume.AttachMode.FS_ATTACH_READ_WRITE;
        return new AsyncCall<StorageError>() {
            @Override
            public void execute() {
                // The callback's error, which may report success, becomes the return value; run
                // waits until it arrives.
                VolumeRequests.getVolumeInfoAsync(label, mode, new ResultCallback() {
                    @Override
                    public void onResult(StorageError error) {
                        complete(error);
                    }
                });
            }
        }.run();
    }

    /**
     * Returns the error the service's callback gives for the label, waiting for it as mount does.
     */
    public static StorageError unmount(final String label) {
        return new AsyncCall<StorageError>() {
            @Override
            public void execute() {
                VolumeRequests.getVolumeAsync(label, new ResultCallback() {
                    @Override
                    public void onResult(StorageError error) {
                        complete(error);
                    }
                });
            }
        }.run();
    }
}
