package rx.internal;

import io.reactivex.rxjava3.core.Observer;

import java.io.Serializable;
import java.util.Objects;

/**
 * Encodes completion, error and value notifications as plain objects.
 */
public enum NotificationLite {

    /**
     * Values are stored unwrapped. A value that is itself COMPLETE or an ErrorNotification would
     * be read as a terminal signal.
     */
    COMPLETE;

    /**
     * Delivers the notification to the observer.
     * @param <T> the value type
     * @param state the notification object
     * @param subject the observer to signal
     * @return true if the notification was a terminal one
     */
    public static <T> boolean accept(Object state, Observer<? super T> subject) {
        // Identity check: only the COMPLETE constant counts as completion. Terminal states return
        // true; anything else, including null, goes to onNext.
        if (state == COMPLETE) {
            subject.onComplete();
            return true;
        }
        if (state instanceof ErrorNotification) {
            subject.onError(((ErrorNotification)state).exception);
            return true;
        }
        subject.onNext((T)state);
        return false;
    }

    /**
     * Constructs a complete notification state object.
     * @return a shared complete state object
     */
    public static Object complete() {
        return COMPLETE;
    }

    /**
     * Constructs an error notification state object.
     * @param error the error to wrap
     * @return the error notification
     */
    public static Object error(Throwable error) {
        return new ErrorNotification(error);
    }

    /**
     * Returns the Throwable held by an error notification.
     * @param notification an error notification object
     * @return the Throwable instance
     */
    public static Throwable getError(Object notification) {
        // Valid only on objects made by error(); anything else throws ClassCastException.
        return ((ErrorNotification)notification).exception;
    }

    /**
     * Checks if the given object represents a complete notification.
     * @param notification the notification to test
     * @return true if the notification is a complete
     */
    public static boolean isComplete(Object notification) {
        return notification == COMPLETE;
    }

    /**
     * Returns the state object.
     * @param <T> the value type
     * @param value the value to box
     * @return the state object
     */
    public static <T> Object next(T value) {
        // No wrapping: the value itself is the state, so a null value reaches onNext as null.
        return value;
    }

    /**
     * Return a string representation of this object.
     * @return a string representation of this object
     */
    @Override
    public String toString() {
        return "NotificationLite.Complete";
    }

    /**
     * Holds an exception.
     */
    static final class ErrorNotification implements Serializable {
        /**
         * The exception.
         */
        final Throwable exception;

        /**
         * Constructor.
         * @param exception the exception to wrap
         */
        ErrorNotification(Throwable exception) {
            this.exception = exception;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ErrorNotification) {
                ErrorNotification n = (ErrorNotification)o;
                // Equality follows the wrapped exception, not the wrapper's identity.
                return Objects.equals(exception, n.exception);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return exception.hashCode();
        }

        @Override
        public String toString() {
            return "NotificationLite.Error[" + exception + "]";
        }
    }
}
