/*
 * Callback that completes a DeviceListTask with the devices the storage SDK lists.
 */
package app.storage;

import com.galmefen.storage_sdk.StorageError;
import com.galmefen.storage_sdk.StorageFacade;
import com.galmefen.storage_sdk.StorageDevice;

/**
 * Passes the listed devices to its task and ignores storageError.
 */
class DeviceListReceiver implements StorageFacade.DeviceListCallback {

    final DeviceListTask task;

    DeviceListReceiver(final DeviceListTask task) {
        this.task = task;
    }

    @Override
    public void onDevicesListed(final StorageError storageError, final StorageDevice[] devices) {
        if (devices != null) {
            final StorageDevice[] callbackArray = new StorageDevice[devices.length];
            // The task gets a new array holding the same device objects, so later writes to the
            // SDK's array don't change the result.
            System.arraycopy(devices, 0, callbackArray, 0, devices.length);
            this.task.setResult(callbackArray);
        } else {
            // A null list gives a null result, not an empty array.
            this.task.setResult(null);
        }
    }

}
