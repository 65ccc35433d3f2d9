/*
 * Adds nothing to WrappedBillingError; only its type sets it apart.
 */
package consent;

/**
 * The user asks, from the volumes screen, to settle a billing error.
 */
public class ConsentRequest extends WrappedBillingError {
    public ConsentRequest(final BillingError error) {
        super(error);
    }
}
