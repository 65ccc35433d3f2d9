/*
 * Base for the billing tasks: doInBackground fetches a purchase list through the subclass hook,
 * and onPostExecute hands the error and the list to the caller's QueryCallback on the main thread.
 * The manager, context and callback are held only weakly. If any of them has been collected, the
 * task produces no callback instead of keeping that object alive.
 */
package billing2;

import app.billing.BillingConnector;
import app.billing.BillingConnector.QueryCallback;
import app.billing.Purchase2;

import consent.BillingError;

import android.content.ContextWrapper;
import android.os.AsyncTask;

import com.torvibex.tcplugins_ntfs_rp.PluginLog;

import java.lang.ref.WeakReference;
import java.util.List;

abstract class PurchaseTask extends AsyncTask<Void, Void, PurchaseResult> {
    private WeakReference<PurchaseManager> purchaseManagerRef;

    private WeakReference<ContextWrapper> contextRef;

    private WeakReference<QueryCallback> listenerRef;

    public PurchaseTask(final PurchaseManager manager,
                        final ContextWrapper context,
                        final QueryCallback listener) {
        purchaseManagerRef = new WeakReference<>(manager);
        contextRef = new WeakReference<>(context);
        listenerRef = new WeakReference<>(listener);
    }

    protected abstract List<Purchase2> fetchPurchases(final ContextWrapper context,
                                                      final PurchaseManager manager)
            throws BillingError;

    @Override
    protected PurchaseResult doInBackground(final Void... voids) {
        final PurchaseManager purchaseManager = getManager();
        final ContextWrapper context = getContext();
        PurchaseResult result = null;
        // If either reference has been cleared, the result stays null, which onPostExecute treats
        // as nothing to report.
        if (purchaseManager != null && context != null) {
            BillingError error = null;
            // Stays the empty list when fetchPurchases throws, so a failed result carries the
            // error together with EMPTY_PURCHASES rather than a null list.
            List<Purchase2> purchases = BillingConnector.EMPTY_PURCHASES;
            try {
                purchases = fetchPurchases(context, purchaseManager);
            } catch (BillingError e) {
                error = e;
                PluginLog.logIfEnabled("Can't execute purchase related operation.", error);
            }
            result = new PurchaseResult(error, purchases);
        }
        return result;
    }

    protected PurchaseManager getManager() {
        return purchaseManagerRef.get();
    }

    protected ContextWrapper getContext() {
        return contextRef.get();
    }

    protected QueryCallback getListener() {
        return listenerRef.get();
    }

    @Override
    protected void onPostExecute(final PurchaseResult result) {
        final QueryCallback listener = getListener();
        // A cleared callback or a null result means no callback at all, not a callback with an
        // error.
        if (listener != null && result != null) {
            listener.onQueryResult(result.getError(), result.getPurchases());
        }
    }
}
