/*
 * Async call that asks the storage SDK for USB devices only. A DeviceListReceiver bound to this
 * task calls setResult when the list arrives.
 */
package app.storage;

import com.galmefen.storage_sdk.AsyncCall;
import com.galmefen.storage_sdk.StorageFacade;
import com.galmefen.storage_sdk.StorageDevice;

class DeviceListTask extends AsyncCall<StorageDevice[]> {

    DeviceListTask(final StorageManager2 storageManager2) {
    }

    @Override
    public void execute() {
        StorageFacade.listDevices(StorageDevice.DeviceType.USB_DEVICE, new DeviceListReceiver(this));
    }

}
