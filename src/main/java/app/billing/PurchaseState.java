/*
 * The three states a product can be in for the user; isAllowed splits them into usable and not.
 */
package app.billing;

public enum PurchaseState {
    FREE,
    NOT_PURCHASED,
    PURCHASED;

    /**
     * Free and purchased products may be used; a product not purchased may not.
     */
    public boolean isAllowed() {
        return this != NOT_PURCHASED;
    }
}
