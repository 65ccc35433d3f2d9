/*
 * Blocking counterpart of BillingConnector's queries: each call returns the user's purchases
 * directly and signals store failures by throwing BillingError.
 */
package app.billing;

import consent.BillingError;

import android.content.ContextWrapper;

import java.util.List;

/**
 * Blocking queries of the user's products; never call them on the main thread.
 */
public interface BillingQuery {
    List<Purchase2> queryPurchases(ContextWrapper context) throws BillingError;

    /**
     * The same query after a short wait, for restoring purchases the store may still be syncing.
     */
    List<Purchase2> queryPurchasesWithDelay(ContextWrapper context) throws BillingError;
}
