package errors;

/** No account is signed in. */
public class NoAccountError extends SignInError {
}
