/*
 * Trial-items loader that prefers a primary store and falls back to the local cache per volume
 * type. fetchItems reads the store from sourceFactory.getStore() unless told to stay local, keeps
 * only items with an end time, and fills every still-missing volume type from the cache. When the
 * device is offline, a one-shot connectivity listener is registered. The first connectivity change
 * unregisters it and calls onContentChanged(), which asks the loader to load again.
 */
package trial;

import android.content.Context;

import com.torvibex.tcplugins_ntfs_rp.utils.ConnectivityReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import store.TrialStorage;

import trial2.TrialItem;
import trial2.TrialStore;
import trial2.VolumeTrialItem;

import app.util.AppUtils;

import volume.VolumeInfo.VolumeType;

class ConnectivityTrialItemsLoader<UserData extends signin.UserData> extends TrialItemsLoader<UserData> {
    private ConnectivityReceiver.ConnectivityListener connectivityListener;
    private TrialStorage<UserData, VolumeType, VolumeTrialItem> primarySource;
    private final TrialStore<UserData, VolumeType, VolumeTrialItem> sourceFactory;

    static void setConnectivityListener(ConnectivityTrialItemsLoader loader, ConnectivityReceiver.ConnectivityListener listener) {
        loader.connectivityListener = listener;
    }

    ConnectivityTrialItemsLoader(Context context, TrialStore<UserData, VolumeType, VolumeTrialItem> sourceFactory) {
        super(context, sourceFactory);
        this.sourceFactory = sourceFactory;
    }

    private ConnectivityReceiver.ConnectivityListener createConnectivityListener() {
        // One-shot listener: it removes itself and clears the field before calling onContentChanged(), so one
        // change triggers at most one call.
        return new ConnectivityReceiver.ConnectivityListener() {
            @Override
            public void onConnectivityChanged() {
                ConnectivityReceiver.removeListener(ConnectivityTrialItemsLoader.this.getContext(), this);
                ConnectivityTrialItemsLoader.setConnectivityListener(ConnectivityTrialItemsLoader.this, null);
                ConnectivityTrialItemsLoader.this.onContentChanged();
            }
        };
    }

    private void watchConnectivity() {
        ConnectivityReceiver.ConnectivityListener createConnectivityListener = createConnectivityListener();
        this.connectivityListener = createConnectivityListener;
        ConnectivityReceiver.addListener(getContext(), createConnectivityListener);
    }

    @Override
    protected List<VolumeTrialItem> fetchItems(Context context, UserData user, boolean watch, boolean local, Collection<VolumeType> volumeTypes) {
        if (this.cache == null) {
            this.cache = this.sourceFactory.createStore();
        }
        // The primary store is obtained lazily and kept; a local-only call never creates it.
        if (this.primarySource == null && !local) {
            this.primarySource = this.sourceFactory.getStore();
        }
        List<VolumeTrialItem> items = new ArrayList<>();
        if (!local) {
            items.addAll(this.primarySource.fetchItems(context, user, volumeTypes));
            // Only an empty result while offline, with watching requested, arms the listener, so a
            // later connection can trigger a reload.
            if (items.isEmpty() && watch && !AppUtils.isNetworkConnected(context)) {
                watchConnectivity();
            }
        }
        // Iterating backwards keeps indices valid while removing.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (!items.get(i).hasEndTime()) {
                items.remove(i);
            }
        }
        // Example: types {NTFS, FAT} with one NTFS item left after filtering give missingTypes
        // [FAT], so only FAT is read from the cache.
        List<VolumeType> missingTypes = new ArrayList<>(volumeTypes.size());
        for (VolumeType volumeType : volumeTypes) {
            if (!TrialItem.containsEntity(items, volumeType)) {
                missingTypes.add(volumeType);
            }
        }
        items.addAll(this.cache.fetch(context, user, missingTypes));
        return items;
    }

    @Override
    public List<VolumeTrialItem> loadInBackground() {
        setUser(this.userSource.loadUserResult(getContext()).getUserData());
        Context context = getContext();
        // Offline, the cache answers at once and the listener asks for a fresh load later. This
        // branch relies on cache already existing, which onStartLoading() ensures.
        if (AppUtils.isNetworkConnected(context)) {
            return fetchItems(getContext(), this.user, true, false, TrialItemsLoader.ALL_VOLUME_TYPES);
        }
        watchConnectivity();
        return this.cache.fetch(getContext(), this.user, TrialItemsLoader.ALL_VOLUME_TYPES);
    }
}
