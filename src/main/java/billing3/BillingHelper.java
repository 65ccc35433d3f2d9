package billing3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import billingapi.AcknowledgeListener;
import billingapi.AcknowledgeParams;
import billingapi.PurchaseUpdateListener;
import billingapi.QueryParams;

import app.util.AppUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for accessing Google Play In App Billing API.
 */
public class BillingHelper {
    /**
     * Purchase flows waiting for a result, as sku and the PendingIntent that returns it to the
     * launching activity, in launch order.
     */
    private final static List<common.Pair2<String, PendingIntent>> pendingIntents = new LinkedList<>();
    /**
     * Purchases waiting to be acknowledged, keyed by their single sku; insertion order means the
     * oldest is taken first.
     */
    private final static Map<String, Purchase> pendingPurchases = new LinkedHashMap<>();
    /**
     * Passed as the OK response when a chain is started directly rather than by the client.
     */
    private final static BillingResult okResult = BillingResult.c()
            .setResponseCode(BillingClient.BillingResponseCode.OK)
            .setDebugMessage("")
            .a();

    private final static PurchaseUpdateListener purchaseUpdateListener = new PurchaseUpdateReceiver();

    // Acknowledges pending purchases one by one; each response moves on to the next one.
    private final static AcknowledgeListener acknowledgeListener = new AcknowledgeListener() {
        @Override
        public void onAcknowledgeResponse(BillingResult billingResult) {
            // Each call takes one entry and acknowledges it, with this listener as the callback.
            // The next response then takes the next entry, until the map is empty.
            if (!getPendingPurchases().isEmpty()) {
                final String key = getPendingPurchases().keySet().iterator().next();
                final Purchase purchase = getPendingPurchases().remove(key);

                final AcknowledgeParams params = AcknowledgeParams.newBuilder()
                        .setPurchaseToken(purchase.d())
                        .build();

                final BillingClient billingClient = getBillingClient(getAppContext());
                if (billingClient.c()) {
                    billingClient.acknowledgePurchase(params, this);
                }
            }
        }
    };
    private final Handler mainHandler;
    private static Context appContext;
    private static BillingClient billingClient;

    /**
     * Only the first helper sets appContext, and it keeps the application context rather than the
     * activity. Every later instance shares it.
     */
    public BillingHelper(ContextWrapper context) {
        synchronized (BillingHelper.class) {
            if (appContext == null) {
                appContext = context.getApplicationContext();
            }
        }
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private static void onSkuForFlow(final BillingClient billingClient, final Activity activity,
                                     final AtomicReference<ResponseCode> result,
                                     final String sku, final BillingRequest.ResultMapper<ResponseCode> errorMapper,
                                     final CountDownLatch latch, final BillingResult billingResult,
                                     List<SkuDetails> skuDetails) {
        // Success leaves null in result, and only then is the flow recorded for onActivityResult.
        // Only the first returned SkuDetails is launched; a null or empty list maps to
        // ITEM_UNAVAILABLE.
        try {
            if (billingResult.b() == BillingResponseCode.OK) {
                if (skuDetails != null && !skuDetails.isEmpty()) {
                    BillingResult code = billingClient.launchBillingFlow(activity, BillingFlowParams.a().setSkuDetails(skuDetails.get(0)).a());
                    result.set(code.b() == BillingResponseCode.OK ? null : ResponseCode.fromCode(code.b()));
                    if (code.b() == BillingResponseCode.OK) {
                        recordPendingIntent(activity, sku);
                    }
                } else {
                    result.set(errorMapper.map(ResponseCode.ITEM_UNAVAILABLE));
                }
            } else {
                result.set(errorMapper.map(ResponseCode.fromCode(billingResult.b())));
            }
        } catch (Exception e) {
        } finally {
            latch.countDown();
        }

    }

    private static void querySkuForFlow(final String sku, final Activity activity,
                                        final BillingClient billingClient, final CountDownLatch latch,
                                        final AtomicReference<ResponseCode> result,
                                        final BillingRequest.ResultMapper<ResponseCode> errorMapper) throws Exception {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.c()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(Collections.singletonList(sku))
                .a(), new PurchaseFlowCallback(billingClient, activity, result, sku, errorMapper, latch));
    }

    private static ResponseCode passCode(ResponseCode code) {
        return code;
    }

    private static void onSkuDetailsResult(final AtomicReference<SkuDetailsResult> result,
                                           final BillingRequest.ResultMapper<SkuDetailsResult> errorMapper,
                                           final CountDownLatch latch, final BillingResult billingResult,
                                           final List<SkuDetails> skuDetails) {
        // A null details list on OK gives an empty list, not null. A JSON failure leaves result at
        // its default.
        try {
            if (billingResult.b() == BillingResponseCode.OK) {
                final ArrayList<SkuItem> skuArrayList;
                if (skuDetails != null) {
                    skuArrayList = new ArrayList<>(skuDetails.size());
                    for (final SkuDetails details : skuDetails) {
                        skuArrayList.add(SkuItem.fromJson(new JSONObject(details.a())));
                    }
                } else {
                    skuArrayList = new ArrayList<>(0);
                }

                result.set(new SkuDetailsResult(null, skuArrayList));
            } else {
                result.set(errorMapper.map(ResponseCode.fromCode(billingResult.b())));
            }
        } catch (final Exception e) {
        }
        finally {
            latch.countDown();
        }
    }

    private static void fetchSkuDetails(final ArrayList<String> skus, final BillingClient billingClient,
                                        final CountDownLatch latch,
                                        final AtomicReference<SkuDetailsResult> result,
                                        final BillingRequest.ResultMapper<SkuDetailsResult> errorMapper) throws Exception {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.c()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(skus)
                .a(), new SkuDetailsCallback(result, errorMapper, latch));
    }

    private static SkuDetailsResult skuErrorResult(ResponseCode code) {
        return new SkuDetailsResult(code, null);
    }

    private static void onPurchasesResult(final AtomicReference<PurchasesResult> result,
                                          final BillingRequest.ResultMapper<PurchasesResult> errorMapper,
                                          final CountDownLatch latch, final BillingResult billingResult,
                                          final List<Purchase> purchaseList) {
        try {
            if (billingResult.b() == BillingResponseCode.OK) {
                // Assumes a non-null list on OK; a null list throws, is caught, and leaves the
                // default result.
                final ArrayList<PurchaseItem> purchaseArrayList = new ArrayList<>(purchaseList.size());
                for (final Purchase purchase : purchaseList) {
                    purchaseArrayList.add(PurchaseItem.fromJson(new JSONObject(purchase.a())));
                    // A query also queues each listed purchase for acknowledgement, not just the
                    // purchase flow.
                    handlePurchase(purchase);
                }
                result.set(new PurchasesResult(null, purchaseArrayList));
            } else {
                result.set(errorMapper.map(ResponseCode.fromCode(billingResult.b())));
            }
        } catch (final Exception e) {
        } finally {
            latch.countDown();
        }
    }

    private static void fetchPurchases(final BillingClient billingClient, final CountDownLatch latch,
                                       final AtomicReference<PurchasesResult> result,
                                       final BillingRequest.ResultMapper<PurchasesResult> errorMapper) throws Exception {
        billingClient.queryPurchasesAsync(QueryParams.newBuilder()
                        .setProductType(BillingClient.SkuType.INAPP)
                        .build(),
                new HistoryCallback(result, errorMapper, latch));
    }

    private static PurchasesResult buildPurchasesError(ResponseCode code) {
        return new PurchasesResult(code, null);
    }

    private void runWithConnection(final BillingRequest request, CountDownLatch latch, AtomicReference result, BillingRequest.ResultMapper errorMapper) {
        try {
            // When c() is true the request runs at once. Otherwise it runs from the setup callback
            // after startConnection. Any exception here releases the latch.
            final BillingClient billingClient = buildBillingClient(appContext);
            if (billingClient.c()) {
                request.execute(billingClient, latch, result, errorMapper);
            } else {
                billingClient.startConnection(new SetupListener(this, request, billingClient, latch, result, errorMapper));
            }
        } catch (Exception ex) {
            latch.countDown();
        }
    }

    private static void dispatchPurchaseResults(final BillingResult billingResult, List<Purchase> purchases) {
        final int code = billingResult.b();
        if (code == BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            final Stack<common.Pair2<Purchase, PendingIntent>> usedPending = new Stack<>();
            // Walks backwards so that remove(index) never shifts entries not yet visited. Each
            // pending flow takes the first purchase with exactly one sku equal to its own.
            for (int index = pendingIntents.size() - 1; index >= 0; --index) {
                for (final Purchase purchase : purchases) {
                    if (purchase.b().size() != 1) {
                        continue;
                    }

                    if (TextUtils.equals(pendingIntents.get(index).a, purchase.b().get(0))) {
                        final PendingIntent intent = pendingIntents.remove(index).b;
                        usedPending.push(new common.Pair2<>(purchase, intent));
                        break;
                    }
                }
            }

            // The stack reverses the backward walk. With pending [A, B], B is pushed first, so A,
            // the earlier launch, is delivered first.
            while (!usedPending.isEmpty()) {
                try {
                    final common.Pair2<Purchase, PendingIntent> pair = usedPending.pop();

                    handlePurchase(pair.a);

                    final Intent data = new Intent();
                    data.putExtra("RESPONSE_CODE", code);
                    data.putExtra("INAPP_PURCHASE_DATA", pair.a.a());
                    data.putExtra("INAPP_DATA_SIGNATURE", pair.a.e());

                    // -1 is Activity.RESULT_OK, which onActivityResult requires along with
                    // RESPONSE_CODE 0.
                    pair.b.send(appContext, -1, data);
                } catch (Exception ex) {
                }
            }
        } else {
            // Failure or no purchases: every waiting flow gets result code 0 (RESULT_CANCELED) and
            // the response code. The list itself is not changed here.
            for (final common.Pair2<String, PendingIntent> pair : pendingIntents) {
                try {
                    final Intent data = new Intent();
                    data.putExtra("RESPONSE_CODE", code);
                    pair.b.send(appContext, 0, data);
                } catch (PendingIntent.CanceledException ex) {
                }
            }
        }
    }

    /**
     * The request runs on the main thread while this thread waits, so callers must not be on the
     * main thread. The result starts as the mapped UNKNOWN, which is returned when a path only
     * releases the latch.
     */
    private <T> T runBlocking(final BillingRequest<T> request, BillingRequest.ResultMapper<T> resultMapper) {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<T> result = new AtomicReference<>(resultMapper.map(ResponseCode.UNKNOWN));
        mainHandler.post(new BillingRequestRunnable(this, request, latch, result, resultMapper));

        try {
            // On interrupt, whatever result holds at that moment is returned.
            latch.await();
        } catch (final InterruptedException e) {
        }

        return result.get();
    }

    /**
     * Queues only single-sku purchases in PURCHASED state for which f() is false. An entry already
     * queued under that sku is not replaced. When f() is true, the sku is removed from the queue.
     */
    private static void handlePurchase(final Purchase purchase) {
        if (purchase.c() == Purchase.PurchaseState.PURCHASED
                && purchase.b().size() == 1
                && !purchase.f()) {
            if (!pendingPurchases.containsKey(purchase.b().get(0))) {
                pendingPurchases.put(purchase.b().get(0), purchase);
                // Starts the acknowledge chain for the queue.
                acknowledgeListener.onAcknowledgeResponse(okResult);
            }
        } else if (purchase.f() && purchase.b().size() == 1) {
            pendingPurchases.remove(purchase.b().get(0));
        }
    }

    static Map<String, Purchase> getPendingPurchases() {
        return pendingPurchases;
    }

    static Context getAppContext() {
        return appContext;
    }

    static BillingClient getBillingClient(Context context) {
        return buildBillingClient(context);
    }

    private static void recordPendingIntent(Activity activity, String sku) {
        final Intent intent = new Intent();
        intent.putExtra("PRODUCT_ID", sku);
        // 666 must match the request code checked in onActivityResult; the result arrives in the
        // activity that launched the flow.
        final PendingIntent pendingIntent = activity.createPendingResult(666, intent, AppUtils.pendingMutabilityFlag);
        pendingIntents.add(new common.Pair2<>(sku, pendingIntent));
    }

    public PurchasesResult queryPurchasesForSkus(ArrayList<String> skus) {
        return runBlocking(new SkuPurchasesRequest(this, skus), new PurchasesMapper());
    }

    public ResponseCode launchPurchaseFlow(final Activity activity, final String sku) {
        return runBlocking(new PurchaseFlowRequest(sku, activity), new ResponseCodeMapper());
    }

    /**
     * One client is shared by the whole process, built with the first context passed; later
     * contexts are ignored.
     */
    private static BillingClient buildBillingClient(Context context) {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .b()
                    .setListener(purchaseUpdateListener)
                    .a();
        }

        return billingClient;
    }

    public SkuDetailsResult querySkuDetails(ArrayList<String> skus) {
        return runBlocking(new SkuDetailsRequest(skus), new SkuDetailsMapper());
    }

    public PurchasesResult queryAllPurchases() {
        return runBlocking(new PurchaseHistoryRequest(), new HistoryMapper());
    }

    private void processPurchases(ArrayList skus, BillingClient billingClient, CountDownLatch latch, AtomicReference result, BillingRequest.ResultMapper resultMapper, BillingResult billingResult, List purchases) {
        try {
            if (billingResult.b() == BillingResponseCode.OK) {
                Queue<Purchase> consumable = new LinkedList<>();
                // Keeps purchases whose skus all appear in the requested list. With skus [x, y], a
                // purchase of [x] is kept and one of [x, z] is not.
                for (Purchase purchase : (List<Purchase>) purchases) {
                    if (skus.containsAll(purchase.b())) {
                        consumable.offer(purchase);
                    }
                }

                if (!consumable.isEmpty()) {
                    // Items are built before consuming, because the queue is drained as each one
                    // is consumed.
                    final ArrayList<PurchaseItem> purchaseItems =
                            new ArrayList<>(consumable.size());
                    for (Purchase purchase : consumable) {
                        purchaseItems.add(PurchaseItem.fromJson(new JSONObject(purchase.a())));
                    }
                    // Starting with an OK response makes the listener poll and consume the first
                    // purchase.
                    new ConsumeAllListener(this, consumable, billingClient, latch, (AtomicReference<PurchasesResult>) result, purchaseItems, resultMapper).onConsumeResponse(okResult, "");
                } else {
                    // No matching purchases still succeeds, with an empty list rather than null.
                    result.set(new PurchasesResult(null, new ArrayList<>(0)));
                    latch.countDown();
                }
            } else {
                result.set(resultMapper.map(ResponseCode.fromCode(billingResult.b())));
                latch.countDown();
            }
        } catch (Exception e) {
            latch.countDown();
        }
    }

    /**
     * Fetches every INAPP purchase; the callback filters them down to the requested skus.
     */
    private void queryHistoryForSkus(ArrayList skus, BillingClient billingClient, CountDownLatch latch, AtomicReference result, BillingRequest.ResultMapper resultMapper) throws Exception {
        billingClient.queryPurchasesAsync(QueryParams.newBuilder()
                        .setProductType(BillingClient.SkuType.INAPP)
                        .build(),
                new SkuHistoryCallback(this, skus, billingClient, latch, (AtomicReference<PurchasesResult>) result, resultMapper));
    }

    private static PurchasesResult buildErrorPurchasesResult(ResponseCode code) {
        return new PurchasesResult(code, null);
    }

    protected PurchaseResult onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Null means the result belongs to another request, so the caller should handle it itself.
        if (requestCode != 666) {
            return null;
        }

        if (data == null) {
            return new PurchaseResult(ResponseCode.UNKNOWN, null, null);
        }

        // A missing RESPONSE_CODE defaults to -1, so it never counts as success (0 is OK).
        if (resultCode == Activity.RESULT_OK && data.getIntExtra("RESPONSE_CODE", -1) == 0) {
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (TextUtils.isEmpty(purchaseData)) {
                return new PurchaseResult(ResponseCode.UNKNOWN, null, null);
            }

            try {
                final JSONObject jsonObject = new JSONObject(purchaseData);
                return new PurchaseResult(null, PurchaseItem.fromJson(jsonObject), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (JSONException ex) {
                // Malformed purchase data is reported as RESULT_ERROR, not as UNKNOWN.
                return new PurchaseResult(ResponseCode.RESULT_ERROR, null, null);
            }
        }

        return new PurchaseResult(ResponseCode.fromCode(data.getIntExtra("RESPONSE_CODE", ResponseCode.UNKNOWN.ordinal())), null, data.getStringExtra("INAPP_DATA_SIGNATURE"));
    }
}
