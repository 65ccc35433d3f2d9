/*
 * Starting state before any store query: recoverable, so a retry queries the store, and never
 * shown to the user.
 */
package consent;

import com.torvibex.tcplugins_ntfs_rp.R;

/**
 * Nothing has been loaded from the store yet.
 */
public class BillingNoError extends BillingError {
    public BillingNoError() {
        super(R.string.billing_not_loaded);
    }

    @Override
    public boolean isRecoverable() {
        return true;
    }

    @Override
    public boolean isDisplayable() {
        return false;
    }
}
