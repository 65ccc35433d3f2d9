package store;

import android.content.Context;

import signin.UserData;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/** Source of a user's trial items, e.g. a licence server. */
public interface TrialStorage<User extends UserData, Entity extends Serializable, Item> {

    /** Items for the given entities; failures give an empty list. */
    List<Item> fetchItems(Context context, User user, Collection<Entity> entities);
}
