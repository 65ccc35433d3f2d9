/*
 * Consumes a queue of purchases one at a time, passing itself as the callback to each consumeAsync
 * so that every response starts the next consume. processPurchases starts it by calling
 * onConsumeResponse with an OK result. When the queue runs dry, the prepared purchase items become
 * the result. Any response other than OK or ITEM_ALREADY_OWNED stops the chain with a mapped
 * error.
 */
package billing3;

import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

class ConsumeAllListener implements ConsumeResponseListener {
    final Queue<Purchase> queue;
    final BillingClient billingClient;
    final CountDownLatch latch;
    final AtomicReference<PurchasesResult> result;
    final ArrayList<PurchaseItem> purchaseItems;
    final BillingRequest.ResultMapper<PurchasesResult> resultMapper;

    ConsumeAllListener(BillingHelper billingHelper, Queue<Purchase> queue, BillingClient billingClient, CountDownLatch latch, AtomicReference<PurchasesResult> result, ArrayList<PurchaseItem> purchaseItems, BillingRequest.ResultMapper<PurchasesResult> resultMapper) {
        this.queue = queue;
        this.billingClient = billingClient;
        this.latch = latch;
        this.result = result;
        this.purchaseItems = purchaseItems;
        this.resultMapper = resultMapper;
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String s) {
        // ITEM_ALREADY_OWNED also continues the chain. For example, with two queued purchases: the
        // start call consumes the first, its response consumes the second, and that response finds
        // the queue empty and sets the result.
        if (billingResult.getResponseCode() == BillingResponseCode.OK || billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
            final Purchase purchase = queue.poll();
            if (purchase != null) {
                try {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.consumeAsync(consumeParams, this);
                } catch (Exception ex) {
                    // If a consume cannot be started, the latch opens and the preset result stays.
                    latch.countDown();
                }
            } else {
                result.set(new PurchasesResult(
                        null,
                        purchaseItems
                ));
                latch.countDown();
            }
        } else {
            result.set(resultMapper.map(ResponseCode.fromCode(billingResult.getResponseCode())));
            latch.countDown();
        }
    }
}
