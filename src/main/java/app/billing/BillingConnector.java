/*
 * Declares the app's contract with the store, which BillingFactory fulfils with
 * StorePurchaseManager. History, inventory and consume calls answer asynchronously through one
 * QueryCallback that takes an error and a purchase list. Purchase launches report through
 * PurchaseListeners added with setPurchaseListener and removed with setStateListener, and the
 * flow's result arrives through onActivityResult, which the hosting activity has to pass on.
 */
package app.billing;

import consent.BillingError;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.fragment.app.FragmentManager;

import java.util.Collections;
import java.util.List;

/**
 * The app's side of the store: queries answer through a QueryCallback, purchase results reach the
 * registered PurchaseListeners on the main thread.
 */
public interface BillingConnector {
    /**
     * Shared immutable empty list, so "no purchases" can be handed out without allocating a new
     * list.
     */
    List<Purchase2> EMPTY_PURCHASES = Collections.emptyList();

    interface PurchaseListener {
        void onPurchased(Purchase2 purchase);

        void onFailure(BillingError error);

        /**
         * The store's purchase screen is up; its result follows.
         */
        void onComplete();
    }

    interface QueryCallback {
        void onQueryResult(BillingError error, List<Purchase2> purchases);
    }

    void queryHistory(ContextWrapper context, QueryCallback listener);

    void queryInventory(ContextWrapper context, QueryCallback listener);

    void consumePurchase(ContextWrapper context, QueryCallback listener);

    void setPurchaseListener(PurchaseListener listener);

    /**
     * Removes the listener.
     */
    void setStateListener(PurchaseListener listener);

    /**
     * Only an alias; removal is whatever setStateListener does.
     */
    default void removePurchaseListener(PurchaseListener listener) {
        setStateListener(listener);
    }

    boolean isRecoverable(BillingError error);

    void showErrorDialog(FragmentManager fragmentManager, Context context, BillingError error);

    boolean isConnected();

    String getErrorMessage(BillingError error, Context context);

    /**
     * The products on sale.
     */
    List<ProductType> getProductTypes();

    /**
     * True when the result belonged to a purchase flow and was handled.
     */
    boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void purchase(Activity activity, Purchase2 purchase);
}
