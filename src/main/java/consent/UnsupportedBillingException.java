/*
 * Placeholder while the store is loading: hidden from the user, not recoverable, and its purchase
 * list counts as unusable.
 */
package consent;

import com.torvibex.tcplugins_ntfs_rp.R;

/**
 * The store has not answered (yet): only the free products are known.
 */
public class UnsupportedBillingException extends BillingError {
    public UnsupportedBillingException() {
        super(R.string.billing_loading);
    }

    @Override
    public boolean isDisplayable() {
        return false;
    }
}
