package errors;

/** The user canceled the sign-in. */
public class SignInCanceledException extends SignInError {
}
