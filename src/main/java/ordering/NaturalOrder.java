/*
 * Stateless singleton comparator that uses each value's own compareTo. Kotlin parameter checks
 * reject null arguments before comparing. reversed() returns the ReverseOrder singleton, not a new
 * wrapper.
 */
package ordering;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

final class NaturalOrder implements Comparator<Comparable<Object>> {
    public static final NaturalOrder INSTANCE;

    static {
        INSTANCE = new NaturalOrder();
    }

    private NaturalOrder() {
    }

    @Override
    public int compare(final Comparable<Object> a, final Comparable<Object> b) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        return a.compareTo(b);
    }

    @Override
    public final Comparator<Comparable<Object>> reversed() {
        return ReverseOrder.INSTANCE;
    }
}
