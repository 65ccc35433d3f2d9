/*
 * Coordinates one trial-items loader per TrialType through a LoaderManager, using ids from
 * TrialIdCache. Each loader's result goes into a sparse array prefilled with null for every id,
 * and onAllLoaded() runs only when no entry is null. Static helpers build standalone loaders
 * through TrialLoaderFactory to store, fetch or signal changes outside the LoaderManager.
 */
package trial;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import signin.UserData;

import trial2.TrialIdCache;
import trial2.TrialType;
import trial2.VolumeTrialItem;

import volume.VolumeInfo.VolumeType;

public abstract class TrialLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<VolumeTrialItem>> {
    /**
     * Filled in the static block in TrialType declaration order, which every loop over loaders
     * follows.
     */
    private static final int[] loaderIds = new int[TrialType.values().length];
    private SparseArray<List<VolumeTrialItem>> results;

    static {
        TrialType[] values = TrialType.values();
        for (int i = 0; i < values.length; i++) {
            loaderIds[i] = TrialIdCache.getTrialId(values[i]);
        }
    }

    /**
     * Each item picks a loader for its own trial type, and that loader stores the whole list.
     */
    public static void storeAll(Context context, List<VolumeTrialItem> changedItems) {
        for (VolumeTrialItem item : changedItems) {
            loaderFor(context, TrialIdCache.getTrialId(item.getType())).storeItems(context, changedItems);
        }
    }

    private static TrialItemsLoader<? extends UserData> loaderFor(Context context, int id) {
        return TrialLoaderFactory.create(context, id);
    }

    public static List<VolumeTrialItem> fetchAllItems(Context context, boolean isLogin, boolean fetchAll, VolumeType type) {
        List<VolumeTrialItem> items = new ArrayList<>();
        for (int id : loaderIds) {
            // Keeps only the first item each trial type returns for the one requested volume type,
            // so the result has at most one item per type.
            List<VolumeTrialItem> allItems = loaderFor(context, id).getItemsOrEmpty(context, isLogin, fetchAll, Collections.singleton(type));
            if (!allItems.isEmpty()) {
                items.add(allItems.get(0));
            }
        }
        return items;
    }

    public static void restartLoaders(LoaderManager loaderManager, TrialLoaderCallbacks callbacks, boolean forceLoad) {
        for (int id : loaderIds) {
            // initLoader reuses a loader already registered under the id and calls onCreateLoader
            // only when none exists. forceLoad is applied only to started loaders.
            androidx.loader.content.Loader<List<VolumeTrialItem>> loader = loaderManager.initLoader(id, null, callbacks);
            if (forceLoad && loader != null && loader.isStarted()) {
                loader.forceLoad();
            }
        }
    }

    public static void sendAllChanged(Context context) {
        for (TrialType trialType : TrialType.values()) {
            TrialItemsLoader.sendChangedBroadcast(context, trialType);
        }
    }

    public static void sendChanged(Context context, VolumeTrialItem item) {
        TrialItemsLoader.sendChangedBroadcast(context, item.getType());
    }

    public TrialLoaderCallbacks() {
        SparseArray<List<VolumeTrialItem>> sparseArray = new SparseArray<>(loaderIds.length);
        this.results = sparseArray;
        for (int id : loaderIds) {
            sparseArray.put(id, null);
        }
    }

    protected abstract void onAllLoaded(SparseArray<List<VolumeTrialItem>> sparseArray);

    @Override
    public androidx.loader.content.Loader<List<VolumeTrialItem>> onCreateLoader(int id, Bundle bundle) {
        return loaderFor(getContext(), id);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<List<VolumeTrialItem>> loader, List<VolumeTrialItem> items) {
        if (loader != null) {
            this.results.put(loader.getId(), items);
            // Example with two ids: the first result leaves the other entry null, so nothing
            // fires. The second fills the set and onAllLoaded() runs. A loader that delivers null,
            // or is reset, puts the set back to waiting.
            if (this.results.indexOfValue(null) < 0) {
                onAllLoaded(this.results);
            }
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<List<VolumeTrialItem>> loader) {
        onLoadFinished(loader, null);
    }

    protected abstract Context getContext();
}
