package trial2;

import java.io.Serializable;

/** Factory object facilitating the the creation of various trial items. Can be extended to create
 * more complex items by overriding the {@link #createItem(TrialType, Serializable, Long) createItem}
 * method.
 * @param <Entity> entity for which a trial item will be created
 */
public abstract class TrialItemFactory<Entity extends Serializable, Item extends TrialItem<Entity>>
        implements TrialTyped {

    /**
     * The two final methods always pass getType() as type.
     */
    protected abstract Item createItem(TrialType type, Entity entity, Long endTime);

    public final Item createTrial(Entity entity) {
            // The item has no end time: hasEndTime and isActive are false, and getEndTime throws.
            return createItem(getType(), entity, null);
    }

    public final Item createTrialUntil(Entity entity, Long endTime) {
            return createItem(getType(), entity, endTime);
    }

    public abstract int getDuration(Entity entity);
}
