/*
 * Checks how the store's integer response codes map to ResponseCode and how
 * BillingHelper.onActivityResult turns a purchase screen's result into a PurchaseResult. It also
 * checks which StoreError codes count as recoverable or need a reload. result builds a new
 * BillingHelper on the Robolectric application for each call, so no state carries over between
 * cases.
 */
package billing3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import consent.BillingError;
import consent.StoreError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How the store's response codes become results and billing errors.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseCodeTest {

    private static PurchaseResult result(int requestCode, int resultCode, Intent data) {
        return new BillingHelper(new ContextWrapper(RuntimeEnvironment.getApplication()))
                .onActivityResult(requestCode, resultCode, data);
    }

    @Test
    public void codesMapToTheirConstantsAndUnknownOnesToUnknown() {
        assertEquals(ResponseCode.OK, ResponseCode.fromCode(0));
        assertEquals(ResponseCode.USER_CANCELED, ResponseCode.fromCode(1));
        assertEquals(ResponseCode.ITEM_ALREADY_OWNED, ResponseCode.fromCode(7));
        assertEquals(ResponseCode.SERVICE_DISCONNECTED, ResponseCode.fromCode(-1));
        assertEquals(ResponseCode.NETWORK_ERROR, ResponseCode.fromCode(12));
        // An unrecognised code such as 99 maps to UNKNOWN instead of failing.
        assertEquals(ResponseCode.UNKNOWN, ResponseCode.fromCode(99));
    }

    @Test
    public void purchaseFlowResultsMapToResponseCodes() {
        // For request code 1 no result is made at all; every other case uses request code 666.
        assertNull(result(1, Activity.RESULT_OK, new Intent()));
        // Without data, or without a RESPONSE_CODE extra, the outcome is UNKNOWN whatever the
        // activity result code.
        assertEquals(ResponseCode.UNKNOWN, result(666, Activity.RESULT_OK, null).responseCode);
        assertEquals(ResponseCode.UNKNOWN, result(666, Activity.RESULT_CANCELED, new Intent()).responseCode);
        assertEquals(ResponseCode.USER_CANCELED,
                result(666, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1)).responseCode);
        // RESPONSE_CODE 0 with purchase data that is not valid JSON gives RESULT_ERROR.
        assertEquals(ResponseCode.RESULT_ERROR, result(666, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{not json")).responseCode);

        // Valid purchase data leaves responseCode null and fills purchase from the JSON. Here a
        // purchaseState of 0 reads as purchased.
        PurchaseResult ok = result(666, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"productId\":\"ntfs\",\"purchaseState\":0}"));
        assertNull(ok.responseCode);
        assertEquals("ntfs", ok.purchase.productId);
        assertTrue(ok.purchase.isPurchased());
    }

    @Test
    public void storeErrorsSayWhetherRetryingHelps() {
        BillingError cancelled = new StoreError(ResponseCode.USER_CANCELED);
        BillingError offline = new StoreError(ResponseCode.SERVICE_UNAVAILABLE);
        BillingError unavailable = new StoreError(ResponseCode.BILLING_UNAVAILABLE);

        // A cancel cannot be retried and needs no reload. SERVICE_UNAVAILABLE can be retried and
        // needs a reload. BILLING_UNAVAILABLE cannot be retried.
        assertFalse(cancelled.isRecoverable());
        assertFalse(BillingError.needsReload(cancelled));
        assertTrue(offline.isRecoverable());
        assertTrue(BillingError.needsReload(offline));
        assertFalse(unavailable.isRecoverable());
        // isUsable is false for the offline error and true for null, that is, no error at all.
        assertFalse(BillingError.isUsable(offline));
        assertTrue(BillingError.isUsable(null));
    }
}
