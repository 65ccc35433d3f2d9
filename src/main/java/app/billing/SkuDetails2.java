/*
 * Immutable store terms of a product: every field is final and public.
 */
package app.billing;

import java.io.Serializable;

/**
 * The store's terms of one product: its id, its price as a number and as the store shows it.
 */
public class SkuDetails2 implements Serializable {
    /**
     * Terms of the free product, which the store does not sell.
     */
    public static final SkuDetails2 FREE_SKU = new SkuDetails2("", 0, "");

    public final String productId;

    /**
     * Numeric price; FREE_SKU has 0 here and empty strings for the id and the display text.
     */
    public final double price;

    public final String priceText;

    public SkuDetails2(final String productId, final double price, final String priceText) {
        this.productId = productId;
        this.price = price;
        this.priceText = priceText;
    }
}
