package errors;

/** The sign-in service is not available on this device. */
public class NotAvailableError extends SignInError {
}
