/* Stand-in for the Facebook SDK's crash analysis (com.facebook.internal.instrument): with no Facebook service behind it, it keeps nothing. */
package com.facebook.internal.instrument;

public final class ExceptionAnalyzer {
    private ExceptionAnalyzer() {
    }

    /**
     * Does nothing here; the SDK's analyzer inspects the crash for faults in its own code.
     */
    public static void execute(Throwable e) {
    }
}
