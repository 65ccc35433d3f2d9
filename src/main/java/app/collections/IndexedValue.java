/*
 * Pairs a value with its int index in a holder with final fields, and derives equality, hash code
 * and text form from both fields. Two instances match only when the indexes are equal and the
 * values are equal.
 */
package app.collections;

import kotlin.jvm.internal.Intrinsics;

/**
 * Значение вместе с его индексом в последовательности.
 */
public final class IndexedValue<T> {
    private final int index;
    private final T value;

    public IndexedValue(int index, T value) {
        this.index = index;
        this.value = value;
    }

    public final int getIndex() {
        return this.index;
    }

    public final T getValue() {
        return this.value;
    }

    /**
     * The raw instanceof check lets instances with different type arguments compare.
     * Intrinsics.areEqual treats two null values as equal and otherwise calls value.equals. The
     * index is compared first, so a differing index returns false without touching the values.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (!(other instanceof IndexedValue)) {
                return false;
            } else {
                IndexedValue otherValue = (IndexedValue)other;
                if (this.index != otherValue.index) {
                    return false;
                } else if (!Intrinsics.areEqual(this.value, otherValue.value)) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * A null value contributes 0. For example, index 2 with a value whose hash is 5 gives 2 * 31 +
     * 5 = 67.
     */
    @Override
    public int hashCode() {
        int indexHash = Integer.hashCode(this.index);
        int valueHash = 0;
        Object currentValue = this.value;
        if (currentValue != null) {
            valueHash = currentValue.hashCode();
        }

        return indexHash * 31 + valueHash;
    }

    @Override
    public String toString() {
        return "IndexedValue(index=" + this.index + ", value=" + this.value + ')';
    }
}
