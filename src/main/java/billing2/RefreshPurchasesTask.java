/*
 * Purchase task that reports twice: before the background fetch it sends the manager's default
 * items with an UnsupportedBillingException as a provisional answer, and after the fetch it sends
 * the final answer. The fetch uses queryPurchasesWithDelay when restore is set and queryPurchases
 * otherwise. onPostExecute takes the first error found among the fetch failure, a purchase missing
 * sku details and the manager's findError. It then puts the default items ahead of the fetched
 * ones before the base class delivers the result.
 */
package billing2;

import app.billing.BillingConnector;
import app.billing.BillingConnector.QueryCallback;
import app.billing.Purchase2;

import consent.BillingError;
import consent.ConsentRequiredException;
import consent.UnsupportedBillingException;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.List;

class RefreshPurchasesTask extends PurchaseTask {

    /**
     * Set by PurchaseManager: true for queryInventory, false for consumePurchase.
     */
    private final boolean restore;

    public RefreshPurchasesTask(final PurchaseManager manager,
                                final ContextWrapper context,
                                final QueryCallback listener,
                                final boolean restore) {
        super(manager, context, listener);
        this.restore = restore;
    }

    private static List<Purchase2> mergeItems(final Context context,
                                              final PurchaseManager manager,
                                              final List<Purchase2> purchases) {
        final List<Purchase2> paid = manager.getDefaultItems(context);
        // Defaults come first; with the single free default item and two fetched purchases, the
        // list holds three entries with the free item at index 0.
        final List<Purchase2> result = new ArrayList<>(paid.size() + purchases.size());
        result.addAll(paid);
        result.addAll(purchases);
        return result;
    }

    private static BillingError resolveError(final PurchaseManager manager,
                                             final List<Purchase2> purchases) {
        if (manager.allowsEmptyResult()) {
            for (Purchase2 purchase2 : purchases) {
                // Null entries are skipped; the first entry whose sku details are null ends the
                // scan.
                if (purchase2 != null && purchase2.getSkuDetails() == null) {
                    return new ConsentRequiredException();
                }
            }
        }
        return null;
    }

    @Override
    protected List<Purchase2> fetchPurchases(final ContextWrapper context,
                                             final PurchaseManager manager)
            throws BillingError {
        if (restore) {
            return manager.queryPurchasesWithDelay(context);
        } else {
            return manager.queryPurchases(context);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        final ContextWrapper context = getContext();
        final PurchaseManager manager = getManager();
        final QueryCallback listener = getListener();
        // Runs on the main thread before doInBackground, so the caller sees the defaults at once;
        // nothing is sent if any weak reference is already cleared.
        if (context != null && manager != null && listener != null) {
            final List<Purchase2> results = mergeItems(context, manager,
                    BillingConnector.EMPTY_PURCHASES);
            // sending out the default items until querying is finished
            listener.onQueryResult(new UnsupportedBillingException(), results);
        }
    }

    @Override
    protected void onPostExecute(final PurchaseResult purchases) {
        final ContextWrapper context = getContext();
        final PurchaseManager manager = getManager();
        PurchaseResult result = purchases;
        if (context != null && manager != null && result != null) {
            BillingError error = purchases.getError();
            if (error == null) { // only if it hasn't failed
                error = resolveError(manager, purchases.getPurchases());
            }
            // Reached with a null error only when neither the fetch nor resolveError produced one,
            // so findError never replaces an earlier error.
            if (error == null) {
                error = manager.findError(purchases.getPurchases());
            }
            // adding in the default items
            result = new PurchaseResult(error,
                    mergeItems(context, manager, purchases.getPurchases()));
        }
        // When the context or manager is gone, the fetched result is passed on without defaults or
        // extra checks; a null result produces no callback.
        super.onPostExecute(result);
    }
}
