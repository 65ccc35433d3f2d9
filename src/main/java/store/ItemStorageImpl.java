/*
 * Stores one long end time per user and entity pair in a SharedPreferences file named after the
 * product. fetch turns every non-null entity into an item: a trial ending at the stored time, or a
 * fresh trial from the factory when nothing is stored. store writes back only end times that are
 * new or different, commits them, and then tells ActivationNotifier so listeners of that product
 * and user reload.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

import signin.UserData;
import signin.UserDataUtils;

import trial2.TrialItem;
import trial2.TrialItemFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the end time of each trial item in the product's preferences, per user and entity. An entity
 * with no kept item is offered: its item has no end time yet. Items without an end time are not
 * kept. A change is told to the product's {@link ActivationNotifier}.
 */
public class ItemStorageImpl<Entity extends Serializable, Item extends TrialItem<Entity>> implements ItemStorage<Entity, Item> {

    private final TrialItemFactory<Entity, Item> itemFactory;
    private final String productId;

    public ItemStorageImpl(TrialItemFactory<Entity, Item> itemFactory, String productId) {
        this.itemFactory = itemFactory;
        this.productId = productId;
    }

    private SharedPreferences getPrefs(Context context) {
        // One preferences file per product, named like "<productId>_items", so products never
        // share keys.
        return context.getSharedPreferences(productId + "_items", Context.MODE_PRIVATE);
    }

    /**
     * The entity part comes from its toString through concatenation, so entities that print the
     * same share one entry.
     */
    private static String keyOf(UserData user, Serializable entity) {
        return UserDataUtils.keyOf(user) + "_" + entity;
    }

    @Override
    public List<Item> fetch(Context context, UserData user, Collection<Entity> entities) {
        List<Item> items = new ArrayList<>(entities.size());
        SharedPreferences prefs = getPrefs(context);
        for (Entity entity : entities) {
            String key = keyOf(user, entity);
            // Null entities get no item, so the result can be shorter than the collection.
            if (entity == null) {
                continue;
            }
            // The -1 default is never returned here, because contains was checked first.
            items.add(prefs.contains(key) ? itemFactory.createTrialUntil(entity, prefs.getLong(key, -1L))
                    : itemFactory.createTrial(entity));
        }
        return items;
    }

    @Override
    public void store(Context context, UserData user, List<Item> items) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        boolean changed = false;
        for (Item item : items) {
            // Items without an end time are skipped, so they never remove or overwrite an existing
            // entry.
            if (item == null || !item.hasEndTime()) {
                continue;
            }
            String key = keyOf(user, item.getEntity());
            // Comparing first keeps an unchanged list from writing or notifying. For example, a
            // stored 1000 and an item ending at 1000 give no write.
            if (!prefs.contains(key) || prefs.getLong(key, -1L) != item.getEndTime()) {
                editor.putLong(key, item.getEndTime());
                changed = true;
            }
        }
        if (changed) {
            // commit finishes the write before notifyChanged runs, so listeners that reload read
            // the new values.
            editor.commit();
            ActivationNotifier.notifyChanged(productId, user);
        }
    }
}
