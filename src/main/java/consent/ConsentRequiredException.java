/*
 * Leaves the purchase list usable, since keepsPurchases is true, and is recoverable, so a wrapped
 * retry queries the store again; needsReload stays false.
 */
package consent;

import com.torvibex.tcplugins_ntfs_rp.R;

/**
 * The store answered, but without the terms of some product: the user has to let the store
 * (account, payment profile) answer in full before those products can be bought.
 */
public class ConsentRequiredException extends BillingError {
    public ConsentRequiredException() {
        super(R.string.billing_consent_required);
    }

    @Override
    protected boolean keepsPurchases() {
        return true;
    }

    @Override
    public boolean isRecoverable() {
        return true;
    }
}
