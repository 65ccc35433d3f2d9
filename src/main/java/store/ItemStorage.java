/*
 * Contract for reading a user's trial items for a set of entities and writing them back, both kept
 * on this device and keyed by the user.
 */
package store;

import android.content.Context;

import signin.UserData;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/** Trial items kept on this device, per user. */
public interface ItemStorage<Entity extends Serializable, Item> {

    List<Item> fetch(Context context, UserData user, Collection<Entity> entities);

    void store(Context context, UserData user, List<Item> items);
}
