package billing3;

import java.util.ArrayList;

/**
 * Defines the structure of the result returned from calling {@link BillingHelper#querySkuDetails(ArrayList)}
 */
public class SkuDetailsResult {
    /**
     * Null on success, and then skuDetails is non-null. On error, skuDetails is null.
     */
    public final ResponseCode responseCode;
    public final ArrayList<SkuItem> skuDetails;

    public SkuDetailsResult(ResponseCode responseCode, ArrayList<SkuItem> skuDetails) {
        this.responseCode = responseCode;
        this.skuDetails = skuDetails;
    }
}
