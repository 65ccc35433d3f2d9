package rx.internal;

/**
 * Exception and error related helpers.
 */
public final class ExceptionHelper {

    /**
     * Shared marker instance, compared by identity.
     */
    public static final Throwable TERMINATED = new SingletonThrowable();

    static final class SingletonThrowable extends Throwable {
        SingletonThrowable() {
            super("No further exceptions");
        }

        @Override
        public Throwable fillInStackTrace() {
            // Skipping stack capture makes the shared instance cheap and leaves it without a
            // misleading trace.
            return this; // singleton
        }
    }

    /**
     * Returns the value, throwing a NullPointerException with a descriptive message if it is null.
     * @param value the object to check if not null
     * @param paramName the prefix of the message
     * @return the object
     * @throws NullPointerException if value is null
     */
    public static <T> T requireNonNull(T value, String paramName) {
        if (value == null) {
            throw newNullPointerException(paramName);
        }
        return value;
    }

    public static NullPointerException newNullPointerException(String paramName) {
        return new NullPointerException(nullMessage(paramName));
    }

    public static String nullMessage(String paramName) {
        return paramName + " Null values are generally not allowed in 3.x operators and sources.";
    }

    /**
     * Rethrows the throwable if it is an Error, otherwise returns it as a RuntimeException.
     * @param error the Throwable instance, not null
     * @throws Error if the throwable is an Error
     */
    public static RuntimeException wrapOrRethrow(Throwable error) {
        // Only Errors are thrown here. RuntimeExceptions are returned unchanged and checked
        // throwables are wrapped, so callers must throw the result themselves.
        if (error instanceof Error) {
            throw (Error)error;
        }
        if (error instanceof RuntimeException) {
            return (RuntimeException)error;
        }
        return new RuntimeException(error);
    }
}
