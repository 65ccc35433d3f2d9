package billing3;

/**
 * Defines the structure of the result returned from
 * {@link BillingHelper#onActivityResult(int, int, android.content.Intent)}
 */
public class PurchaseResult {
    /**
     * Null on success, with purchase set. On failure, purchase is null while signature may still
     * be set.
     */
    public final ResponseCode responseCode;
    public final PurchaseItem purchase;
    public final String signature;

    public PurchaseResult(ResponseCode responseCode, PurchaseItem purchase, String signature) {
        this.responseCode = responseCode;
        this.purchase = purchase;
        this.signature = signature;
    }
}
