/*
 * Answers the purchase questions of PurchaseManager from the store through BillingHelper.
 * queryPurchases fetches product terms and owned purchases, then marks a product purchased only
 * when an owned purchase has an order id in the store's form. Other matching purchases are
 * reported by local broadcast. purchase starts the buy flow on a pool thread, and onActivityResult
 * turns the store's reply into postItem or postError. Every checked store response also updates
 * the connected flag.
 */
package billing2;

import app.billing.ProductType;
import app.billing.Purchase2;
import app.billing.PurchaseState;
import app.billing.SkuDetails2;

import billing3.BillingHelper;
import billing3.PurchaseResult;
import billing3.PurchasesResult;
import billing3.ResponseCode;
import billing3.SkuDetailsResult;
import billing3.SkuItem;

import consent.BillingError;
import consent.StoreError;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The store back end: product terms and the user's purchases come from the store through
 * BillingHelper. Its queries block, so they run on the tasks' background threads.
 */
public class StorePurchaseManager extends PurchaseManager {
    /**
     * Products on sale, in the order the purchases screen lists them.
     */
    private static final List<ProductType> PRODUCTS = Collections.unmodifiableList(Arrays.asList(
            ProductType.NTFS, ProductType.EXFAT, ProductType.MACFS, ProductType.FAT32,
            ProductType.FULLPACK));

    /**
     * queryPurchasesWithDelay sleeps this long on the calling thread before querying.
     */
    private static final long RESTORE_DELAY_MS = 1000;

    /**
     * Written by check on whichever thread queries and read by isConnected, hence volatile; it
     * reflects the last checked response.
     */
    private volatile boolean connected;

    @Override
    public List<ProductType> getProductTypes() {
        return PRODUCTS;
    }

    /**
     * One item per product on sale and per other product the user owns, each with the store's
     * terms (null when the store gave none) and its state.
     */
    @Override
    public List<Purchase2> queryPurchases(final ContextWrapper context) throws BillingError {
        final BillingHelper helper = new BillingHelper(context);
        // Every product with a SKU, not only PRODUCTS, so products no longer on sale can still
        // show as owned.
        final ArrayList<String> skus = new ArrayList<>();
        for (ProductType type : ProductType.values()) {
            if (type.getSku() != null) {
                skus.add(type.getSku());
            }
        }
        final SkuDetailsResult details = helper.querySkuDetails(skus);
        // If the terms query fails, the purchases query is never made.
        check(details.responseCode);
        final PurchasesResult owned = helper.queryAllPurchases();
        check(owned.responseCode);

        final List<Purchase2> result = new ArrayList<>();
        for (ProductType type : ProductType.values()) {
            if (type.getSku() == null) {
                continue;
            }
            PurchaseState state = PurchaseState.NOT_PURCHASED;
            // Any matching genuine purchase makes the state PURCHASED; a non-genuine one is
            // broadcast each time it is met but does not reset a state already set.
            for (billing3.PurchaseItem purchase : owned.purchases) {
                if (type.getSku().equals(purchase.productId) && purchase.isPurchased()) {
                    if (isGenuine(purchase)) {
                        state = PurchaseState.PURCHASED;
                    } else {
                        reportFake(context, type, purchase);
                    }
                }
            }
            // A product off sale appears only when owned, e.g. a genuine purchase of a product
            // outside PRODUCTS.
            if (PRODUCTS.contains(type) || state == PurchaseState.PURCHASED) {
                result.add(new PurchaseItem(type, findTerms(details.skuDetails, type), state));
            }
        }
        return result;
    }

    @Override
    public List<Purchase2> queryPurchasesWithDelay(final ContextWrapper context) throws BillingError {
        // Blocks the calling thread for a second, so it belongs on a background thread like the
        // other queries.
        SystemClock.sleep(RESTORE_DELAY_MS);
        return queryPurchases(context);
    }

    /**
     * Consumes the user's purchases (test purchases only can be bought again) and returns them.
     */
    @Override
    protected List<Purchase2> queryPurchases2(final ContextWrapper context) throws BillingError {
        final ArrayList<String> skus = new ArrayList<>();
        for (ProductType type : ProductType.values()) {
            if (type.getSku() != null) {
                skus.add(type.getSku());
            }
        }
        final PurchasesResult consumed = new BillingHelper(context).queryPurchasesForSkus(skus);
        check(consumed.responseCode);
        final List<Purchase2> result = new ArrayList<>();
        for (billing3.PurchaseItem purchase : consumed.purchases) {
            result.add(new PurchaseItem(ProductType.forSku(purchase.productId), null,
                    PurchaseState.PURCHASED));
        }
        return result;
    }

    @Override
    public void purchase(final Activity activity, final Purchase2 purchase) {
        final String sku = purchase.getType().getSku();
        // A product without a SKU cannot be bought; nothing is posted.
        if (sku == null) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final ResponseCode code = new BillingHelper(activity).launchPurchaseFlow(activity, sku);
                // A null code leads to postComplete; any other code is posted as a StoreError.
                if (code == null) {
                    postComplete();
                } else {
                    postError(new StoreError(code));
                }
            }
        });
    }

    @Override
    public boolean onActivityResult(final Activity activity, final int requestCode,
                                    final int resultCode, final Intent data) {
        final PurchaseResult result = new BillingHelper(activity).onActivityResult(requestCode,
                resultCode, data);
        if (result == null) {
            // Null from BillingHelper means it did not take this result; false tells the caller
            // this manager did not handle it.
            return false;
        }
        if (result.responseCode != null) {
            postError(new StoreError(result.responseCode));
        } else {
            final ProductType type = ProductType.forSku(result.purchase.productId);
            // Unknown products and purchases not in the purchased state are dropped silently, yet
            // the result still counts as handled.
            if (type != null && result.purchase.isPurchased()) {
                if (isGenuine(result.purchase)) {
                    postItem(new PurchaseItem(type, null, PurchaseState.PURCHASED));
                } else {
                    reportFake(activity, type, result.purchase);
                }
            }
        }
        return true;
    }

    @Override
    public boolean isRecoverable(final BillingError error) {
        // A null error is never recoverable.
        return error != null && error.isRecoverable();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    private void check(final ResponseCode code) throws BillingError {
        // Written on success too, so a later good response clears an earlier failure.
        connected = code == null;
        if (code != null) {
            throw new StoreError(code);
        }
    }

    private static SkuDetails2 findTerms(final List<SkuItem> details, final ProductType type) {
        for (SkuItem item : details) {
            if (type.getSku().equals(item.productId)) {
                // Micros to whole units: 1990000 micros gives 1.99.
                return new SkuDetails2(item.productId, item.priceAmountMicros / 1e6, item.price);
            }
        }
        return null;
    }

    /**
     * The store gives every order an id of its own form; a purchase without one did not come
     * through the store.
     */
    private static boolean isGenuine(final billing3.PurchaseItem purchase) {
        return purchase.orderId != null && purchase.orderId.startsWith("GPA.");
    }

    private static void reportFake(final Context context, final ProductType type,
                                   final billing3.PurchaseItem purchase) {
        // Local to this app; it carries the product's enum name and the order id, which may be
        // null.
        final Intent intent = new Intent("ACTION_FOUND_FAKE_PURCHASES");
        intent.putExtra("EXTRA_PURCHASE_TYPE", type.name());
        intent.putExtra("EXTRA_ORDER_ID", purchase.orderId);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }
}
