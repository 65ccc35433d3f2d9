/*
 * getTasks reads the signed-in user once. For a real user it returns one Task that pulls items for
 * the fixed entities from the catalog's remote store and saves them through the local store.
 * Listeners live in a copy-on-write list, so they can be added or removed from other threads, even
 * while a task is reporting. The task runs on whatever thread calls execute.
 */
package updater;

import android.content.Context;

import signin.UserData;
import signin.UserDataUtils;

import trial2.TrialItem;
import trial2.TrialStore;
import trial2.TrialType;
import trial2.TrialTyped;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Refreshes the stored trial items of a catalog's signed-in user from the catalog's server. Each
 * task reports once: onUpdated with the catalog, or onError.
 */
public class TrialUpdater<User extends UserData, Entity extends Serializable, Item extends TrialItem<Entity>> {

    public interface Listener<T> {
        void onUpdated(T item);

        void onError(TrialType trialType, Exception e);
    }

    public interface Task {
        void execute(Context context);
    }

    private final TrialStore<User, Entity, Item> catalog;
    private final Collection<Entity> entities;
    /**
     * Each report walks a snapshot of the list, so a listener removed during a report still
     * receives that report.
     */
    private final List<Listener<TrialTyped>> listeners = new CopyOnWriteArrayList<>();

    public TrialUpdater(TrialStore<User, Entity, Item> catalog, Collection<Entity> entities) {
        this.catalog = catalog;
        this.entities = entities;
    }

    public void addListener(Listener<TrialTyped> listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener<TrialTyped> listener) {
        listeners.remove(listener);
    }

    /** One task for a signed-in user, none otherwise. */
    public Iterable<Task> getTasks(Context context) {
        // The user is captured when the tasks are built, not when they run, so a sign-out in
        // between still updates the earlier user.
        final User user = catalog.createProvider().loadUserResult(context).getUserData();
        if (UserDataUtils.isUserEmpty(user)) {
            return Collections.emptyList();
        }
        // An empty user gives an empty iterable, so callers can always loop over the result.
        return Collections.<Task>singletonList(new Task() {
            @Override
            public void execute(Context context) {
                try {
                    List<Item> items = catalog.getStore().fetchItems(context, user, entities);
                    catalog.createStore().store(context, user, items);
                    for (Listener<TrialTyped> listener : listeners) {
                        listener.onUpdated(catalog);
                    }
                } catch (Exception e) {
                    for (Listener<TrialTyped> listener : listeners) {
                        listener.onError(catalog.getType(), e);
                    }
                }
            }
        });
    }
}
