/*
 * Stand-in for the store's billing service behind the billing client library: the store's product
 * catalogue (ids and prices) and the purchases of the signed-in user. The user has paid for
 * nothing: every query answers with an empty purchase list and every purchase flow ends with
 * USER_CANCELED when the user leaves the store's purchase screen (leavePurchaseScreen, the person's
 * back key). Only a test's own call to markPaid makes a product answer as paid; a test may also
 * take the service off line or withdraw a product from the catalogue.
 */
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInStore {
    /** Product id to price in micros (EUR), as entered in the store's console. */
    private static final Map<String, Long> CATALOGUE = new LinkedHashMap<>();
    private static final Map<String, String> TITLES = new LinkedHashMap<>();
    private static final Map<String, String> PAID = new LinkedHashMap<>();
    private static final java.util.Set<String> WITHDRAWN = new java.util.HashSet<>();
    private static boolean unavailable;
    /** What each purchase screen that is open answers when the user leaves it. */
    private static final List<Runnable> OPEN_SCREENS = new ArrayList<>();

    static {
        add("ntfs", "NTFS", 4_990_000L);
        add("exfat", "exFAT", 3_990_000L);
        add("macfs", "HFS+ and APFS", 3_990_000L);
        add("fat32", "FAT32", 1_990_000L);
        add("fullpack", "Full pack", 9_990_000L);
        add("half_pack", "Half pack", 6_990_000L);
        add("former_ntfs_inapp", "NTFS (former)", 4_990_000L);
    }

    private StandInStore() {
    }

    private static void add(String id, String title, long micros) {
        CATALOGUE.put(id, micros);
        TITLES.put(id, title);
    }

    /** For tests only: the user has paid for this product from now on. */
    public static synchronized void markPaid(String productId) {
        markPaid(productId, "GPA.3300-0000-0000-" + (10000 + PAID.size()));
    }

    /** For tests only: a purchase under the given order id, e.g. one the store never issued. */
    public static synchronized void markPaid(String productId, String orderId) {
        PAID.put(productId, orderId);
    }

    /** For tests only: the service answers SERVICE_UNAVAILABLE while this is set. */
    public static synchronized void setServiceUnavailable(boolean value) {
        unavailable = value;
    }

    /** For tests only: the store no longer gives the product's details. */
    public static synchronized void withdraw(String productId) {
        WITHDRAWN.add(productId);
    }

    /** For tests only: back to a reachable store and a user who has paid nothing. */
    public static synchronized void reset() {
        PAID.clear();
        WITHDRAWN.clear();
        unavailable = false;
        OPEN_SCREENS.clear();
    }

    /**
     * The user leaves the store's open purchase screens without paying; each answers on the main
     * thread. False when none was open.
     */
    public static synchronized boolean leavePurchaseScreen() {
        final Handler main = new Handler(Looper.getMainLooper());
        for (Runnable answer : OPEN_SCREENS) {
            main.post(answer);
        }
        final boolean wasOpen = !OPEN_SCREENS.isEmpty();
        OPEN_SCREENS.clear();
        return wasOpen;
    }

    static synchronized void openPurchaseScreen(Runnable answerOnLeave) {
        OPEN_SCREENS.add(answerOnLeave);
    }

    static synchronized boolean isUnavailable() {
        return unavailable;
    }

    static synchronized List<SkuDetails> details(List<String> productIds) {
        List<SkuDetails> result = new ArrayList<>();
        for (String id : productIds) {
            Long micros = CATALOGUE.get(id);
            if (micros == null || WITHDRAWN.contains(id)) {
                continue;
            }
            try {
                result.add(new SkuDetails(new JSONObject()
                        .put("productId", id)
                        .put("type", BillingClient.SkuType.INAPP)
                        .put("title", TITLES.get(id))
                        .put("price", String.format(java.util.Locale.US, "€%.2f", micros / 1e6))
                        .put("price_amount_micros", micros)
                        .put("price_currency_code", "EUR")
                        .toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    static synchronized List<Purchase> purchases() {
        List<Purchase> result = new ArrayList<>();
        for (Map.Entry<String, String> paid : PAID.entrySet()) {
            try {
                // Each purchase gets an empty signature and a purchase time of 0, unlike the Play
                // Store, which signs each purchase's JSON and stamps the time it was bought.
                result.add(new Purchase(new JSONObject()
                        .put("orderId", paid.getValue())
                        .put("productId", paid.getKey())
                        .put("productIds", new JSONArray().put(paid.getKey()))
                        .put("purchaseTime", 0L)
                        .put("purchaseState", 0)
                        .put("purchaseToken", "token-" + paid.getKey())
                        .put("acknowledged", true)
                        .toString(), ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    static synchronized boolean isPaid(String productId) {
        return PAID.containsKey(productId);
    }

    static synchronized void consume(String purchaseToken) {
        PAID.remove(purchaseToken.replaceFirst("^token-", ""));
    }
}
