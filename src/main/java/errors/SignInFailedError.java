/*
 * A failure of the sign-in service, described either by text or by the underlying exception.
 */
package errors;

/** The sign-in service refused or failed. */
public class SignInFailedError extends SignInError {
    public SignInFailedError(String message) {
        super(message);
    }

    public SignInFailedError(Exception cause) {
        super(cause);
    }
}
