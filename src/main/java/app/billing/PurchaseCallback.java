/*
 * Single-method callback that receives the chosen Purchase2.
 */
package app.billing;

/**
 * Told which product the user chose to buy.
 */
public interface PurchaseCallback {
    void onPurchaseFound(Purchase2 purchase);
}
