/*
 * Hands out a new StorePurchaseManager on each call, as either the asynchronous connector or the
 * blocking query service.
 */
package app.billing;

import billing2.StorePurchaseManager;

public class BillingFactory {
    public BillingConnector createBillingService() {
        return new StorePurchaseManager();
    }

    public BillingQuery createQueryService() {
        return new StorePurchaseManager();
    }
}
