/* Stand-in for the Facebook SDK's crash reports (com.facebook.internal.instrument): with no Facebook service behind it, a report is not kept or sent. */
package com.facebook.internal.instrument;

public final class InstrumentData {
    public enum Type {
        CrashShield
    }

    private InstrumentData() {
    }

    /**
     * Keeps nothing, where the SDK writes the report to a file for later upload.
     */
    public void save() {
    }

    public static final class Builder {
        private Builder() {
        }

        public static InstrumentData build(Throwable e, Type type) {
            return new InstrumentData();
        }
    }
}
