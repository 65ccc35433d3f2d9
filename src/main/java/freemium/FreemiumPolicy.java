/*
 * Decides which volume types get freemium handling and builds the matching FreemiumBundle; NTFS is
 * the only listed freemium type.
 */
package freemium;

import com.torvibex.tcplugins_ntfs_rp.PluginLog;

import java.util.Arrays;
import java.util.List;

import volume.VolumeInfo;
import volume.VolumeInfo.VolumeType;

public class FreemiumPolicy
{
    public static int MAX_VOLUMES = 10;

    private static final List<VolumeType> FREEMIUM_VOLUME_TYPES = Arrays.asList(
            VolumeType.VOLUME_NTFS
    );

    public static FreemiumBundle createFreemiumBundle(VolumeInfo volume)
    {
        // An NTFS volume gets a bundle naming it in FREEMIUM_MOUNT mode; any other type falls
        // through to a bundle with null name and type and FREEMIUM_DISABLED.
        if (isFreemiumVolume(volume.getType()))
        {
            PluginLog.logDebug("Mount " + volume.getName() + " volume " + volume.getLabel() + " with freemium");
            return new FreemiumBundle(volume.getName(), volume.getType(), FreemiumMode.FREEMIUM_MOUNT);
        }

        PluginLog.logDebug("Mount " + volume.getName() + " volume " + volume.getLabel() + " no freemium");
        return new FreemiumBundle();
    }

    public static boolean isFreemiumVolume(VolumeType type) {
        return FREEMIUM_VOLUME_TYPES.contains(type);
    }

}
