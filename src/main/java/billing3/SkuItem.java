/*
 * Holds one product's terms read from the store's JSON product details.
 */
package billing3;

import org.json.JSONObject;

/**
 * One product's terms as the store's product details (JSON) state them.
 */
public class SkuItem {
    public final String productId;
    public final String title;
    /** The price as the store shows it, currency included. */
    public final String price;
    /**
     * Millionths of a currency unit: 1990000 means 1.99.
     */
    public final long priceAmountMicros;
    public final String priceCurrencyCode;

    SkuItem(String productId, String title, String price, long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.title = title;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    static SkuItem fromJson(JSONObject json) {
        // Missing keys give empty strings and 0, never null, so productId is never null here.
        return new SkuItem(json.optString("productId"), json.optString("title"),
                json.optString("price"), json.optLong("price_amount_micros"),
                json.optString("price_currency_code"));
    }
}
