/*
 * Because equals, hashCode and toString are abstract, every subclass must implement all three
 * itself.
 */
package records;

/**
 * Base of the value classes written as records: each states its own equality, hash and text.
 */
public abstract class RecordBase {
    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();
}
