/*
 * Starts RootActivity under Robolectric with a chosen first-installed version and checks which
 * purchase dialog appears once the store has answered. startInstalledAs stores that version and
 * the first-start answers before the activity is built, so the activity starts with them already
 * set. awaitDialog then drives the paused main looper until a fragment with the given tag appears.
 * StandInStore is reset before and after every test, so paid products and open purchase screens
 * from one test never reach the next.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.billing.BillingConnector;
import app.billing.Purchase2;
import app.util.AppUtils;

import billing3.ResponseCode;

import com.android.billingclient.api.StandInStore;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.RootScreens;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

import consent.BillingError;
import consent.StoreError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The purchase dialogs RootActivity shows at start once the store has answered: the full
 * pack offer for early installations, the notice for half-pack owners.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupPurchaseDialogsTest {

    @Before
    public void setUp() {
        StandInStore.reset();
    }

    @After
    public void tearDown() {
        StandInStore.reset();
    }

    /**
     * commit() writes synchronously, so the version is stored before setup() takes the activity
     * through create, start and resume.
     */
    private static RootActivity startInstalledAs(String version) {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.torvibex-software.tcplugin.settings", Context.MODE_PRIVATE)
                .edit().putString("FirstInstalledVersion", version).commit();
        // Done before buildActivity, like the preference writes, so the activity's first start
        // already sees the agreement.
        RootScreens.agree();
        // the news question of the first start has been answered
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("KEY_AGREEMENT_RECEIVE_NEWS_COLLECTED", true).commit();
        return Robolectric.buildActivity(RootActivity.class).setup().get();
    }

    /**
     * Polls for up to 10 seconds. Each round advances the main looper by 20 ms so posted and
     * delayed work runs, then looks the tag up. The short real sleep gives other threads time to
     * deliver their answers. Returns null on timeout.
     */
    private static Fragment awaitDialog(RootActivity activity, String tag) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (dialog != null) {
                return dialog;
            }
            Thread.sleep(5);
        }
        return null;
    }

    @Test
    public void fullPackOfferShowsTheStorePriceAndBuyingReachesTheStore() throws Exception {
        RootActivity activity = startInstalledAs("1.9.0");
        // The cast fails at once if a different fragment has taken the offer's tag.
        FullPackDialog dialog = (FullPackDialog) awaitDialog(activity, FullPackDialog.TAG);
        assertNotNull(dialog);
        Button buy = dialog.getView().findViewById(ViewIds.button_buy);
        // The button text carries the store's price, so the dialog must have received the product
        // details before it was found.
        assertEquals("Buy the full pack for €9.99", buy.getText().toString());

        final List<BillingError> failures = new ArrayList<>();
        BillingConnector.PurchaseListener listener = new BillingConnector.PurchaseListener() {
            @Override public void onPurchased(Purchase2 purchase) { throw new AssertionError("nothing is bought"); }
            @Override public void onFailure(BillingError error) { failures.add(error); }
            @Override public void onComplete() { }
        };
        // Set after the dialog is shown and before the click, so the cancelled purchase is
        // reported to this listener.
        AppUtils.getBillingConnector(activity).setPurchaseListener(listener);
        buy.performClick();
        RootScreens.settle();
        // the person leaves the store's purchase screen unpaid
        StandInStore.leavePurchaseScreen();
        // The failure arrives asynchronously. The loop idles the main looper until it does or 10
        // seconds pass, and failures.get(0) throws if nothing came.
        long end = System.currentTimeMillis() + 10000;
        while (failures.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        assertEquals(ResponseCode.USER_CANCELED, ((StoreError) failures.get(0)).getCode());
        // Leaving the purchase screen unpaid also removes the offer dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(FullPackDialog.TAG));
    }

    @Test
    public void halfPackOwnersGetTheNoticeInstead() throws Exception {
        // Marked paid before the activity starts, so the store's first answer already includes the
        // half pack.
        StandInStore.markPaid("half_pack");
        RootActivity activity = startInstalledAs("1.9.0");

        // instanceof is false for null, so a notice that never appears fails here too.
        assertTrue(awaitDialog(activity, "b4.D") instanceof InfoDialog);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(FullPackDialog.TAG));
    }
}
