/*
 * Pairs a billing error with a purchase list; a task builds it in its background step and reads it
 * on the main thread when it reports back.
 */
package billing2;

import app.billing.Purchase2;

import consent.BillingError;

import java.util.List;

public class PurchaseResult {

    private BillingError error;

    private List<Purchase2> purchases;

    public PurchaseResult(final BillingError error,
                          final List<Purchase2> purchases) {
        this.error = error;
        this.purchases = purchases;
    }

    public BillingError getError() {
        return error;
    }

    public List<Purchase2> getPurchases() {
        return purchases;
    }
}
