/*
 * Stand-in for the store's billing client library (com.android.billingclient:billing), which no
 * public registry serves. Called members only. It answers from StandInStore as the store does for
 * a user who has paid nothing: setup OK, product details for the products asked, an empty purchase
 * list, and a purchase flow that the user cancels by leaving the store's purchase screen.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

public class BillingClient {
    /** The store's purchase screen, an activity of the store app. */
    private static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the library keeps it to bind to the store's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = !StandInStore.isUnavailable();
        // Calls the listener before returning, where the library answers asynchronously after
        // binding, and never calls onBillingServiceDisconnected.
        stateListener.onBillingSetupFinished(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (StandInStore.isUnavailable()) {
            responseListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_UNAVAILABLE), null);
            return;
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK),
                SkuType.INAPP.equals(params.getSkuType())
                        ? StandInStore.details(params.getSkusList())
                        : Collections.<SkuDetails>emptyList());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (StandInStore.isUnavailable()) {
            responseListener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_UNAVAILABLE), Collections.<Purchase>emptyList());
            return;
        }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK),
                SkuType.INAPP.equals(params.getProductType())
                        ? StandInStore.purchases()
                        : Collections.<Purchase>emptyList());
    }

    /**
     * The store's purchase screen opens over the activity; when the user leaves it without paying
     * (StandInStore.leavePurchaseScreen), the listener hears USER_CANCELED on the main thread.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (StandInStore.isPaid(params.getSkuDetails().getSku())) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        activity.startActivity(new Intent(PURCHASE_SCREEN).putExtra("productId", params.getSkuDetails().getSku()));
        StandInStore.openPurchaseScreen(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Answers OK at once for any token, even null, without asking the store as the library
        // does.
        responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        StandInStore.consume(params.getPurchaseToken());
        responseListener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken());
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("").build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here; the library's build() throws IllegalArgumentException when this was
         * not called or no listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
