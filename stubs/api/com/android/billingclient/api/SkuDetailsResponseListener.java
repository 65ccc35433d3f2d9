/*
 * Stand-in for the store's billing client library (com.android.billingclient:billing), which no
 * public registry serves. Called members only. Together with StandInStore it answers as the store
 * does for a user who has paid nothing.
 */
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList);
}
