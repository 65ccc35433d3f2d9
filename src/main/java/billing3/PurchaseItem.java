/*
 * Holds one purchase read from the store's JSON purchase data. isPurchased tests for state 0.
 */
package billing3;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One purchase as the store's purchase data (JSON) states it.
 */
public class PurchaseItem {
    public final String orderId;
    public final String productId;
    public final long purchaseTime;
    /** 0 purchased, 1 cancelled, 2 refunded, 4 pending. */
    public final int purchaseState;
    public final String purchaseToken;

    PurchaseItem(String orderId, String productId, long purchaseTime, int purchaseState, String purchaseToken) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    static PurchaseItem fromJson(JSONObject json) {
        // Falls back to the first entry of productIds when productId is absent.
        String productId = json.optString("productId", null);
        JSONArray ids = json.optJSONArray("productIds");
        if (productId == null && ids != null && ids.length() > 0) {
            productId = ids.optString(0);
        }
        // orderId is null when absent. A missing purchaseState reads as 0, which isPurchased
        // treats as purchased.
        return new PurchaseItem(json.optString("orderId", null), productId,
                json.optLong("purchaseTime"), json.optInt("purchaseState"),
                json.optString("purchaseToken", json.optString("token", null)));
    }

    public boolean isPurchased() {
        return purchaseState == 0;
    }
}
