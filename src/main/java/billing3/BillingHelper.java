/*
 * Wraps the Play Billing client so that callers on a background thread get product details, owned
 * purchases and purchase-flow launches as blocking calls. Each public query builds a
 * BillingRequest and a ResultMapper and hands them to runBlocking. runBlocking posts the work to
 * the main looper, connects the shared static BillingClient if needed, and waits on a one-count
 * latch. The request's callback fills an AtomicReference and then opens that latch. Purchase flows
 * record a PendingIntent per SKU; dispatchPurchaseResults matches purchase updates to those
 * intents and sends the outcome to the activity, whose onActivityResult turns it into a
 * PurchaseResult. Purchased but unacknowledged single-SKU purchases are queued in a shared map and
 * acknowledged one at a time.
 */
package billing3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;


import app.util.AppUtils;

import functional.Pair2;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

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
     * Flows waiting for a result, each as its SKU and the activity's PendingIntent, kept in launch
     * order. recordPendingIntent adds to this list and dispatchPurchaseResults drains it.
     */
    private final static List<Pair2<String, PendingIntent>> pendingIntents = new LinkedList<>();
    /**
     * Purchases waiting for acknowledgement, keyed by their single SKU. Insertion order decides
     * which one acknowledgeListener takes next, and a second purchase of an already queued SKU is
     * not added.
     */
    private final static Map<String, Purchase> pendingPurchases = new LinkedHashMap<>();
    /**
     * Fixed OK result used to start the acknowledge and consume chains by calling their listeners
     * directly.
     */
    private final static BillingResult okResult = BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.OK)
            .setDebugMessage("")
            .build();

    /**
     * Set on the shared client, so purchase updates from every flow go through
     * dispatchPurchaseResults.
     */
    private final static PurchasesUpdatedListener purchaseUpdateListener = new PurchaseUpdateReceiver();

    // Acknowledges pending purchases one by one; each response moves on to the next one.
    private final static AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            // An empty map ends the chain, and each call takes one purchase. For example, with a
            // and b queued, the first call acknowledges a, a's response acknowledges b, and b's
            // response finds the map empty.
            if (!getPendingPurchases().isEmpty()) {
                // Takes the oldest entry, which need not be the purchase whose handling triggered
                // this call.
                final String key = getPendingPurchases().keySet().iterator().next();
                // The entry leaves the map before its acknowledgement is sent, so it is no longer
                // queued whatever that acknowledgement returns.
                final Purchase purchase = getPendingPurchases().remove(key);

                final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                final BillingClient billingClient = getBillingClient(getAppContext());
                // If the client is not ready, the chain stops here and the remaining entries wait
                // until handlePurchase calls the listener again.
                if (billingClient.isReady()) {
                    billingClient.acknowledgePurchase(params, this);
                }
            }
        }
    };
    /**
     * Used by runBlocking to run billing calls on the main looper.
     */
    private final Handler mainHandler;
    /**
     * Application context of the first helper built. Later helpers reuse it, and
     * buildBillingClient creates the client from it.
     */
    private static Context appContext;
    /**
     * Created once by buildBillingClient and shared by all helpers and requests.
     */
    private static BillingClient billingClient;

    public BillingHelper(ContextWrapper context) {
        // Under the class lock, the first caller's application context is the one kept even when
        // helpers are built on several threads.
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
        // An exception leaves result at its preset value, and the finally block still opens the
        // latch, so runBlocking stops waiting on this path too.
        try {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                // Only the first returned detail is launched, because the query asked for one SKU.
                // A null or empty list maps to ITEM_UNAVAILABLE.
                if (skuDetails != null && !skuDetails.isEmpty()) {
                    BillingResult code = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(0)).build());
                    // For callers of launchPurchaseFlow, null means the flow started. Any other
                    // launch code is converted directly rather than through the mapper.
                    result.set(code.getResponseCode() == BillingResponseCode.OK ? null : ResponseCode.fromCode(code.getResponseCode()));
                    if (code.getResponseCode() == BillingResponseCode.OK) {
                        // Recorded only after a successful launch, so dispatchPurchaseResults has
                        // an intent to answer for this SKU.
                        recordPendingIntent(activity, sku);
                    }
                } else {
                    result.set(errorMapper.map(ResponseCode.ITEM_UNAVAILABLE));
                }
            } else {
                result.set(errorMapper.map(ResponseCode.fromCode(billingResult.getResponseCode())));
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
        // Looks up the single SKU as an in-app product; PurchaseFlowCallback then launches the
        // flow once the details arrive.
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(Collections.singletonList(sku))
                .build(), new PurchaseFlowCallback(billingClient, activity, result, sku, errorMapper, latch));
    }

    /**
     * Identity mapping: for purchase flows the error code is itself the result.
     */
    private static ResponseCode passCode(ResponseCode code) {
        return code;
    }

    private static void onSkuDetailsResult(final AtomicReference<SkuDetailsResult> result,
                                           final BillingRequest.ResultMapper<SkuDetailsResult> errorMapper,
                                           final CountDownLatch latch, final BillingResult billingResult,
                                           final List<SkuDetails> skuDetails) {
        try {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                final ArrayList<SkuItem> skuArrayList;
                // A null list becomes an empty success result rather than an error.
                if (skuDetails != null) {
                    skuArrayList = new ArrayList<>(skuDetails.size());
                    for (final SkuDetails details : skuDetails) {
                        // Each entry is rebuilt from its raw JSON. A parse failure leaves the
                        // preset result in place and still opens the latch.
                        skuArrayList.add(SkuItem.fromJson(new JSONObject(details.getOriginalJson())));
                    }
                } else {
                    skuArrayList = new ArrayList<>(0);
                }

                // A null response code marks success.
                result.set(new SkuDetailsResult(null, skuArrayList));
            } else {
                result.set(errorMapper.map(ResponseCode.fromCode(billingResult.getResponseCode())));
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
        // Sends every requested SKU in one in-app query; SkuDetailsCallback turns the reply into a
        // SkuDetailsResult.
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(skus)
                .build(), new SkuDetailsCallback(result, errorMapper, latch));
    }

    /**
     * Error form of SkuDetailsResult: the code is set and the list is null.
     */
    private static SkuDetailsResult skuErrorResult(ResponseCode code) {
        return new SkuDetailsResult(code, null);
    }

    private static void onPurchasesResult(final AtomicReference<PurchasesResult> result,
                                          final BillingRequest.ResultMapper<PurchasesResult> errorMapper,
                                          final CountDownLatch latch, final BillingResult billingResult,
                                          final List<Purchase> purchaseList) {
        try {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                final ArrayList<PurchaseItem> purchaseArrayList = new ArrayList<>(purchaseList.size());
                for (final Purchase purchase : purchaseList) {
                    purchaseArrayList.add(PurchaseItem.fromJson(new JSONObject(purchase.getOriginalJson())));
                    // Every returned purchase also passes through handlePurchase, so listing all
                    // purchases starts acknowledgement of any that are purchased but
                    // unacknowledged.
                    handlePurchase(purchase);
                }
                result.set(new PurchasesResult(null, purchaseArrayList));
            } else {
                result.set(errorMapper.map(ResponseCode.fromCode(billingResult.getResponseCode())));
            }
        } catch (final Exception e) {
        } finally {
            latch.countDown();
        }
    }

    private static void fetchPurchases(final BillingClient billingClient, final CountDownLatch latch,
                                       final AtomicReference<PurchasesResult> result,
                                       final BillingRequest.ResultMapper<PurchasesResult> errorMapper) throws Exception {
        // Queries the owned in-app purchases; HistoryCallback converts them into a
        // PurchasesResult.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.SkuType.INAPP)
                        .build(),
                new HistoryCallback(result, errorMapper, latch));
    }

    private static PurchasesResult buildPurchasesError(ResponseCode code) {
        return new PurchasesResult(code, null);
    }

    /**
     * Runs on the main looper. On a ready client the request executes at once; otherwise the
     * client connects first and SetupListener executes the request. If building or connecting
     * throws, the latch opens so runBlocking returns its preset result.
     */
    private void runWithConnection(final BillingRequest request, CountDownLatch latch, AtomicReference result, BillingRequest.ResultMapper errorMapper) {
        try {
            final BillingClient billingClient = buildBillingClient(appContext);
            if (billingClient.isReady()) {
                request.execute(billingClient, latch, result, errorMapper);
            } else {
                billingClient.startConnection(new SetupListener(this, request, billingClient, latch, result, errorMapper));
            }
        } catch (Exception ex) {
            latch.countDown();
        }
    }

    private static void dispatchPurchaseResults(final BillingResult billingResult, List<Purchase> purchases) {
        final int code = billingResult.getResponseCode();
        // The success path needs an OK code and at least one purchase; any other outcome takes the
        // cancel branch below.
        if (code == BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            final Stack<Pair2<Purchase, PendingIntent>> usedPending = new Stack<>();
            // Walks the intents backwards so that removing at index leaves the lower indices,
            // which are still to be visited, in place.
            for (int index = pendingIntents.size() - 1; index >= 0; --index) {
                for (final Purchase purchase : purchases) {
                    // A purchase covering more than one SKU is never matched to a flow.
                    if (purchase.getSkus().size() != 1) {
                        continue;
                    }

                    // Each intent takes the first purchase with its SKU, so one purchase can
                    // answer several intents for the same SKU. On this path, intents with no
                    // matching purchase stay pending.
                    if (TextUtils.equals(pendingIntents.get(index).getFirst(), purchase.getSkus().get(0))) {
                        final PendingIntent intent = pendingIntents.remove(index).getSecond();
                        // Pushed from the last intent to the first, so popping delivers them in
                        // launch order. For example, with intents for a then b, b is pushed first
                        // and a is sent first.
                        usedPending.push(new Pair2<>(purchase, intent));
                        break;
                    }
                }
            }

            while (!usedPending.isEmpty()) {
                try {
                    final Pair2<Purchase, PendingIntent> pair = usedPending.pop();

                    // Queues acknowledgement before the activity hears of the purchase.
                    handlePurchase(pair.getFirst());

                    final Intent data = new Intent();
                    // onActivityResult reads these three extras back.
                    data.putExtra("RESPONSE_CODE", code);
                    data.putExtra("INAPP_PURCHASE_DATA", pair.getFirst().getOriginalJson());
                    data.putExtra("INAPP_DATA_SIGNATURE", pair.getFirst().getSignature());

                    // -1 is Activity.RESULT_OK; together with response code 0, onActivityResult
                    // needs it to treat the result as a purchase.
                    pair.getSecond().send(appContext, -1, data);
                } catch (Exception ex) {
                }
            }
        } else {
            // Failure or no purchases: every waiting flow gets result code 0 (RESULT_CANCELED) and
            // the response code, and is then done with.
            for (final Pair2<String, PendingIntent> pair : pendingIntents) {
                try {
                    final Intent data = new Intent();
                    data.putExtra("RESPONSE_CODE", code);
                    pair.getSecond().send(appContext, 0, data);
                } catch (PendingIntent.CanceledException ex) {
                }
            }
            // The list is cleared only here; on the success path, unmatched intents remain for
            // later updates.
            pendingIntents.clear();
        }
    }

    /**
     * Blocks the calling thread until the request's callback opens the latch. It must not be
     * called on the main thread, because the posted runnable has to run there.
     */
    private <T> T runBlocking(final BillingRequest<T> request, BillingRequest.ResultMapper<T> resultMapper) {
        final CountDownLatch latch = new CountDownLatch(1);
        // Preset to the mapped UNKNOWN error, which the caller gets on any path that opens the
        // latch without setting a result.
        final AtomicReference<T> result = new AtomicReference<>(resultMapper.map(ResponseCode.UNKNOWN));
        mainHandler.post(new BillingRequestRunnable(this, request, latch, result, resultMapper));

        try {
            // An interrupt ends the wait early and returns whatever result is present.
            latch.await();
        } catch (final InterruptedException e) {
        }

        return result.get();
    }

    /**
     * Only single-SKU purchases are tracked; the others pass through untouched.
     */
    private static void handlePurchase(final Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && purchase.getSkus().size() == 1
                && !purchase.isAcknowledged()) {
            // A SKU that is already queued is skipped, so repeated updates do not queue it twice.
            if (!pendingPurchases.containsKey(purchase.getSkus().get(0))) {
                pendingPurchases.put(purchase.getSkus().get(0), purchase);
                // Starts the acknowledge chain with a fixed OK result. The chain takes the oldest
                // queued purchase, which is this one unless earlier entries were left behind when
                // the client was not ready.
                acknowledgeListener.onAcknowledgePurchaseResponse(okResult);
            }
        } else if (purchase.isAcknowledged() && purchase.getSkus().size() == 1) {
            pendingPurchases.remove(purchase.getSkus().get(0));
        }
    }

    static Map<String, Purchase> getPendingPurchases() {
        return pendingPurchases;
    }

    static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns the same shared client; the context matters only on the first call.
     */
    static BillingClient getBillingClient(Context context) {
        return buildBillingClient(context);
    }

    /**
     * createPendingResult routes the later send back to this activity's onActivityResult with
     * request code 666, which onActivityResult checks for.
     */
    private static void recordPendingIntent(Activity activity, String sku) {
        final Intent intent = new Intent();
        intent.putExtra("PRODUCT_ID", sku);
        final PendingIntent pendingIntent = activity.createPendingResult(666, intent, AppUtils.pendingMutabilityFlag);
        pendingIntents.add(new Pair2<>(sku, pendingIntent));
    }

    /**
     * Blocks until the owned purchases of these SKUs have been consumed, then returns them, or
     * returns a mapped error.
     */
    public PurchasesResult queryPurchasesForSkus(ArrayList<String> skus) {
        return runBlocking(new SkuPurchasesRequest(this, skus), new PurchasesMapper());
    }

    /**
     * Blocks only until the flow has been launched or has failed. The purchase outcome arrives
     * later through onActivityResult.
     */
    public ResponseCode launchPurchaseFlow(final Activity activity, final String sku) {
        return runBlocking(new PurchaseFlowRequest(sku, activity), new ResponseCodeMapper());
    }

    /**
     * Created on the first call with that call's context, with pending purchases enabled and
     * purchaseUpdateListener attached. Later calls return it unchanged.
     */
    private static BillingClient buildBillingClient(Context context) {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(purchaseUpdateListener)
                    .build();
        }

        return billingClient;
    }

    /**
     * Returns in-app details for the given SKUs, or a result holding only an error code.
     */
    public SkuDetailsResult querySkuDetails(ArrayList<String> skus) {
        return runBlocking(new SkuDetailsRequest(skus), new SkuDetailsMapper());
    }

    /**
     * Returns every owned in-app purchase and queues any unacknowledged ones for acknowledgement.
     */
    public PurchasesResult queryAllPurchases() {
        return runBlocking(new PurchaseHistoryRequest(), new HistoryMapper());
    }

    /**
     * Callback for queryHistoryForSkus. It keeps the owned purchases whose SKUs all lie in the
     * requested list and builds their items. ConsumeAllListener then consumes them, sets the
     * result and opens the latch.
     */
    private void processPurchases(ArrayList skus, BillingClient billingClient, CountDownLatch latch, AtomicReference result, BillingRequest.ResultMapper resultMapper, BillingResult billingResult, List purchases) {
        try {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                Queue<Purchase> consumable = new LinkedList<>();
                for (Purchase purchase : (List<Purchase>) purchases) {
                    // For example, with skus [a, b], a purchase of [a] is kept and one of [a, c]
                    // is not.
                    if (skus.containsAll(purchase.getSkus())) {
                        consumable.offer(purchase);
                    }
                }

                if (!consumable.isEmpty()) {
                    final ArrayList<PurchaseItem> purchaseItems =
                            new ArrayList<>(consumable.size());
                    for (Purchase purchase : consumable) {
                        // Items are built before consumption, so the result lists the purchases as
                        // they were owned.
                        purchaseItems.add(PurchaseItem.fromJson(new JSONObject(purchase.getOriginalJson())));
                    }
                    // Calling the listener with a fixed OK result starts the chain by consuming
                    // the first queued purchase.
                    new ConsumeAllListener(this, consumable, billingClient, latch, (AtomicReference<PurchasesResult>) result, purchaseItems, resultMapper).onConsumeResponse(okResult, "");
                } else {
                    // Having no matching purchase still counts as success, with an empty list.
                    result.set(new PurchasesResult(null, new ArrayList<>(0)));
                    latch.countDown();
                }
            } else {
                result.set(resultMapper.map(ResponseCode.fromCode(billingResult.getResponseCode())));
                latch.countDown();
            }
        } catch (Exception e) {
            // A JSON error here opens the latch and leaves the preset result.
            latch.countDown();
        }
    }

    /**
     * Asks for every owned in-app purchase; processPurchases does the filtering by SKU.
     */
    private void queryHistoryForSkus(ArrayList skus, BillingClient billingClient, CountDownLatch latch, AtomicReference result, BillingRequest.ResultMapper resultMapper) throws Exception {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.SkuType.INAPP)
                        .build(),
                new SkuHistoryCallback(this, skus, billingClient, latch, (AtomicReference<PurchasesResult>) result, resultMapper));
    }

    private static PurchasesResult buildErrorPurchasesResult(ResponseCode code) {
        return new PurchasesResult(code, null);
    }

    public PurchaseResult onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the request code used by recordPendingIntent is handled; null tells the caller this
        // is not a billing result.
        if (requestCode != 666) {
            return null;
        }

        if (data == null) {
            return new PurchaseResult(ResponseCode.UNKNOWN, null, null);
        }

        // Success needs RESULT_OK and response code 0, which is BillingResponseCode.OK.
        // dispatchPurchaseResults sends both for a matched purchase.
        if (resultCode == Activity.RESULT_OK && data.getIntExtra("RESPONSE_CODE", -1) == 0) {
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (TextUtils.isEmpty(purchaseData)) {
                return new PurchaseResult(ResponseCode.UNKNOWN, null, null);
            }

            try {
                final JSONObject jsonObject = new JSONObject(purchaseData);
                return new PurchaseResult(null, PurchaseItem.fromJson(jsonObject), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (JSONException ex) {
                // Purchase data that is not valid JSON is reported as RESULT_ERROR.
                return new PurchaseResult(ResponseCode.RESULT_ERROR, null, null);
            }
        }

        // Covers cancellations and failures: the code comes from the extra, or from UNKNOWN's code
        // if the extra is absent. For example, the cancel branch of dispatchPurchaseResults
        // arrives here with resultCode 0 and the client's response code.
        return new PurchaseResult(ResponseCode.fromCode(data.getIntExtra("RESPONSE_CODE", ResponseCode.UNKNOWN.getCode())), null, data.getStringExtra("INAPP_DATA_SIGNATURE"));
    }

    /**
     * Posted by runBlocking so that runWithConnection runs on the main looper.
     */
    private static final class BillingRequestRunnable implements Runnable {
        private final BillingHelper helper;
        private final BillingRequest request;
        private final CountDownLatch latch;
        private final AtomicReference result;
        private final BillingRequest.ResultMapper resultMapper;

        BillingRequestRunnable(BillingHelper helper, BillingRequest request, CountDownLatch latch,
                               AtomicReference result, BillingRequest.ResultMapper resultMapper) {
            this.helper = helper;
            this.request = request;
            this.latch = latch;
            this.result = result;
            this.resultMapper = resultMapper;
        }

        @Override
        public void run() {
            helper.runWithConnection(request, latch, result, resultMapper);
        }
    }

    /**
     * Forwards every update from the shared client, successful or not, to dispatchPurchaseResults.
     */
    private static final class PurchaseUpdateReceiver implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            dispatchPurchaseResults(billingResult, purchases);
        }
    }

    /**
     * Request behind queryPurchasesForSkus. It holds the helper because queryHistoryForSkus and
     * processPurchases are instance methods.
     */
    private static final class SkuPurchasesRequest implements BillingRequest<PurchasesResult> {
        private final BillingHelper helper;
        private final ArrayList<String> skus;

        SkuPurchasesRequest(BillingHelper helper, ArrayList<String> skus) {
            this.helper = helper;
            this.skus = skus;
        }

        @Override
        public void execute(BillingClient billingClient, CountDownLatch latch,
                            AtomicReference<PurchasesResult> result,
                            ResultMapper<PurchasesResult> resultMapper) throws Exception {
            helper.queryHistoryForSkus(skus, billingClient, latch, result, resultMapper);
        }
    }

    /**
     * Request behind launchPurchaseFlow; it carries the SKU and the activity that will receive the
     * result.
     */
    private static final class PurchaseFlowRequest implements BillingRequest<ResponseCode> {
        private final String sku;
        private final Activity activity;

        PurchaseFlowRequest(String sku, Activity activity) {
            this.sku = sku;
            this.activity = activity;
        }

        @Override
        public void execute(BillingClient billingClient, CountDownLatch latch,
                            AtomicReference<ResponseCode> result,
                            ResultMapper<ResponseCode> resultMapper) throws Exception {
            querySkuForFlow(sku, activity, billingClient, latch, result, resultMapper);
        }
    }

    /**
     * Request behind querySkuDetails.
     */
    private static final class SkuDetailsRequest implements BillingRequest<SkuDetailsResult> {
        private final ArrayList<String> skus;

        SkuDetailsRequest(ArrayList<String> skus) {
            this.skus = skus;
        }

        @Override
        public void execute(BillingClient billingClient, CountDownLatch latch,
                            AtomicReference<SkuDetailsResult> result,
                            ResultMapper<SkuDetailsResult> resultMapper) throws Exception {
            fetchSkuDetails(skus, billingClient, latch, result, resultMapper);
        }
    }

    /**
     * Request behind queryAllPurchases.
     */
    private static final class PurchaseHistoryRequest implements BillingRequest<PurchasesResult> {
        @Override
        public void execute(BillingClient billingClient, CountDownLatch latch,
                            AtomicReference<PurchasesResult> result,
                            ResultMapper<PurchasesResult> resultMapper) throws Exception {
            fetchPurchases(billingClient, latch, result, resultMapper);
        }
    }

    /**
     * Carries the flow's arguments from querySkuForFlow into onSkuForFlow when the details arrive.
     */
    private static final class PurchaseFlowCallback implements SkuDetailsResponseListener {
        private final BillingClient billingClient;
        private final Activity activity;
        private final AtomicReference<ResponseCode> result;
        private final String sku;
        private final BillingRequest.ResultMapper<ResponseCode> errorMapper;
        private final CountDownLatch latch;

        PurchaseFlowCallback(BillingClient billingClient, Activity activity,
                             AtomicReference<ResponseCode> result, String sku,
                             BillingRequest.ResultMapper<ResponseCode> errorMapper, CountDownLatch latch) {
            this.billingClient = billingClient;
            this.activity = activity;
            this.result = result;
            this.sku = sku;
            this.errorMapper = errorMapper;
            this.latch = latch;
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
            onSkuForFlow(billingClient, activity, result, sku, errorMapper, latch, billingResult, skuDetails);
        }
    }

    private static final class SkuDetailsCallback implements SkuDetailsResponseListener {
        private final AtomicReference<SkuDetailsResult> result;
        private final BillingRequest.ResultMapper<SkuDetailsResult> errorMapper;
        private final CountDownLatch latch;

        SkuDetailsCallback(AtomicReference<SkuDetailsResult> result,
                           BillingRequest.ResultMapper<SkuDetailsResult> errorMapper, CountDownLatch latch) {
            this.result = result;
            this.errorMapper = errorMapper;
            this.latch = latch;
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
            onSkuDetailsResult(result, errorMapper, latch, billingResult, skuDetails);
        }
    }

    private static final class HistoryCallback implements PurchasesResponseListener {
        private final AtomicReference<PurchasesResult> result;
        private final BillingRequest.ResultMapper<PurchasesResult> errorMapper;
        private final CountDownLatch latch;

        HistoryCallback(AtomicReference<PurchasesResult> result,
                        BillingRequest.ResultMapper<PurchasesResult> errorMapper, CountDownLatch latch) {
            this.result = result;
            this.errorMapper = errorMapper;
            this.latch = latch;
        }

        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            onPurchasesResult(result, errorMapper, latch, billingResult, purchases);
        }
    }

    /**
     * Hands the owned purchases, together with the requested SKUs, to processPurchases.
     */
    private static final class SkuHistoryCallback implements PurchasesResponseListener {
        private final BillingHelper helper;
        private final ArrayList<String> skus;
        private final BillingClient billingClient;
        private final CountDownLatch latch;
        private final AtomicReference<PurchasesResult> result;
        private final BillingRequest.ResultMapper resultMapper;

        SkuHistoryCallback(BillingHelper helper, ArrayList<String> skus, BillingClient billingClient,
                           CountDownLatch latch, AtomicReference<PurchasesResult> result,
                           BillingRequest.ResultMapper resultMapper) {
            this.helper = helper;
            this.skus = skus;
            this.billingClient = billingClient;
            this.latch = latch;
            this.result = result;
            this.resultMapper = resultMapper;
        }

        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            helper.processPurchases(skus, billingClient, latch, result, resultMapper, billingResult, purchases);
        }
    }

    /**
     * Each mapper turns a response code into the caller's result type with null data; runBlocking
     * also uses the mappers for its preset UNKNOWN result.
     */
    private static final class PurchasesMapper implements BillingRequest.ResultMapper<PurchasesResult> {
        @Override
        public PurchasesResult map(ResponseCode responseCode) {
            return buildErrorPurchasesResult(responseCode);
        }
    }

    private static final class ResponseCodeMapper implements BillingRequest.ResultMapper<ResponseCode> {
        @Override
        public ResponseCode map(ResponseCode responseCode) {
            return passCode(responseCode);
        }
    }

    private static final class SkuDetailsMapper implements BillingRequest.ResultMapper<SkuDetailsResult> {
        @Override
        public SkuDetailsResult map(ResponseCode responseCode) {
            return skuErrorResult(responseCode);
        }
    }

    private static final class HistoryMapper implements BillingRequest.ResultMapper<PurchasesResult> {
        @Override
        public PurchasesResult map(ResponseCode responseCode) {
            return buildPurchasesError(responseCode);
        }
    }
}
