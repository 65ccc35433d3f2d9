package trial2;

import catalog.ItemCatalog;
import catalog.TrialComponent;

import store.TrialStore;

import signin.UserData;
import signin.UserDataSource;

import java.io.Serializable;

/**
 * Base interface for representing the various types of trials.
 * <p>
 * The {@link TrialCatalog} lists (and allows checking for) any trials for a given entity type ({@code Entity}).
 * The {@code Entity} can be any type as long as it's itself unique within a given catalog, and can be serialized.
 * <p>
 * One example are the trials on FSL volumes: one via Google LSL server and another via Facebook.
 * Both the trials are offered for the FSL volumes (thus {@code Entity == VolumeInfo.VolumeType})
 */
public interface TrialCatalog<User extends UserData, Entity extends Serializable, Item extends TrialItem<Entity>>
        extends UserDataSource.SourceFactory<User>, TrialTyped, ItemCatalog.Source<Entity, Item>, TrialComponent {

    /** Returns a view allowing to perform query operations over the catalog */
    TrialStore<User, Entity, Item> getCatalog();
}
