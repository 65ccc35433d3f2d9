/*
 * Each public method builds an anonymous ServiceManager.RemoteCall. Once connected, the call
 * fetches the VolumeManager from getMountService, makes one call and reports back. Methods that
 * take a callback report on three paths: onConnected with the service's answer, or
 * cantConnectToService when the call threw; onConnectionFailed with cancel; or the disconnect
 * runnable with cantConnectToService. The first two paths post through CallbackState.execute,
 * while the runnable calls the callback on its own thread.
 */
package com.galmefen.storage_sdk;

import android.os.RemoteException;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Async wrappers around VolumeManager calls. Each request goes to ServiceManager.instance.enqueue
 * together with a runnable for a lost connection; results reach callers through
 * CallbackState.execute.
 */
public final class VolumeRequests
{
    /**
     * Receives the error together with the returned volume array, or null when no VolumeResult
     * came back.
     */
    public interface VolumesCallback
    {
        void onResults(@NonNull final StorageError err,
                @Nullable final StorageVolume[] volumes);
    }

    /**
     * Receives the error and at most one volume, which is null when none is available.
     */
    public interface VolumeCallback
    {
        void onResult(@NonNull StorageError err,
                @Nullable StorageVolume volume);
    }

    static void notifyResult(@NonNull final ServiceManager.CallbackState state,
                    @Nullable final ResultCallback callback,
                    @Nullable final StorageError error) {
        dispatchResult(state, callback, error);
    }

    /**
     * A null callback posts nothing. A null error is replaced by cantConnectToService, which is
     * how a caught RemoteException or NullPointerException in onConnected gets reported; for
     * example, getVolumeAsync whose queryVolume throws delivers cantConnectToService.
     */
    private static void dispatchResult(@NonNull final ServiceManager.CallbackState state,
                    @Nullable final ResultCallback callback,
                    @Nullable final StorageError error) {

        if(callback != null)
            state.execute(new Runnable()
            {
                @Override
                public void run() {
                    callback.onResult(error != null ? error : StorageError.cantConnectToService());
                }
            });
    }

    /**
     * Takes no callback and enqueues with a null disconnect runnable. Exceptions from
     * getMountService or unmount are not caught here and propagate out of onConnected to
     * ServiceManager.
     */
    public static void unmountVolumeAsync(final String label)
    {
        final ServiceManager.RemoteCall request = new ServiceManager.RemoteCall()
        {
            @Override
            public int getQueueType() {
                // Every request in this class uses queue type 0.
                return 0;
            }

            @Override
            public void onConnected(@NonNull final IStorageSdkService service,
                               @NonNull final ServiceManager.CallbackState state) throws RemoteException, NullPointerException {
                service.getMountService().unmount(label);
            }
        };
        ServiceManager.instance.enqueue(request, null);
    }
    public static void getVolumeInfoAsync(final String label, final StorageVolume.AttachMode mode,
                                          final ResultCallback callback) {
        final ServiceManager.RemoteCall call = new ServiceManager.RemoteCall()
        {
            @Override
            public int getQueueType() {
                return 0;
            }

            @Override
            public void onConnected(@NonNull final IStorageSdkService service,
                               @NonNull final ServiceManager.CallbackState state)
            {
                StorageError result = null;
                try{
                    final VolumeManager ref = service.getMountService();
                    // mode is sent as its ordinal, so the order of the AttachMode constants is
                    // part of the contract with the service. A null from getMountService fails
                    // this call with a NullPointerException, which is caught below.
                    result = ref.queryVolume(label, mode.ordinal());
                }
                catch(RemoteException | NullPointerException ignored)
                {}

                notifyResult(state, callback, result);
            }

            @Override
            public void onConnectionFailed(@NonNull final ServiceManager.CallbackState state) {
                // A failed connection reports cancel rather than cantConnectToService, so callers
                // can tell the two cases apart.
                notifyResult(state, callback, StorageError.cancel());
            }
        };

        // Calls the callback directly rather than through state.execute. It runs on whatever
        // thread ServiceManager reports the lost connection on.
        final Runnable onDisconnect = new Runnable()
        {
            @Override
            public void run() {
                if(callback != null)
                    callback.onResult(StorageError.cantConnectToService());
            }
        };
        ServiceManager.instance.enqueue(call, onDisconnect);
    }
    public static void getVolumeAsync(final String label, final ResultCallback callback) {
        final ServiceManager.RemoteCall call = new ServiceManager.RemoteCall()
        {
            @Override
            public int getQueueType() {
                return 0;
            }

            @Override
            public void onConnected(@NonNull final IStorageSdkService service,
                               @NonNull final ServiceManager.CallbackState state)
            {
                StorageError result = null;
                try{
                    final VolumeManager ref = service.getMountService();
                    // Always queries with mode 0, the ordinal of the first AttachMode constant.
                    result = ref.queryVolume(label, 0);
                }
                catch(RemoteException | NullPointerException ignored)
                {}

                notifyResult(state, callback, result);
            }

            @Override
            public void onConnectionFailed(@NonNull final ServiceManager.CallbackState state) {
                notifyResult(state, callback, StorageError.cancel());
            }
        };

        final Runnable onDisconnect = new Runnable()
        {
            @Override
            public void run() {
                if(callback != null)
                    callback.onResult(StorageError.cantConnectToService());
            }
        };
        ServiceManager.instance.enqueue(call, onDisconnect);
    }
    public static void getPartitionsAsync(final String deviceName,
                                          final VolumeCallback callback) {
        final ServiceManager.RemoteCall call = new ServiceManager.RemoteCall()
        {
            @Override
            public int getQueueType() {
                return 0;
            }

            @Override
            public void onConnected(@NonNull final IStorageSdkService service,
                               @NonNull final ServiceManager.CallbackState state)
            {
                VolumeResult ref = null;
                StorageVolume result = null;
                try{
                    final VolumeManager accessService = service.getMountService();
                    ref = accessService.getPartitions(deviceName);
                }
                catch(RemoteException | NullPointerException ignored)
                {}
                // Only the first partition is kept: three partitions yield partitions[0], and an
                // empty or null array leaves the volume null. The error still comes from the
                // VolumeResult when the array is empty.
                if(ref != null && ref.getPartitions() != null && ref.getPartitions().length > 0)
                    result = ref.getPartitions()[0];
                // A null ref means the call threw or the service returned nothing, and either case
                // is reported as cantConnectToService.
                final StorageError err = ref != null
                    ? ref.getVolume()
                    : StorageError.cantConnectToService();
                final StorageVolume volume = result;
                // callback is invoked without a null check here and in both failure paths, so it
                // must be non-null.
                state.execute(new Runnable()
                {
                    @Override
                    public void run() {
                        callback.onResult(err, volume);
                    }
                });
            }

            @Override
            public void onConnectionFailed(@NonNull final ServiceManager.CallbackState state) {
                state.execute(new Runnable()
                {
                    @Override
                    public void run() {
                        callback.onResult(StorageError.cancel(), null);
                    }
                });
            }
        };

        // Runs on the thread that reports the lost connection, not through state.execute.
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run() {
                callback.onResult(StorageError.cantConnectToService(),
                        null);
            }
        };
        ServiceManager.instance.enqueue(call, runnable);
    }

    public static void getAllVolumesAsync(final boolean combinedResult,
                                          final VolumesCallback callback) {
        final ServiceManager.RemoteCall call = new ServiceManager.RemoteCall()
        {
            @Override
            public int getQueueType() {
                return 0;
            }

            @Override
            public void onConnected(@NonNull final IStorageSdkService service,
                               @NonNull final ServiceManager.CallbackState state)
            {
                VolumeResult ref = null;
                StorageVolume[] result = null;
                try{
                    final VolumeManager accessService = service.getMountService();
                    ref = accessService.getAllVolumes(combinedResult);
                }
                catch(RemoteException | NullPointerException ignored)
                {}
                // The partition array is passed through unchanged, however many entries it has.
                if(ref != null)
                    result = ref.getPartitions();
                final StorageError err = ref != null
                    ? ref.getVolume()
                    : StorageError.cantConnectToService();
                final StorageVolume[] volumes = result;
                state.execute(new Runnable()
                {
                    @Override
                    public void run() {
                        callback.onResults(err, volumes);
                    }
                });
            }

            @Override
            public void onConnectionFailed(@NonNull final ServiceManager.CallbackState state) {
                state.execute(new Runnable()
                {
                    @Override
                    public void run() {
                        callback.onResults(StorageError.cancel(), null);
                    }
                });
            }
        };
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run() {
                callback.onResults(StorageError.cantConnectToService(),null);
            }
        };
        ServiceManager.instance.enqueue(call, runnable);
    }
}
