/*
 * A product as the app sees it for this user; Serializable so purchase lists can be written out or
 * passed between components.
 */
package app.billing;

import java.io.Serializable;

/**
 * One product and its state for this user, with the store's terms (null when the store gave none).
 */
public interface Purchase2 extends Serializable {
    ProductType getType();

    PurchaseState getPurchaseState();

    SkuDetails2 getSkuDetails();
}
