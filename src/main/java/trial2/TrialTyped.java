package trial2;

/** Represents an object that has a trial type. */
public interface TrialTyped {
    /** Returns the {@link TrialType} of this object */
    TrialType getType();
}
