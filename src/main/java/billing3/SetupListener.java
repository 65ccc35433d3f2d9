/*
 * Finishes the connection that runWithConnection starts on a client that was not ready, then runs
 * the waiting request on that client. A failed setup yields the mapped SERVICE_UNAVAILABLE result
 * and opens the latch, so the blocked caller returns.
 */
package billing3;

import com.android.billingclient.api.BillingClientStateListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

class SetupListener implements BillingClientStateListener {
    final BillingRequest request;
    final BillingClient billingClient;
    final CountDownLatch latch;
    final AtomicReference result;
    final BillingRequest.ResultMapper resultMapper;

    SetupListener(BillingHelper billingHelper, BillingRequest request, BillingClient billingClient, CountDownLatch latch, AtomicReference result, BillingRequest.ResultMapper resultMapper) {
        this.request = request;
        this.billingClient = billingClient;
        this.latch = latch;
        this.result = result;
        this.resultMapper = resultMapper;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            try {
                // The request now holds the latch and opens it from its own callback; the latch is
                // opened directly here only if execute throws.
                request.execute(billingClient, latch, result, resultMapper);
            } catch (final Exception ex) {
                latch.countDown();
            }
        } else {
            result.set(resultMapper.map(ResponseCode.SERVICE_UNAVAILABLE));
            latch.countDown();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }
}
