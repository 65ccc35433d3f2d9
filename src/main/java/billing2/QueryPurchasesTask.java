/*
 * Purchase task for the history query: its fetch step calls the manager's subclass-supplied
 * queryPurchases2 directly. The result reaches the callback as fetched, without the default items
 * or extra error checks that RefreshPurchasesTask adds.
 */
package billing2;

import app.billing.BillingConnector.QueryCallback;
import app.billing.Purchase2;

import consent.BillingError;

import android.content.ContextWrapper;

import java.util.List;

class QueryPurchasesTask extends PurchaseTask {

    public QueryPurchasesTask(final PurchaseManager manager,
                              final ContextWrapper context,
                              final QueryCallback listener) {
        super(manager, context, listener);
    }

    @Override
    protected List<Purchase2> fetchPurchases(final ContextWrapper context,
                                             final PurchaseManager manager)
            throws BillingError {
        return manager.queryPurchases2(context);
    }
}
