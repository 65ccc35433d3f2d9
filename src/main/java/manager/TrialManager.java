/*
 * Only a container for the Callbacks interface, from which a trial catalog gets its entity set,
 * descriptions, forbidden entities and an end-of-trial hook.
 */
package manager;

import android.content.Context;

import java.io.Serializable;
import java.util.Set;

/** Holder of the callbacks a trial catalog asks its owner for. */
public class TrialManager {

    public interface Callbacks<Entity extends Serializable, Item> {
        /** The entities trials are offered for. */
        Set<Entity> getEntities();

        String getTrialDescription(Context context, Entity entity);

        /** What must happen when a trial has ended. */
        void handleTrialEnded(Context context, Item item);

        /** Entities this trial is not offered for. */
        boolean isForbiddenEntity(Entity entity);
    }
}
