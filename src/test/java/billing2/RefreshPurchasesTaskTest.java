/*
 * Checks how PurchaseManager.consumePurchase reports a refresh. It answers the callback twice:
 * first at once with the free defaults and an UnsupportedBillingException, then with the fetched
 * items and the error it settled on. FixedManager replaces the store queries and the back end's
 * own check with fields the test changes between runs, so one manager can be walked through each
 * error in turn. refresh runs the main looper until both answers have arrived and returns them in
 * arrival order.
 */
package billing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.billing.BillingConnector;
import app.billing.ProductType;
import app.billing.Purchase2;
import app.billing.PurchaseState;
import app.billing.SkuDetails2;

import consent.BillingError;
import consent.ConsentRequiredException;
import consent.MessageBillingError;
import consent.StoreError;
import consent.UnsupportedBillingException;

import billing3.ResponseCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The order in which a refresh picks its error: the store's error, then missing terms (consent),
 * then the back end's own check; the free defaults always come first.
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshPurchasesTaskTest {

    /**
     * Terms for an NTFS item. Items built without SkuDetails2 instead lead the refresh to
     * ConsentRequiredException.
     */
    private static final SkuDetails2 TERMS = new SkuDetails2("ntfs", 4.99, "€4.99");

    /** A back end whose store answer and own check are set by the test. */
    private static class FixedManager extends PurchaseManager {
        BillingError fetchError;
        /**
         * Starts as BillingConnector.EMPTY_PURCHASES, so a refresh with no list set fetches
         * nothing.
         */
        List<Purchase2> fetched = BillingConnector.EMPTY_PURCHASES;
        BillingError ownError;

        @Override
        public BillingError findError(List<Purchase2> purchases) {
            // Returns the set error whatever the list holds; null means the check passes.
            return ownError;
        }

        @Override
        protected List<Purchase2> queryPurchases2(ContextWrapper context) {
            return fetched;
        }

        /**
         * Throws the set store error instead of returning a list.
         */
        @Override
        public List<Purchase2> queryPurchases(ContextWrapper context) throws BillingError {
            if (fetchError != null) {
                throw fetchError;
            }
            return fetched;
        }

        @Override
        public List<Purchase2> queryPurchasesWithDelay(ContextWrapper context) throws BillingError {
            // No delay is added, so the delayed query answers as fast as the direct one.
            return queryPurchases(context);
        }

        @Override public List<ProductType> getProductTypes() { return Collections.emptyList(); }
        @Override public boolean onActivityResult(android.app.Activity a, int r, int c, android.content.Intent d) { return false; }
        @Override public void purchase(android.app.Activity activity, Purchase2 purchase) { }
    }

    private static List<Object[]> refresh(FixedManager manager) throws InterruptedException {
        final List<Object[]> answers = new ArrayList<>();
        // Each answer is kept as an error and list pair.
        BillingConnector.QueryCallback callback = (error, purchases) -> answers.add(new Object[]{error, purchases});
        manager.consumePurchase(new ContextWrapper(RuntimeEnvironment.getApplication()), callback);
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper until the second answer arrives or 10 seconds pass.
        while (answers.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(2, answers.size());
        // the defaults go out at once, marked as not yet answered
        assertTrue(answers.get(0)[0] instanceof UnsupportedBillingException);
        return answers;
    }

    @Test
    public void storeErrorComesFirstThenConsentThenOwnCheck() throws Exception {
        FixedManager manager = new FixedManager();
        // All three error sources are set, so the store error must be the one reported.
        manager.fetchError = new StoreError(ResponseCode.SERVICE_UNAVAILABLE);
        manager.ownError = new MessageBillingError(null, 0);
        manager.fetched = Arrays.<Purchase2>asList(new PurchaseItem(ProductType.NTFS, null, PurchaseState.NOT_PURCHASED));
        assertSame(manager.fetchError, refresh(manager).get(1)[0]);

        // With the store answering, the item's missing SKU details produce
        // ConsentRequiredException ahead of the own check, which is still set.
        manager.fetchError = null;
        assertTrue(refresh(manager).get(1)[0] instanceof ConsentRequiredException);

        // Giving the item terms clears the consent case, leaving the own check's error.
        manager.fetched = Arrays.<Purchase2>asList(new PurchaseItem(ProductType.NTFS, TERMS, PurchaseState.NOT_PURCHASED));
        assertSame(manager.ownError, refresh(manager).get(1)[0]);

        manager.ownError = null;
        // With no error from any source, the second answer carries a null error.
        assertNull(refresh(manager).get(1)[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void freeDefaultsComeFirstEvenOnError() throws Exception {
        FixedManager manager = new FixedManager();
        manager.fetchError = new StoreError(ResponseCode.ERROR);
        // Even when the store fails, the second answer holds the free EXTFS item alone.
        List<Purchase2> items = (List<Purchase2>) refresh(manager).get(1)[1];
        assertEquals(1, items.size());
        assertEquals(ProductType.EXTFS, items.get(0).getType());
        assertEquals(PurchaseState.FREE, items.get(0).getPurchaseState());

        manager.fetchError = null;
        manager.fetched = Arrays.<Purchase2>asList(new PurchaseItem(ProductType.NTFS, TERMS, PurchaseState.PURCHASED));
        items = (List<Purchase2>) refresh(manager).get(1)[1];
        // The free default stays first, ahead of the fetched NTFS purchase.
        assertEquals(Arrays.asList(ProductType.EXTFS, ProductType.NTFS),
                Arrays.asList(items.get(0).getType(), items.get(1).getType()));
    }
}
