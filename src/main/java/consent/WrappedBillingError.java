/*
 * Wraps another error, possibly null, for a retry. The message and recoverability come from the
 * wrapped error, falling back to the retrying text and true when it is null.
 */
package consent;

import android.content.Context;

import com.torvibex.tcplugins_ntfs_rp.R;

/**
 * The user asks to retry after an error: showing it tells the error again and queries the store
 * again when that may help.
 */
public class WrappedBillingError extends BillingError {
    private final BillingError error;

    public WrappedBillingError(final BillingError error) {
        super(R.string.billing_retrying);
        this.error = error;
    }

    @Override
    public boolean isRecoverable() {
        return error == null || error.isRecoverable();
    }

    @Override
    public String getMessage(final Context context) {
        return error != null ? error.getMessage(context) : super.getMessage(context);
    }

    @Override
    public void show(final Context context) {
        super.show(context);
        // The toast comes first, then the reload broadcast; e.g. a wrapped USER_CANCELED
        // StoreError only shows its text, while a wrapped network error also reloads.
        if (isRecoverable()) {
            recover(context);
        }
    }
}
