package trial2;

import signin.UserData;

import store.TrialStorage;

import java.io.Serializable;

/**
 * Extension of {@link TrialCatalog} adding the ability to store trial items.
 */
public interface TrialStore<User extends UserData, Entity extends Serializable, Item extends TrialItem<Entity>>
        extends TrialCatalog<User, Entity, Item> {

    /** Returns a view allowing to store trial items in the catalog */
    TrialStorage<User, Entity, Item> getStore();

    /** Updater that refreshes the stored trials from their server. */
    @Override
    updater.TrialUpdater<User, Entity, Item> getUpdater();
}
