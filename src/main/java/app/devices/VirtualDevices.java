/*
 * Lists the test-mode disk-image devices in a single call by wrapping the callback-based device
 * listing in an AsyncCall and returning its result.
 */
package app.devices;

import com.galmefen.storage_sdk.AsyncCall;
import com.galmefen.storage_sdk.StorageDevice;
import com.galmefen.storage_sdk.StorageError;
import com.galmefen.storage_sdk.StorageFacade;

/**
 * The virtual devices of test mode: the disk-image files attached as FILE devices.
 */
public final class VirtualDevices {
    private VirtualDevices() {}

    /** The attached image devices, or null when the listing reports no array. */
    public static StorageDevice[] list() {
        return new AsyncCall<StorageDevice[]>() {
            @Override
            public void execute() {
                // Only FILE_DEVICE devices are requested, which are the attached image files.
                StorageFacade.listDevices(StorageDevice.DeviceType.FILE_DEVICE, new StorageFacade.DeviceListCallback() {
                    @Override
                    public void onDevicesListed(StorageError storageError, StorageDevice[] devices) {
                        // The storage error is ignored; whatever array the callback brings, null
                        // included, becomes the result.
                        setResult(devices);
                    }
                });
            }
        }.getResult();
    }
}
