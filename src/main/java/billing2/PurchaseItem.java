package billing2;

import app.billing.ProductType;
import app.billing.Purchase2;
import app.billing.PurchaseState;
import app.billing.SkuDetails2;

/**
 * Fields are set only in the constructor and have no setters. Any argument may be null; a null
 * terms value makes RefreshPurchasesTask report ConsentRequiredException.
 */
public class PurchaseItem implements Purchase2 {

    private ProductType type;

    private SkuDetails2 terms;

    private PurchaseState state;

    /**
     * Creates a purchase item.
     * @param type the type of product
     * @param terms billing terms aka sku details
     * @param state product purchase status
     */
    public PurchaseItem(final ProductType type, final SkuDetails2 terms, final PurchaseState state) {
        this.type = type;
        this.terms = terms;
        this.state = state;
    }

    @Override
    public PurchaseState getPurchaseState() {
        return state;
    }

    @Override
    public SkuDetails2 getSkuDetails() {
        return terms;
    }

    @Override
    public ProductType getType() {
        return type;
    }
}
