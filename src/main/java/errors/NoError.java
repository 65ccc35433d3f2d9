package errors;

/** No error: the user data is there. */
public class NoError extends SignInError {
}
