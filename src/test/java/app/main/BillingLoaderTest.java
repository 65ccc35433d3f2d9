/*
 * Drives BillingLoader, the BillingConnector it returns from getBillingManager, and StandInStore
 * under Robolectric, checking what reaches the listener registered in setUp. StandInStore is reset
 * before and after every test; tests change it with setServiceUnavailable, markPaid or withdraw
 * before loading. Results are delivered on the main looper, so tests idle that looper, in
 * awaitResult or by hand, and poll with a ten-second limit. The volume helper builds VolumeInfo
 * objects from a parcel so that VolumeTypeNames.isVolumeOwned and TypeFilter can be checked
 * against loaded purchase lists.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.BillingConnector;
import app.billing.ProductType;
import app.billing.Purchase2;
import app.billing.PurchaseState;
import app.util.VolumeTypeNames;

import billing2.PurchaseResult;
import billing3.ResponseCode;

import com.android.billingclient.api.StandInStore;
import com.galmefen.storage_sdk.StorageVolume;

import consent.BillingError;
import consent.StoreError;
import consent.UnsupportedBillingException;
import consent.WrappedBillingError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import volume.VolumeInfo;

/**
 * The purchase jobs as the app joins them: BillingLoader, the BillingConnector it creates, the
 * BillingHelper behind it and the store stand-in (a user who has paid nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class BillingLoaderTest {
    private FragmentActivity activity;
    private BillingLoader loader;
    /**
     * Every result the loader delivers, in order; last() reads the newest one, and tests clear the
     * list when they need to wait for a fresh result.
     */
    private final List<PurchaseResult> results = new ArrayList<>();

    @Before
    public void setUp() {
        StandInStore.reset();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        loader = new BillingLoader(activity);
        loader.registerListener(1, (l, data) -> results.add(data));
    }

    @After
    public void tearDown() {
        StandInStore.reset();
    }

    /** Idles the main looper until the store's answer (not the interim one) is delivered. */
    private PurchaseResult awaitResult() throws InterruptedException {
        // Polls every 5 ms for at most 10000 ms; each round first runs the main looper's pending
        // tasks, where deliveries happen, and then looks at the newest entry.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // An entry whose error is an UnsupportedBillingException is skipped but stays in the
            // list, so the loop keeps waiting for a later delivery.
            if (!results.isEmpty() && !(last().getError() instanceof UnsupportedBillingException)) {
                return last();
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no result from the store");
    }

    private PurchaseResult last() {
        return results.get(results.size() - 1);
    }

    private static Purchase2 find(List<Purchase2> items, ProductType type) {
        return VolumeTypeNames.findPurchase(items, type);
    }

    private static VolumeInfo volume(StorageVolume.FsType type) {
        // StorageVolume.CREATOR reads the values back in the order and types written here, so this
        // sequence must match it; setDataPosition(0) rewinds before the read, and recycle releases
        // the parcel once the volume has been built.
        Parcel p = Parcel.obtain();
        p.writeString("USB");
        p.writeLong(1L << 30);
        p.writeLong(0);
        p.writeLong(1L << 30);
        // The only value that differs between calls: the file system type, written as its integer
        // value.
        p.writeInt(StorageVolume.FsType.toValue(type));
        p.writeInt(0);
        p.setDataPosition(0);
        StorageVolume v = StorageVolume.CREATOR.createFromParcel(p);
        p.recycle();
        return new VolumeInfo(v);
    }

    @Test
    public void listsProductsWithStorePricesAndNothingOwned() throws Exception {
        loader.startLoading();
        PurchaseResult result = awaitResult();

        assertNull(result.getError());
        List<Purchase2> items = result.getPurchases();
        // EXTFS comes first and is FREE; every product returned by getPurchases must be present,
        // not purchased, and carry store details.
        assertEquals(ProductType.EXTFS, items.get(0).getType());
        assertEquals(PurchaseState.FREE, items.get(0).getPurchaseState());
        for (ProductType type : loader.getPurchases()) {
            Purchase2 item = find(items, type);
            assertNotNull(type.name(), item);
            assertEquals(PurchaseState.NOT_PURCHASED, item.getPurchaseState());
            assertNotNull(item.getSkuDetails());
        }
        // Both values are read from the SkuDetails the store returned; the price is a double, so
        // it is compared with a tolerance of 1e-9.
        assertEquals("€4.99", find(items, ProductType.NTFS).getSkuDetails().priceText);
        assertEquals(9.99, find(items, ProductType.FULLPACK).getSkuDetails().price, 1e-9);
    }

    @Test
    public void buyingReachesTheStoreAndComesBackCancelled() throws Exception {
        loader.startLoading();
        Purchase2 ntfs = find(awaitResult().getPurchases(), ProductType.NTFS);
        final List<BillingError> failures = new ArrayList<>();
        final List<Purchase2> bought = new ArrayList<>();
        // A one-element array lets the anonymous listener set the flag; onComplete sets it, and
        // the loop below waits for that.
        final boolean[] flowShown = {false};
        BillingConnector.PurchaseListener listener = new BillingConnector.PurchaseListener() {
            @Override public void onPurchased(Purchase2 purchase) { bought.add(purchase); }
            @Override public void onFailure(BillingError error) { failures.add(error); }
            @Override public void onComplete() { flowShown[0] = true; }
        };
        loader.getBillingManager().setPurchaseListener(listener);
        // the activity hands the purchase flow's result to the loader, as RootActivity does
        activity = Robolectric.buildActivity(ResultActivity.class).setup().get();
        ((ResultActivity) activity).loader = loader;

        // purchase receives the ResultActivity, so the flow's result comes back through its
        // onActivityResult into handleActivityResult.
        loader.purchase(activity, ntfs);
        long end = System.currentTimeMillis() + 10000;
        while (!flowShown[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // the store's purchase screen is shown first; the answer comes when the person leaves it
        assertTrue(flowShown[0]);
        assertTrue(failures.isEmpty());
        // Returns true because a purchase screen was open; leaving it produces a cancelled answer,
        // which the next idle hands to onFailure.
        assertTrue(StandInStore.leavePurchaseScreen());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bought.isEmpty());
        assertEquals(ResponseCode.USER_CANCELED, ((StoreError) failures.get(0)).getCode());
        loader.getBillingManager().showErrorDialog(activity.getSupportFragmentManager(), activity, failures.get(0));
        assertEquals(activity.getString(com.torvibex.tcplugins_ntfs_rp.R.string.billing_user_canceled),
                ShadowToast.getTextOfLatestToast());
        loader.getBillingManager().setStateListener(listener);
    }

    @Test
    public void restoreFindsOnlyTheFreeProduct() throws Exception {
        loader.startLoading();
        awaitResult();
        // Drops the startup result, so awaitResult returns the restore's result and not the
        // earlier one.
        results.clear();

        loader.restorePurchases();
        PurchaseResult restored = awaitResult();

        assertNull(restored.getError());
        List<ProductType> owned = new ArrayList<>();
        for (Purchase2 item : restored.getPurchases()) {
            // isAllowed selects products the user may use; with nothing paid, only the FREE EXTFS
            // entry qualifies.
            if (item.getPurchaseState().isAllowed()) {
                owned.add(item.getType());
            }
        }
        assertEquals(java.util.Collections.singletonList(ProductType.EXTFS), owned);
    }

    @Test
    public void errorShowsItsMessageAndRetryReloads() throws Exception {
        // Set before loading, so the first store query fails with SERVICE_UNAVAILABLE; even so,
        // the failed result still carries one purchase entry.
        StandInStore.setServiceUnavailable(true);
        loader.startLoading();
        PurchaseResult failed = awaitResult();

        BillingError error = failed.getError();
        assertEquals(ResponseCode.SERVICE_UNAVAILABLE, ((StoreError) error).getCode());
        assertTrue(loader.getBillingManager().isRecoverable(error));
        assertTrue(BillingError.needsReload(error));
        assertEquals(1, failed.getPurchases().size());

        // RootActivity reloads the loader on this broadcast
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // onContentChanged starts a new load, whose result reaches the same listener; that
                // is why results is cleared before the dialog is shown.
                loader.onContentChanged();
            }
        }, new IntentFilter("ACTION_NEED_TO_UPDATE_PURCHASES"));
        // The store is made available again before the dialog sets off the reload, so that reload
        // succeeds.
        StandInStore.setServiceUnavailable(false);
        results.clear();
        // Besides showing the toast, the dialog must lead to the ACTION_NEED_TO_UPDATE_PURCHASES
        // broadcast; otherwise nothing reloads, and awaitResult below fails after its ten seconds.
        loader.getBillingManager().showErrorDialog(activity.getSupportFragmentManager(), activity,
                new WrappedBillingError(error));

        assertEquals(activity.getString(com.torvibex.tcplugins_ntfs_rp.R.string.billing_service_unavailable),
                ShadowToast.getTextOfLatestToast());
        PurchaseResult reloaded = awaitResult();
        assertNull(reloaded.getError());
        assertNotNull(find(reloaded.getPurchases(), ProductType.NTFS).getSkuDetails());
    }

    @Test
    public void purchaseStateDecidesWhatMayBeMounted() throws Exception {
        loader.startLoading();
        List<Purchase2> unpaid = awaitResult().getPurchases();
        // Ownership follows the state of the product for the volume's file system type: the FREE
        // EXTFS passes, while the unbought NTFS and exFAT do not.
        assertTrue(VolumeTypeNames.isVolumeOwned(unpaid, volume(StorageVolume.FsType.FS_EXTFS)));
        assertFalse(VolumeTypeNames.isVolumeOwned(unpaid, volume(StorageVolume.FsType.FS_NTFS)));
        assertFalse(VolumeTypeNames.isVolumeOwned(unpaid, volume(StorageVolume.FsType.FS_EXFAT)));
        // the cards offer what the store lists; the gate (isVolumeOwned) decides mount or trial dialog
        assertTrue(TypeFilter.of(VolumeTypeNames.volumeTypesOf(unpaid)).matches(volume(StorageVolume.FsType.FS_NTFS)));

        // markPaid takes effect on the next load, which onContentChanged starts; results is
        // cleared so the wait returns that load's answer.
        StandInStore.markPaid("ntfs");
        results.clear();
        loader.onContentChanged();
        List<Purchase2> items = awaitResult().getPurchases();

        assertEquals(PurchaseState.PURCHASED, find(items, ProductType.NTFS).getPurchaseState());
        assertTrue(VolumeTypeNames.isVolumeOwned(items, volume(StorageVolume.FsType.FS_NTFS)));
        // Paying for NTFS leaves a FAT volume unowned, so ownership is decided per product.
        assertFalse(VolumeTypeNames.isVolumeOwned(items, volume(StorageVolume.FsType.FS_FAT)));
    }

    @Test
    public void aPurchaseWithoutStoreOrderUnlocksNothingAndIsReported() throws Exception {
        final List<Intent> reports = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent);
            }
        }, new IntentFilter("ACTION_FOUND_FAKE_PURCHASES"));
        // This purchase also carries an order id; the loader keeps it NOT_PURCHASED and broadcasts
        // ACTION_FOUND_FAKE_PURCHASES with the type name and that id.
        StandInStore.markPaid("ntfs", "1234-5678");
        loader.startLoading();
        List<Purchase2> items = awaitResult().getPurchases();
        // An extra idle, because the local broadcast is delivered on the main looper and has to
        // reach the receiver before the checks run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PurchaseState.NOT_PURCHASED, find(items, ProductType.NTFS).getPurchaseState());
        assertFalse(VolumeTypeNames.isVolumeOwned(items, volume(StorageVolume.FsType.FS_NTFS)));
        assertEquals("NTFS", reports.get(0).getStringExtra("EXTRA_PURCHASE_TYPE"));
        assertEquals("1234-5678", reports.get(0).getStringExtra("EXTRA_ORDER_ID"));
    }

    @Test
    public void consentNeededWhenTheStoreGivesNoDetails() throws Exception {
        // withdraw makes the store return no details for fat32; that product's SkuDetails stays
        // null while the others still load.
        StandInStore.withdraw("fat32");
        loader.startLoading();
        PurchaseResult result = awaitResult();

        assertTrue(result.getError() instanceof consent.ConsentRequiredException);
        // A ConsentRequiredException that still counts as usable: the list is returned, and the
        // other products keep their details.
        assertTrue(BillingError.isUsable(result.getError()));
        assertNull(find(result.getPurchases(), ProductType.FAT32).getSkuDetails());
        assertNotNull(find(result.getPurchases(), ProductType.NTFS).getSkuDetails());
    }

    /** Hands activity results to the loader, as RootActivity.onActivityResult does. */
    public static class ResultActivity extends FragmentActivity {
        BillingLoader loader;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // With no loader, or when handleActivityResult returns false, the result goes to
            // FragmentActivity's normal handling.
            if (loader == null || !loader.handleActivityResult(this, requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
