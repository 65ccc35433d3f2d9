package billing3;

import java.util.ArrayList;

/**
 * Defines the structure of the result returned from calling
 * {@link BillingHelper#queryPurchasesForSkus(ArrayList)}
 */
public class PurchasesResult {
    /**
     * Null on success, with a non-null, possibly empty list. On error, purchases is null.
     */
    public final ResponseCode responseCode;
    public final ArrayList<PurchaseItem> purchases;

    public PurchasesResult(ResponseCode responseCode, ArrayList<PurchaseItem> purchases) {
        this.responseCode = responseCode;
        this.purchases = purchases;
    }
}
