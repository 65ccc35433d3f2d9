/*
 * Contract for one catalog's trials. The start, continue and prolong calls return nothing and
 * report through the single Listener given to setListener, while getTrials answers directly from
 * device storage.
 */
package store;

import android.content.Context;

import signin.UserData;

import trial2.TrialType;

import java.io.Serializable;
import java.util.List;

/**
 * Starts, continues and prolongs the trials of one catalog and lists its current trials. Results of
 * the trial operations reach the {@link Listener}.
 */
public interface TrialStore<User extends UserData, Entity extends Serializable, Item> {

    void setListener(Listener<Item> listener);

    void startTrial(Context context, User user, Entity entity);

    void continueTrial(Context context, User user, Entity entity);

    void prolongTrial(Context context, User user, Entity entity);

    /** Active trials of the signed-in user, as stored on this device. */
    List<Item> getTrials(Context context);

    /**
     * onTrialLoaded carries the resulting item; onTrialError names the trial type that failed and
     * the exception behind it.
     */
    interface Listener<Item> {
        void onTrialLoaded(Item item);

        void onTrialError(TrialType type, Exception error);
    }
}
