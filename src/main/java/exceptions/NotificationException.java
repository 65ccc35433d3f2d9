/*
 * Checked error that NotificationSender throws, with a message and optionally the exception that
 * stopped the notification.
 */
package exceptions;

/**
 * A notification could not be shown.
 */
public class NotificationException extends Exception {
    public NotificationException(String message) {
        super(message);
    }

    public NotificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
