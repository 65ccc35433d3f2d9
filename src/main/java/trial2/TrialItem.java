package trial2;

import app.util.AppUtils;

import java.io.Serializable;
import java.util.List;

/** Trial item holding the trial entity and its expiration time */
public class TrialItem<Entity extends Serializable> implements Serializable, TrialTyped {
    private final TrialType type;
    private final Entity entity;

    /** Number of milliseconds from the Epoch until the trial expires, or {@code null} if no expiry */
    private final Long endTime;

    /** Trial duration of this item */
    private final int duration;

    TrialItem(TrialType type, Entity entity, Long endTime, int duration) {
        this.type = type;
        this.entity = entity;
        this.endTime = endTime;
        this.duration = duration;
    }

    /**
     * Matches by entity equality only, ignoring type and end time. An item whose entity is null
     * throws NullPointerException.
     */
    public static <Entity extends Serializable> boolean containsEntity(List<? extends TrialItem<Entity>> items,
                                                                       Entity entity) {
        for (TrialItem item : items) {
            if (item.getEntity().equals(entity))
                return true;
        }

        return false;
    }


    /**
     * Unboxes endTime, so this throws NullPointerException for an item with no expiry. Check
     * hasEndTime first.
     */
    public long getEndTime() {
        return endTime;
    }

    public Entity getEntity() {
        return this.entity;
    }

    @Override
    public TrialType getType() {
        return this.type;
    }


    /**
     * Also unboxes endTime and throws when there is no expiry. The result is negative once the end
     * time has passed.
     */
    public long getRemainingTime() {
        return endTime - System.currentTimeMillis();
    }

    /**
     * @param o other trial item
     * @return {@code true} if the two trial items are equivalent in terms of entity
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof TrialItem) {
            TrialItem trial = (TrialItem) o;
            // Only the entity is compared, so items of different trial types for the same entity
            // are equal.
            return entity.equals(trial.entity);
        } else {
            return false;
        }
    }

    public int getDuration() {
        return this.duration;
    }

    /**
     * Stricter than equals: end times must also agree. A null end time on only one side is never
     * the same trial.
     */
    public boolean isSameTrial(TrialItem<Entity> item) {
        // Can only be the same if the entities are equal
        if (item == null || !entity.equals(item.entity)) {
            return false;
        }

        // Both have no end-dates => same trial
        else if (endTime == null && item.endTime == null) {
            return true;
        }

        // Both have end-dates => the end dates are no more than 1 second apart to be same trial
        else
            return endTime != null && item.endTime != null && Math.abs(endTime - item.endTime) < 1000;
    }


    /**
     * Uses only the entity, to stay consistent with equals.
     */
    @Override
    public int hashCode() {
        return entity.hashCode();
    }

    /**
     * With no end time, or at exactly endTime, an item is neither active nor expired.
     */
    public boolean isActive() {
        return endTime != null && endTime > System.currentTimeMillis();
    }

    public boolean isExpired() {
        return endTime != null && endTime < System.currentTimeMillis();
    }

    public boolean hasEndTime() {
        return endTime != null;
    }


    @Override
    public String toString() {
        return "TrialItem{" +
                "mTrialType=" + type +
                ", mEntity=" + entity +
                ", mEndTime=" + (endTime == null ? "null" : AppUtils.formatDateTime(endTime)) +
                '}';
    }
}
