/*
 * Checked base of all sign-in errors; subclasses give no detail, a message, or a wrapped cause.
 */
package errors;

/** Why a sign-in gave no user. The root of the sign-in errors every provider reports. */
public class SignInError extends Exception {
    public SignInError() {
    }

    public SignInError(String message) {
        super(message);
    }

    public SignInError(Throwable cause) {
        super(cause);
    }
}
