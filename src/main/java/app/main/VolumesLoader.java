/*
 * Loads the list of storage volumes in the background and keeps it current while the loader is
 * started. onStartLoading registers three change sources: a StorageManager2 listener for USB
 * devices, a local VOLUMES_CHANGED_ACTION receiver and a preference listener, and each one reloads
 * through onContentChanged. onReset unregisters them and clears the cache. Every delivered list
 * goes through deliverValue, which caches it and feeds trackMountSessions to log analytics when a
 * mounted volume disappears. The USB listener also logs attach analytics and shows a toast for
 * each failed attach.
 */
package app.main;

import analytics.AnalyticsBuilder;
import app.broadcast.LocalBroadcast;
import app.loader.ListLoader;
import app.storage.StorageManager2;
import app.storage.StorageManager2.MountMode;
import app.storage.StorageManager2.StorageListener;
import app.util.VolumeTypeNames;

import volume.VolumeInfo;
import volume.VolumeInfo.VolumeType;
import volume.VolumeRepository;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.android.tcplugins.FileSystem.DirectoryChanger;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.screen.VolumesFragment;
import com.galmefen.storage_sdk.StorageDevice;
import com.galmefen.storage_sdk.StorageError;
import com.galmefen.storage_sdk.StorageVolume;
import com.galmefen.storage_sdk.Volume;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VolumesLoader extends ListLoader<List<VolumeInfo>> {
    /**
     * Held weakly so the loader does not keep the intent alive; get() returns null once the intent
     * is collected, and register then receives that null.
     */
    private final WeakReference<Intent> intentRef;
    /**
     * Maps each currently mounted volume to the wall-clock time it was first seen mounted;
     * trackMountSessions rebuilds it on every delivery.
     */
    private final Map<VolumeInfo, Long> mountStartTimes = new HashMap<>();

    /**
     * Kept in a field while registered, because SharedPreferences holds its listeners weakly and
     * would otherwise drop it.
     */
    private OnSharedPreferenceChangeListener prefsListener;
    private StorageListener usbListener;
    private BroadcastReceiver volumeReceiver;
    /**
     * Last delivered list, null before the first delivery and after onReset; it decides between
     * reload and redelivery in onStartLoading.
     */
    private List<VolumeInfo> volumes;

    public VolumesLoader(Context context, Intent defaultIntent) {
        super(context);
        intentRef = new WeakReference<>(defaultIntent);
    }

    /**
     * Static entry point that lets PrefsListener reach the private handler.
     */
    public static void onPrefsChanged(VolumesLoader loader, SharedPreferences prefs, String key) {
        loader.onPrefChanged(prefs, key);
    }

    private OnSharedPreferenceChangeListener createPrefsListener() {
        return new PrefsListener(this);
    }

    private StorageListener createStorageListener() {
        return new StorageListener() {
            @Override
            public void onStorageChanged() {
                // Tells local listeners that an attach is in progress; the matching finish
                // broadcast is sent from onDevicesChanged.
                LocalBroadcast.getInstance(getContext())
                        .sendBroadcast(new Intent("ACTION_USB_ATTACHING_IS_STARTED"));
            }

            @Override
            public void onDevicesChanged(
                    ArrayList<StorageDevice> attached,
                    ArrayList<StorageDevice> detached,
                    ArrayList<Pair<StorageError, Pair<StorageDevice, UsbDevice>>> attachResults) {

                // Reloads first, then signals the finished attach, before any analytics or toast
                // work runs.
                onContentChanged();

                LocalBroadcast.getInstance(getContext())
                        .sendBroadcast(new Intent("ACTION_USB_ATTACHING_IS_FINISHED"));

                if (attached != null) {
                    for (StorageDevice device : attached) {
                        if (device != null) {
                            Volume[] volumes = device.getVolumes();

                            // Finds this device's entry in attachResults by matching the
                            // StorageDevice in each pair; the first match wins, and when none
                            // matches the error stays null and is logged as NO_ERROR.
                            StorageError attachError = null;
                            if (attachResults != null) {
                                for (Pair<StorageError, Pair<StorageDevice, UsbDevice>> attachResult : attachResults) {
                                    if (attachResult != null && attachResult.second != null && device.equals(attachResult.second.first)) {
                                        attachError = attachResult.first;
                                        break;
                                    }
                                }
                            }

                            final ArrayList<String> deviceVolumes = new ArrayList<>();

                            if (volumes == null) { // Can't take device volumes
                                // Logs one event with an empty volume list, recording the device's
                                // free and total space under DEVICE_PID_VID.
                                final Bundle params = new Bundle();
                                params.putString("DEVICE_PID_VID", device.getFreeSpace() + " " + device.getTotalSpace());
                                params.putStringArrayList("DEVICE_VOLUMES", deviceVolumes);
                                params.putString("DEVICE_ATTACH_ERROR", attachError != null ? attachError.toIOException().getMessage() : "NO_ERROR");

                                new AnalyticsBuilder()
                                        .withContext(getContext())
                                        .logEvent("DEVICE_ATTACH", params);
                            } else { // Device volumes are taken successfully
                                for (Volume volume : volumes) {
                                    if (volume != null) {
                                        // The list is reused and cleared for each volume, so each
                                        // event carries only that volume's storage types; a device
                                        // with two volumes gives two events.
                                        deviceVolumes.clear();

                                        final StorageVolume[] storageVolumes = volume.getStorageVolumes();

                                        if (storageVolumes != null) {
                                            for (StorageVolume storageVolume : storageVolumes) {
                                                if (storageVolume != null) {
                                                    deviceVolumes.add(storageVolume.getType().toString());
                                                }
                                            }
                                        }

                                        final Bundle params = new Bundle();
                                        params.putString("DEVICE_PID_VID", device.getFreeSpace() + " " + device.getTotalSpace());
                                        params.putStringArrayList("DEVICE_VOLUMES", deviceVolumes);
                                        params.putString("DEVICE_ATTACH_ERROR", attachError == null ? "NO_ERROR" : attachError.toIOException().getMessage());

                                        new AnalyticsBuilder()
                                                .withContext(getContext())
                                                .logEvent("DEVICE_ATTACH", params);
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Second pass: each failed attach result, meaning a non-null error that is not OK,
                // shows a toast and logs its own event, whether or not the device is in attached.
                if (attachResults != null && !attachResults.isEmpty()) {
                    for (Pair<StorageError, Pair<StorageDevice, UsbDevice>> attachResult : attachResults) {
                        if (attachResult != null) {
                            StorageError error = attachResult.first;

                            if (error != null && !error.isOk()) {
                                final int errorMessageId;
                                // A permission error takes precedence over an invalid-device
                                // error; any other failure gets the generic attach-failure text.
                                if (error.isNoPermission()) {
                                    errorMessageId = StringIds.errorNoPermission;
                                } else if (error.isInvalidDevice()) {
                                    errorMessageId = StringIds.errorInvalidDevice;
                                } else {
                                    errorMessageId = StringIds.errorAttachFailed;
                                }

                                Toast.makeText(getContext(), errorMessageId, Toast.LENGTH_SHORT).show();

                                Pair<StorageDevice, UsbDevice> devicePair = attachResult.second;

                                if (devicePair != null) {
                                    UsbDevice usbDevice = devicePair.second;
                                    StorageDevice storageDevice = devicePair.first;

                                    if (storageDevice != null) {
                                        Volume[] volumes = storageDevice.getVolumes();

                                        // With volumes, one event is logged per non-null volume;
                                        // without any, a single event with an empty list is
                                        // logged.
                                        if (volumes != null && volumes.length != 0) {
                                            for (Volume volume : volumes) {
                                                if (volume != null) {
                                                    final ArrayList<String> deviceVolumes = new ArrayList<>();
                                                    final StorageVolume[] storageVolumes = volume.getStorageVolumes();

                                                    if (storageVolumes != null) {
                                                        for (StorageVolume storageVolume : storageVolumes) {
                                                            if (storageVolume != null) {
                                                                deviceVolumes.add(storageVolume.getType().toString());
                                                            }
                                                        }
                                                    }

                                                    sendAttachResult(Integer.toString(storageDevice.getFreeSpace()), Integer.toString(storageDevice.getTotalSpace()), deviceVolumes, error);
                                                }
                                            }
                                        } else {
                                            sendAttachResult(Integer.toString(storageDevice.getFreeSpace()), Integer.toString(storageDevice.getTotalSpace()), new ArrayList<String>(), error);
                                        }
                                    } else if (usbDevice != null) {
                                        sendAttachResult(Integer.toString(usbDevice.getProductId()), Integer.toString(usbDevice.getVendorId()), new ArrayList<String>(), error);
                                    }
                                }
                            }
                        }
                    }
                }

                if (detached != null) {
                    if (detached.size() > 0) {
                        // Return file manager to root directory after device unmounting.
                        DirectoryChanger.changeDirectory("///");
                    }
                }
            }
        };
    }

    private BroadcastReceiver createVolumeReceiver() {
        return new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                onContentChanged();
            }
        };
    }

    private void onPrefChanged(SharedPreferences prefs, String key) {
        // Only hidden_volumes changes what loadInBackground returns, so other keys don't reload.
        if ("hidden_volumes".equals(key)) {
            onContentChanged();
        }
    }

    /**
     * The error must be non-null, because its IOException message is read unconditionally; the
     * only caller checks error != null first.
     */
    private void sendAttachResult(final String productId, final String vendorId, ArrayList<String> deviceVolumes,
                                  StorageError error) {
        final Bundle params = new Bundle();
        params.putString("DEVICE_PID_VID", productId + " " + vendorId);
        params.putStringArrayList("DEVICE_VOLUMES", deviceVolumes);
        params.putString("DEVICE_ATTACH_ERROR", error.toIOException().getMessage());

        new AnalyticsBuilder()
                .withContext(getContext())
                .logEvent("DEVICE_ATTACH", params);
    }

    /**
     * Example: stored {A: t0} and a new list with A and B mounted give currentMounts {A: t0, B:
     * now}, and A leaves mountStartTimes; any entry still there belonged to a volume no longer
     * mounted and is logged as removed.
     */
    private void trackMountSessions(List<VolumeInfo> volumes) {
        final Map<VolumeInfo, Long> currentMounts = new HashMap<>();
        // check each volume for its mounted state

        for (VolumeInfo vi : volumes) {
            // Unmounted volumes and VOLUME_UNKNOWN are not tracked, so they never produce a
            // removal event.
            if (vi.isMounted() && vi.getType() != VolumeType.VOLUME_UNKNOWN) {
                // populate currentMounts and
                // keep start time if this is already mounted
                boolean isStored = false;

                VolumeInfo storedVolume = null;
                // Matches by id, not by object equality, so a freshly loaded VolumeInfo inherits
                // the old start time; TextUtils.equals also treats two null ids as equal.
                for (VolumeInfo mountedBefore : mountStartTimes.keySet()) {
                    if (TextUtils.equals(vi.getId(), mountedBefore.getId())) {
                        storedVolume = mountedBefore;
                        isStored = true;
                        break;
                    }
                }

                if (isStored) {
                    // Re-keys the entry to the newly loaded VolumeInfo while keeping the original
                    // start time.
                    currentMounts.put(vi, mountStartTimes.get(storedVolume));
                    mountStartTimes.remove(storedVolume);
                } else {
                    currentMounts.put(vi, System.currentTimeMillis());
                }
            }
        }

        // At this point mountStartTimes will only contain the volumes that are not mounted which we can send to analytics

        for (VolumeInfo vi : mountStartTimes.keySet()) {
            final Bundle params = new Bundle();
            params.putString("TYPE", vi.getTypeName());
            // Clamped at zero, so a clock that moved backwards never reports a negative duration.
            params.putLong("ARG_MOUNT_SESSION_DURATION", Math.max(0L, System.currentTimeMillis() - mountStartTimes.get(vi).longValue()));

            // The event name is VOLUME_REMOVED_ followed by the type's name from VolumeTypeNames.
            final StringBuilder event = new StringBuilder(48);
            event.append("VOLUME_REMOVED");
            event.append('_');
            event.append(VolumeTypeNames.nameOf(vi.getType()));

            new AnalyticsBuilder()
                    .withContext(getContext())
                    .logEvent(event.toString(), params);
        }

        // Replaces the old map completely, so mountStartTimes now holds exactly the volumes
        // mounted in this delivery.
        mountStartTimes.clear();
        mountStartTimes.putAll(currentMounts);
    }

    @Override
    public void deliverValue(List<VolumeInfo> value) {
        // Caches the value before tracking, so hasMountedVolume and onStartLoading see the list
        // being delivered.
        volumes = value;
        trackMountSessions(value);
        super.deliverValue(value);
    }

    public boolean hasMountedVolume() {
        // Returns false before the first delivery and after onReset, when no list is cached.
        boolean mounted = false;
        if (volumes != null) {
            for (VolumeInfo volume : volumes) {
                if (volume.isMounted()) {
                    mounted = true;
                    break;
                }
            }
        }
        return mounted;
    }

    @Override
    public List<VolumeInfo> loadInBackground() {
        // Passes the hidden_volumes preference, which defaults to true, straight to the
        // repository.
        final VolumeInfo[] infos = VolumeRepository.loadVolumes(
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .getBoolean("hidden_volumes", true)
        );

        // A null array becomes an empty list; Arrays.asList returns a fixed-size view backed by
        // the array.
        return infos == null ? Collections.<VolumeInfo>emptyList() : Arrays.asList(infos);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Each registration made in onStartLoading is undone here and its field nulled, so the
        // next start registers afresh.
        if (usbListener != null) {
            StorageManager2.INSTANCE.unregister(getContext());
            usbListener = null;
        }

        if (volumeReceiver != null) {
            LocalBroadcast.getInstance(getContext()).unregisterReceiver(volumeReceiver);
            volumeReceiver = null;
        }

        if (prefsListener != null) {
            PreferenceManager.getDefaultSharedPreferences(getContext())
                    .unregisterOnSharedPreferenceChangeListener(prefsListener);
            prefsListener = null;
        }

        // Dropping the cache makes the next onStartLoading reload instead of redelivering.
        volumes = null;
    }

    @Override
    protected void onStartLoading() {
        // The first start registers the listener and sets MountMode.DISABLE; later starts that
        // still hold a listener only call initialize.
        if (usbListener == null) {
            StorageManager2.INSTANCE.register(getContext(), intentRef.get(), usbListener = createStorageListener());
            StorageManager2.INSTANCE.setMountMode(MountMode.DISABLE);
        } else {
            StorageManager2.INSTANCE.initialize(getContext());
        }

        if (volumeReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(VolumesFragment.VOLUMES_CHANGED_ACTION);
            volumeReceiver = createVolumeReceiver();
            LocalBroadcast.getInstance(getContext()).registerReceiver(volumeReceiver, intentFilter);
        }

        if (prefsListener == null) {
            prefsListener = createPrefsListener();
            PreferenceManager.getDefaultSharedPreferences(getContext())
                    .registerOnSharedPreferenceChangeListener(prefsListener);
        }

        // Reloads when isStarted() reports true or nothing is cached; otherwise it redelivers the
        // cached list, and running trackMountSessions on an unchanged list leaves the start times
        // intact.
        if (isStarted() || volumes == null) {
            forceLoad();
        } else {
            deliverValue(volumes);
        }
    }
}
