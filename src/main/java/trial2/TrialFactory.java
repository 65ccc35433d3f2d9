package trial2;

import android.content.Context;

import signin.UserData;

import store.TrialStorage;

import java.io.Serializable;

/**
 * Base interface allowing "creating" and storing new trial offers.
 *
 * @param <Entity> entity the user is trialing
 */
public interface TrialFactory<User extends UserData, Entity extends Serializable, Item extends TrialItem<Entity>>
        extends TrialStorage<User, Entity, Item> {

    /** Creates a new trial item for the given entity */
    Item createTrial(Context ctx, User user, Entity entity) throws Exception;

    /** Creates a new trial item for the given entity with the given duration */
    Item createTrialWithDuration(Context ctx, User user, Entity entity, int durationMinutes, boolean replace) throws Exception;
}
