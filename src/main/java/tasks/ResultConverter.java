package tasks;

import Q2.F_2;

/**
 * Passes the given value on to {@link Conversions#convert}.
 */
public final class ResultConverter implements i1.e_2 {

    @Override
    public Object a(Object promise) {
        // Throws ClassCastException when the argument is not an F_2.
        return Conversions.convert((F_2) promise);
    }
}
