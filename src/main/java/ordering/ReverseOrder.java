/*
 * Singleton comparator that swaps its arguments before compareTo, giving descending order. Nulls
 * are rejected as in NaturalOrder. reversed() returns NaturalOrder.INSTANCE, so reversing twice
 * gives back the original instance.
 */
package ordering;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

final class ReverseOrder implements Comparator<Comparable<Object>> {
    public static final ReverseOrder INSTANCE;

    static {
        INSTANCE = new ReverseOrder();
    }

    private ReverseOrder() {
    }

    @Override
    public int compare(final Comparable<Object> a, final Comparable<Object> b) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        return b.compareTo(a);
    }

    @Override
    public final Comparator<Comparable<Object>> reversed() {
        return NaturalOrder.INSTANCE;
    }
}
