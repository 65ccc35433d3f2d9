/*
 * Wraps a service StorageVolume together with the device path and divider flag chosen by
 * VolumeRepository, and derives what the list shows: type, label, path, size, mount state and an
 * id. Every getter tolerates a null volume by answering unknown, empty, zero or false. isTrialOver
 * is the one method that reaches outside this object: it reads the trial items for this volume's
 * type, using the context VolumeRepository keeps.
 */
package volume;

import android.content.Context;

import com.galmefen.storage_sdk.StorageDevice;
import com.galmefen.storage_sdk.StorageVolume;

import java.util.List;

import app.util.AppUtils;

import trial.TrialLoaderCallbacks;
import trial2.VolumeTrialItem;

/**
 * One file system of an attached device as the volume screens show it. It is made from the
 * service's StorageVolume; a null volume gives an entry of unknown type.
 */
public class VolumeInfo {

    /**
     * The volume types the app offers; ordinals 1 to 4 and 6 are the ones with trials.
     */
    public enum VolumeType implements app.util.AppUtils.Suffixed {
        VOLUME_UNKNOWN,
        VOLUME_NTFS,
        VOLUME_HFS,
        VOLUME_FAT,
        VOLUME_EXFAT,
        VOLUME_EXTFS,
        VOLUME_APFS;

        @Override
        public String getSuffix() {
            // The constant's own name, such as VOLUME_NTFS, is the suffix.
            return name();
        }

        static VolumeType of(StorageVolume.FsType fsType) {
            // Switching on a null enum would throw, so null is mapped to unknown first.
            if (fsType == null) {
                return VOLUME_UNKNOWN;
            }
            switch (fsType) {
                case FS_NTFS:
                    return VOLUME_NTFS;
                case FS_HFS:
                    return VOLUME_HFS;
                case FS_FAT:
                    return VOLUME_FAT;
                case FS_EXFAT:
                    return VOLUME_EXFAT;
                case FS_EXTFS:
                    return VOLUME_EXTFS;
                case FS_APFS:
                    return VOLUME_APFS;
                // Any FsType not listed above, including FS_UNKNOWN, falls back to VOLUME_UNKNOWN.
                default:
                    return VOLUME_UNKNOWN;
            }
        }
    }

    private final StorageVolume volume;
    private final String devicePath;
    private final boolean divider;

    public VolumeInfo(StorageVolume volume) {
        // Without a device there is no divider, and the path part of getId is null.
        this(volume, null, false);
    }

    VolumeInfo(StorageVolume volume, StorageDevice device, boolean divider) {
        this.volume = volume;
        // Only the device's path is kept, not the device itself.
        this.devicePath = device == null ? null : device.getPath();
        this.divider = divider;
    }

    public VolumeType getType() {
        return volume == null ? VolumeType.VOLUME_UNKNOWN : VolumeType.of(volume.getType());
    }

    /** The volume label, which is also the first segment of its storage paths. */
    public String getLabel() {
        return volume == null ? "" : volume.getLabel();
    }

    public String getName() {
        return getLabel();
    }

    /** The storage path of the volume's root, e.g. "/usb1". */
    public String getPath() {
        // Label "usb1" gives "/usb1"; a null volume gives "/".
        return "/" + getLabel();
    }

    public String getTypeName() {
        // Gives the service's own FsType text, not the app's VolumeType name.
        return volume == null ? StorageVolume.FsType.FS_UNKNOWN.toString() : volume.getType().toString();
    }

    public long getSize() {
        return volume == null ? 0L : volume.getTotalSize();
    }

    /** Device and label together, the same for the same volume across reloads. */
    public String getId() {
        // A volume made without a device yields an id starting with "null/", since concatenation
        // prints a null path as null.
        return devicePath + "/" + getLabel();
    }

    public boolean isMounted() {
        return volume != null && volume.isMounted();
    }

    /** The card's active state: a mounted volume can be opened and unmounted. */
    public boolean isMountable() {
        return isMounted();
    }

    /**
     * True when a trial of this volume's type has ended and none is running. It reads the trials,
     * so it is called off the main thread.
     */
    public boolean isTrialOver() {
        final Context context = VolumeRepository.getContext();
        // Before VolumeRepository.initialize has run there is no context, and the volume counts as
        // not over.
        if (context == null) {
            return false;
        }
        final List<VolumeTrialItem> trials = TrialLoaderCallbacks.fetchAllItems(context, false, false, getType());
        boolean ended = false;
        // Any active trial answers false at once; otherwise one expired trial is enough. Expired
        // plus active gives false, expired plus one that is neither gives true, and no trials at
        // all give false.
        for (VolumeTrialItem trial : trials) {
            if (trial.isActive()) {
                return false;
            }
            ended |= trial.isExpired();
        }
        return ended;
    }

    /** True for the last volume of a device, which the list separates from the next device. */
    public boolean hasDivider() {
        return divider;
    }
}
