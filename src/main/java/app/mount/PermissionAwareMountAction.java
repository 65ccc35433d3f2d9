package app.mount;

import app.ui2.TrialFragment;

import androidx.fragment.app.FragmentActivity;

import apprate.AppRateManager;

import com.torvibex.tcplugins_ntfs_rp.RequestPermissionActivity;

import freemium.FreemiumBundle;

import volume.VolumeInfo;

import volume2.VolumeActions;

/** Действие подключения с запросом разрешения */
public class PermissionAwareMountAction extends MountAction {

    /** Действие подключения */
    public PermissionAwareMountAction(FragmentActivity activity, FreemiumBundle mountTarget, TrialFragment settingsStore) {
        super(activity, mountTarget, settingsStore);
    }

    @Override
    public void performMount() {
        // The mount happens only while settingsStore is shown (added); otherwise this call does nothing.
        if (settingsStore.isAdded()) {
            try {
                // dismiss can throw IllegalStateException. It is swallowed so that the mount below
                // still runs.
                settingsStore.dismiss();
            } catch (IllegalStateException exception) {
                // игнорируется
            }

            final VolumeInfo volume = mountTarget.openVolume(activity);
            AppRateManager.getInstance(activity).registerEvent2("mountEventList");
            VolumeActions.mount(volume, false, createMountCallback(volume), activity);

            // запрос разрешения, если оно еще не выдано
            if (!RequestPermissionActivity.hasStoragePermission(activity)) {
                activity.requestPermissions(new String[] {RequestPermissionActivity.getStoragePermission(activity)}, RequestPermissionActivity.PERMISSION_REQUEST_CODE);
            }
        }
    }
}
