/*
 * Error that carries only a string resource id; every flag keeps the base defaults.
 */
package consent;

import android.content.Context;

/**
 * A message to tell the user, with no store error behind it.
 */
public class MessageBillingError extends BillingError {
    public MessageBillingError(final Context context, final int messageId) {
        super(messageId);
    }
}
