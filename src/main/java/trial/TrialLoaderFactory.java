/*
 * Maps a loader id to a new ConnectivityTrialItemsLoader backed by the trial source for the
 * matching TrialType. Only the two types checked below are handled; any other id gets null.
 */
package trial;

import android.content.Context;

import signin.UserData;

import trial2.TrialIdCache;
import trial2.TrialRegistry;
import trial2.TrialType;

class TrialLoaderFactory {
    TrialLoaderFactory() {
    }

    static TrialItemsLoader<? extends UserData> create(Context context, int id) {
        if (id == TrialIdCache.getTrialId(TrialType.LSL_GOOGLE)) {
            return new ConnectivityTrialItemsLoader<>(context, TrialRegistry.googleTrial);
        }
        if (id == TrialIdCache.getTrialId(TrialType.FACEBOOK)) {
            return new ConnectivityTrialItemsLoader<>(context, TrialRegistry.volumeTrialManager);
        }
        return null;
    }
}
