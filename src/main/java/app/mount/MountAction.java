/*
 * The base class for actions that mount a volume. It holds the activity, the FreemiumBundle source
 * and the TrialFragment, and it leaves performMount to subclasses. createMountCallback builds the
 * handler passed to VolumeActions. On success it sends a volumes-changed broadcast when a volume
 * was given, and a local broadcast after an unmount-all operation. On error it converts the
 * StorageError into an IOException and reports it through AnalyticsBuilder.
 */
package app.mount;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import app.ui2.TrialFragment;

import com.torvibex.tcplugins_ntfs_rp.screen.VolumesFragment;
import com.galmefen.storage_sdk.StorageError;

import app.broadcast.LocalBroadcast;

import freemium.FreemiumBundle;

import analytics.AnalyticsBuilder;

import volume.VolumeInfo;

import volume2.VolumeActions;

import java.io.IOException;

/** Базовое действие подключения */
public abstract class MountAction {
    /**
     * These fields are package-private, so subclasses in this package read them directly.
     */
    FreemiumBundle mountTarget;
    TrialFragment settingsStore;
    FragmentActivity activity;

    /**
     * Создает действие подключения
     * @param activity Активность, которой мы пользуемся
     * @param mountTarget Источник тома для подключения
     * @param settingsStore Фрагмент, который закрывается перед подключением
     */
    MountAction(FragmentActivity activity, FreemiumBundle mountTarget, TrialFragment settingsStore) {
        this.mountTarget = mountTarget;
        this.settingsStore = settingsStore;
        this.activity = activity;
    }

    public abstract void performMount();

    /**
     * Создает обработчик событий монтирования объекта.
     * Callback, использующийся при подключении <code>volume</code>
     */
    protected VolumeActions.Callback createMountCallback(final VolumeInfo volume) {
        return new VolumeActions.Callback() {
            @Override
            public void onSuccess(final VolumeActions.Operation operation) {
                // A null volume skips only the volumes-changed broadcast. The unmount-all check
                // below runs regardless.
                if (volume != null) {
                    VolumesFragment.sendVolumesChangedBroadcast(activity);
                }
                if (operation == VolumeActions.Operation.UNMOUNT_ALL) {
                    LocalBroadcast.getInstance(activity).sendBroadcast(new Intent("ACTION_ALL_UNMOUNTING_IS_FINISHED"));
                }
            }

            @Override
            public void onError(StorageError error) {
                // The error is only reported. It is not rethrown, and the caller receives no other
                // signal.
                final IOException ioException = error.toIOException();
                new AnalyticsBuilder()
                        .forActivity(MountAction.this.activity)
                        .report(ioException);
            }
        };
    }

}
