/*
 * Opens the Purchases screen from the drawer, with StandInStore reset to a user who owns nothing,
 * and checks what the product list shows. rows binds every adapter position into a fresh view
 * holder so rows off screen can be inspected. priceButton finds a product by its "Buy for" label,
 * and statuses collects the status text of the rows that have one. The store answers later, so
 * each test first uses await until a priced row exists.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.StandInStore;
import com.torvibex.tcplugins_ntfs_rp.R;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.RootScreens;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Purchases screen over the store stand-in (a user who has paid nothing), reached from the
 * drawer as the person does.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFragmentTest {
    /**
     * Set by openPurchases and used afterwards to read string resources and toasts.
     */
    private RootActivity activity;

    /**
     * Reset before and after each test, so store state set by one test never carries into the
     * next.
     */
    @Before
    public void setUp() {
        StandInStore.reset();
    }

    @After
    public void tearDown() {
        StandInStore.reset();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Idles the main looper and sleeps 5 ms per round. After 10 s without the condition it
        // throws AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not get there");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private View openPurchases() {
        activity = RootScreens.start().get();
        return RootScreens.open(activity, R.id.nav_purchases).getView();
    }

    /** Every row of the list as the adapter binds it. */
    private static List<View> rows(View screen) {
        RecyclerView list = screen.findViewById(ViewIds.purchase_items_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creating and binding holders through the adapter makes each row look as the list
            // would bind it, on screen or not.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    private static String text(View row, int id) {
        View view = row.findViewById(id);
        // A row without that view gives null instead of throwing, so priceButton can pass over
        // rows that have no price.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static Button priceButton(List<View> rows, String price) {
        for (View row : rows) {
            // Matches "Buy for " plus the store's formatted price exactly, so a change to that
            // label breaks every lookup.
            if (("Buy for " + price).equals(text(row, ViewIds.button_price))) {
                return row.findViewById(ViewIds.button_price);
            }
        }
        return null;
    }

    private static List<String> statuses(List<View> rows) {
        List<String> result = new ArrayList<>();
        for (View row : rows) {
            if (row.findViewById(ViewIds.text_status) != null) {
                result.add(text(row, ViewIds.text_status));
            }
        }
        return result;
    }

    @Test
    public void listsProductsWithStorePricesAndStatus() throws Exception {
        View screen = openPurchases();
        // The 4.99 product serves as the sign that store prices have arrived.
        await(() -> priceButton(rows(screen), "€4.99") != null);
        List<View> rows = rows(screen);

        assertNotNull(priceButton(rows, "€9.99"));   // full pack
        assertNotNull(priceButton(rows, "€3.99"));   // exFAT, HFS+/APFS
        assertNotNull(priceButton(rows, "€1.99"));   // FAT32
        // Only one row carries a status, and it reads Free, since nothing has been paid.
        assertEquals(java.util.Collections.singletonList("Free"), statuses(rows));
        assertEquals(View.GONE, screen.findViewById(ViewIds.billing_exception_view).getVisibility());
    }

    @Test
    public void buyingIsRefusedByTheStoreAndNothingIsOwned() throws Exception {
        View screen = openPurchases();
        await(() -> priceButton(rows(screen), "€4.99") != null);

        priceButton(rows(screen), "€4.99").performClick();
        // the store's purchase screen is up over the progress dialog; the person leaves it unpaid
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(StandInStore.leavePurchaseScreen());
        String cancelled = activity.getString(R.string.billing_user_canceled);
        await(() -> cancelled.equals(ShadowToast.getTextOfLatestToast()));
        // The cancel toast arrives with the progress dialog already dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        RootScreens.settle();
        // After being left unpaid, the product is still for sale and still has no status.
        assertEquals(java.util.Collections.singletonList("Free"), statuses(rows(screen)));
        assertNotNull(priceButton(rows(screen), "€4.99"));
    }

    @Test
    public void restoreFindsOnlyTheFreeProduct() throws Exception {
        View screen = openPurchases();
        await(() -> priceButton(rows(screen), "€4.99") != null);
        List<View> rows = rows(screen);

        // The action button on the last row starts the restore, and the list is awaited again
        // because it reloads.
        rows.get(rows.size() - 1).findViewById(ViewIds.button_action).performClick();
        RootScreens.settle();
        await(() -> priceButton(rows(screen), "€4.99") != null);

        assertEquals(java.util.Collections.singletonList("Free"), statuses(rows(screen)));
    }

    @Test
    public void errorShowsItsMessageAndRetryWorks() throws Exception {
        // The service is made unavailable before the screen opens, so the first load fails.
        StandInStore.setServiceUnavailable(true);
        View screen = openPurchases();
        TextView error = screen.findViewById(ViewIds.billing_exception_view);
        Button retry = screen.findViewById(ViewIds.retry_button);
        await(() -> error.getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.billing_service_unavailable), error.getText().toString());
        assertEquals(View.VISIBLE, retry.getVisibility());
        // The failed load lists no priced products.
        assertFalse(priceButton(rows(screen), "€4.99") != null);

        StandInStore.setServiceUnavailable(false);
        retry.performClick();
        // The click raises a toast with the earlier error message, after which the load succeeds:
        // the error view hides and prices appear.
        assertEquals(activity.getString(R.string.billing_service_unavailable), ShadowToast.getTextOfLatestToast());
        await(() -> error.getVisibility() == View.GONE);
        await(() -> priceButton(rows(screen), "€4.99") != null);
        assertTrue(statuses(rows(screen)).contains("Free"));
    }
}
