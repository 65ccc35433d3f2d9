/*
 * Base for a billing backend: subclasses supply queryPurchases2, and this class turns the
 * connector's query calls into background tasks whose results come back through a QueryCallback.
 * Inventory and consume calls both run a RefreshPurchasesTask and differ only in whether the
 * delayed query is used, while history runs a QueryPurchasesTask. Subclasses push live events
 * through postItem, postError and postComplete. These reach the registered listeners via a
 * main-thread PurchaseHandler that shares this object's listener set.
 */
package billing2;

import app.billing.BillingConnector;
import app.billing.BillingQuery;
import app.billing.ProductType;
import app.billing.Purchase2;
import app.billing.PurchaseState;
import app.billing.SkuDetails2;

import consent.BillingError;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentManager;

import com.torvibex.tcplugins_ntfs_rp.StringIds;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class PurchaseManager implements BillingConnector, BillingQuery {
    /**
     * One immutable free item shared by every instance; RefreshPurchasesTask copies it into a new
     * list before adding fetched purchases.
     */
    private static final List<Purchase2> defaultPurchases = Collections.singletonList(
            new PurchaseItem(ProductType.EXTFS, SkuDetails2.FREE_SKU, PurchaseState.FREE));

    /**
     * Listeners are keys of a WeakHashMap, so a listener that nothing else references drops out of
     * the set without being removed.
     */
    private final Set<PurchaseListener> listeners = Collections.newSetFromMap(
            new WeakHashMap<PurchaseListener, Boolean>());

    private final PurchaseHandler handler = new PurchaseHandler(listeners);

    /**
     * Hook that RefreshPurchasesTask consults only after its own checks find no error; returning
     * null here leaves the result error-free.
     */
    public BillingError findError(List<Purchase2> purchases) {
        return null;
    }

    @Override
    public void queryHistory(ContextWrapper context, QueryCallback listener) {
        new QueryPurchasesTask(this, context, listener).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void queryInventory(ContextWrapper context, QueryCallback listener) {
        // Passing true makes the task use queryPurchasesWithDelay; consumePurchase below passes
        // false for the plain query.
        new RefreshPurchasesTask(this, context, listener, true).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void consumePurchase(ContextWrapper context, QueryCallback listener) {
        new RefreshPurchasesTask(this, context, listener, false).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setStateListener(PurchaseListener listener) {
        // Removes the listener from the set rather than adding one; setPurchaseListener is the
        // call that registers.
        listeners.remove(listener);
    }

    @Override
    public void setPurchaseListener(PurchaseListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean isRecoverable(BillingError error) {
        return false;
    }

    /**
     * While this returns true, RefreshPurchasesTask turns a fetched purchase that lacks sku
     * details into a ConsentRequiredException.
     */
    protected boolean allowsEmptyResult() {
        return true;
    }

    protected abstract List<Purchase2> queryPurchases2(final ContextWrapper context)
            throws BillingError;

    protected List<Purchase2> getDefaultItems(final Context context) {
        return defaultPurchases;
    }

    protected void postItem(final Purchase2 item) {
        handler.sendItem(item);
    }

    protected void postError(final BillingError error) {
        handler.sendError(error);
    }

    protected void postComplete() {
        handler.sendComplete();
    }

    @Override
    public void showErrorDialog(final FragmentManager fragment, final Context context,
                                final BillingError error) {
        if (context != null && error != null) {
            error.show(context);
        }
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public String getErrorMessage(final BillingError error, final Context context) {
        // The error itself is not inspected: every error maps to the same generic string, and a
        // null context gives null.
        return context != null ? context.getString(StringIds.GENERIC_ERROR) : null;
    }
}
