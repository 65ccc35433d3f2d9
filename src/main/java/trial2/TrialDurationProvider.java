package trial2;

import java.io.Serializable;

/** Returns the duration of the trial depending on the {@code E entity} the trial is connected to.
 * Each trial will be granted a certain duration, which might depend on the entity the trial
 * is applied to. In same cases, there is no dependence. */
public interface TrialDurationProvider<E extends Serializable> {

    /** Returns the trial duration for the given entity */
    int durationOf(E entity);
}
