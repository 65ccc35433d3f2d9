/*
 * Loads the user's purchase state for a loader host and publishes it as a PurchaseResult that
 * pairs a billing error with a purchase list. onStartLoading lazily creates the connector through
 * BillingFactory, registers this object as its purchase listener and subscribes to the local
 * PURCHASES_CHANGED_ACTION broadcast. forceLoad then reaches onForceLoad, which hands this object
 * to the connector as its callback. Query results and completed purchases both replace
 * purchaseData and push it out through deliverValue. onReset drops the cached result and the
 * connector, so the next start rebuilds them.
 */
package app.main;

import app.billing.BillingConnector;
import app.billing.BillingFactory;
import app.billing.ProductType;
import app.billing.Purchase2;
import app.broadcast.LocalBroadcast;
import app.loader.ValueLoader;

import billing2.PurchaseResult;

import consent.BillingError;
import consent.BillingNoError;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.torvibex.tcplugins_ntfs_rp.PluginLog;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.utils.ConnectivityReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingLoader extends ValueLoader<PurchaseResult> implements BillingConnector.PurchaseListener,
        BillingConnector.QueryCallback,
        ConnectivityReceiver.ConnectivityListener {

    /**
     * Null until the first onStartLoading and again after onReset; the public helpers guard
     * against null, but restorePurchases and onForceLoad use it directly, so they need a started
     * loader.
     */
    private BillingConnector billingManager = null;
    private BroadcastReceiver receiver;
    /**
     * Last result handed to the host; it starts as, and onReset restores it to, no error with the
     * connector's empty purchase list.
     */
    private PurchaseResult purchaseData = new PurchaseResult(new BillingNoError(), BillingConnector.EMPTY_PURCHASES);

    public BillingLoader(ContextWrapper weakReferenceToActivity) {
        super(weakReferenceToActivity);
    }

    private void deliverResult() {
        PluginLog.logDebug("--- *** deliverResultHelper");
        deliverValue(purchaseData);
    }

    public BillingConnector getBillingManager() {
        return billingManager;
    }

    public List<ProductType> getPurchases() {
        return billingManager != null ? billingManager.getProductTypes() : Collections.<ProductType>emptyList();
    }

    public boolean handleActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        // Returns false when there is no connector, so the caller treats the result as not
        // handled.
        return billingManager != null && billingManager.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void purchase(final Activity activity, Purchase2 type) {
        PluginLog.logDebug("--- purchase");
        if (billingManager != null) {
            billingManager.purchase(activity, type);
        }
    }

    public void restorePurchases() {
        PluginLog.logDebug("--- *** restorePurchases");
        billingManager.queryInventory((ContextWrapper) getContext(), this);
    }

    @Override
    public void onQueryResult(BillingError exception, List<Purchase2> purchaseTypes) {
        // Copies the incoming list, so onPurchased can later modify this loader's list without
        // touching the one the connector passed in; purchaseTypes must be non-null.
        purchaseData = new PurchaseResult(exception, new ArrayList<>(purchaseTypes));
        PluginLog.logDebug("--- billing exception: " + purchaseData.getError());

        // When the error calls for a reload, this waits for a connectivity change;
        // onConnectivityChanged unregisters and reloads, so each registration yields one reload.
        if (BillingError.needsReload(purchaseData.getError())) {
            PluginLog.logDebug("--- need to reload purchases from internet...");
            ConnectivityReceiver.addListener(getContext(), this);
        }
        deliverResult();
    }

    @Override
    public void onFailure(BillingError error) {
    }

    @Override
    public void onPurchased(Purchase2 type) {
        List<Purchase2> purchases = purchaseData.getPurchases();
        // An empty held list is swapped for a fresh one before anything is added to it; a
        // non-empty list is updated in place and then copied.
        if (purchases.isEmpty()) {
            purchases = new ArrayList<>(1);
        }

        // Replace a purchase of the same type, or append it
        boolean wasFound = false;
        // Example: held purchases [A, B] and a new purchase with B's type replaces index 1,
        // leaving two entries, while a new type C is appended, giving three.
        for (int i = 0, len = purchases.size(); i < len && !wasFound; i++) {
            if (purchases.get(i).getType() == type.getType()) {
                purchases.set(i, type);
                wasFound = true;
            }
        }
        if (!wasFound) {
            purchases.add(type);
        }
        // Keeps the last query's error alongside the updated list.
        purchaseData = new PurchaseResult(purchaseData.getError(), new ArrayList<>(purchases));
        deliverResult();
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onConnectivityChanged() {
        // Unregisters first, so later connectivity events cause no further reloads until a query
        // asks again.
        ConnectivityReceiver.removeListener(getContext(), this);
        onContentChanged();
    }

    @Override
    protected void onForceLoad() {
        PluginLog.logDebug("--- *** onForceLoad");
        // Passes this loader as the callback; results are delivered later from the callbacks, not
        // from this method.
        billingManager.consumePurchase((ContextWrapper) getContext(), this);
    }

    @Override
    protected void onReset() {
        purchaseData = new PurchaseResult(new BillingNoError(), BillingConnector.EMPTY_PURCHASES);
        if (billingManager != null) {
            billingManager.setStateListener(this);
            billingManager = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (billingManager == null) {
            // Created once per start-reset cycle, because onReset nulls it.
            billingManager = new BillingFactory().createBillingService();
            billingManager.setPurchaseListener(this);
        }

        // Registered at most once for this loader; each PURCHASES_CHANGED_ACTION broadcast calls
        // onContentChanged and so triggers a reload.
        if (receiver == null) {
            final LocalBroadcast lbm = LocalBroadcast.getInstance(getContext());
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onContentChanged();
                }
            };
            final IntentFilter filter = new IntentFilter(RootActivity.PURCHASES_CHANGED_ACTION);
            lbm.registerReceiver(receiver, filter);
        }

        // Reloads when isStarted() reports true, when no purchases are held, or when the held
        // error is null; otherwise it redelivers the cached result. Example: after onReset the
        // list is empty, so a reload runs.
        boolean needReload = isStarted()
                || purchaseData.getPurchases().isEmpty() || purchaseData.getError() != null;
        if (needReload) {
            forceLoad();
        } else {
            deliverResult();
        }
    }
}
