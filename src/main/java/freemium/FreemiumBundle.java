/*
 * Carries a volume's freemium mode with the type and name that identify the volume, and is
 * Serializable so it can be stored and passed on. openVolume resolves those two fields back to a
 * VolumeInfo, and patchTrialState can lower the mode once an active trial is known.
 */
package freemium;

import androidx.fragment.app.FragmentActivity;

import com.torvibex.tcplugins_ntfs_rp.PluginLog;
import com.torvibex.tcplugins_ntfs_rp.screen.VolumesFragment;

import java.io.Serializable;

import volume.VolumeInfo;
import volume.VolumeInfo.VolumeType;

public class FreemiumBundle implements Serializable
{
    public FreemiumMode mode;
    public VolumeType volumeType;
    public String volumeName;

    public FreemiumBundle() {
        // The default bundle names no volume and has freemium turned off.
        this(null, null, FreemiumMode.FREEMIUM_DISABLED);
    }

    public FreemiumBundle(String name, VolumeType type, FreemiumMode freemiumMode) {
        mode = freemiumMode;
        volumeType = type;
        volumeName = name;
    }

    public VolumeInfo openVolume(FragmentActivity activity) {
        // Needs a VolumesFragment added under its class name as tag; without one the lookup yields
        // null.
        final VolumesFragment volumesFragment = (VolumesFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(VolumesFragment.class.getName());
        return volumesFragment.findVolume(volumeType, volumeName);
    }

    public void patchTrialState(boolean trialActive) {
        PluginLog.logDebug("patchBundleWithTrialInfo: trialActive - " + trialActive);

        // Mode must be non-null; an active trial turns mount or unmount mode into
        // FREEMIUM_DISABLED, and an inactive trial leaves the mode as is.
        if (!mode.equals(FreemiumMode.FREEMIUM_DISABLED) && trialActive)
        {
            PluginLog.logDebug("patchBundleWithTrialInfo: FREEMIUM_DISABLED");
            mode = FreemiumMode.FREEMIUM_DISABLED;
        }
    }
}
