package rx.internal;

public final class Pow2 {

    /**
     * Find the next power of 2 greater than or equal to x.
     *
     * @param x Value to round up
     * @return The next power of 2 from x inclusive
     */
    public static int nextPowerOfTwo(final int x) {
        // x=5 gives 1 << (32-29) = 8; x=8 stays 8; x=1 gives 1.
        return 1 << (32 - Integer.numberOfLeadingZeros(x - 1));
    }
}
