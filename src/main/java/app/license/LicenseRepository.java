/*
 * Grants and looks up trials against a remote licence server, caching each entity's trial end time
 * and the server token in the prefsName preferences file. fetchItems and createTrial use
 * fetchLicenses, which answers from cached end times or else pulls the whole licence set;
 * createTrialWithDuration requests one SKU. Each path first calls getAuthString, then ensureToken
 * and checkToken, and retries once after refreshToken on HTTP 401. Only entries whose signature
 * and digest verify are used, and computeExpiration moves their expiry onto the local clock.
 */
package app.license;

import android.accounts.AuthenticatorException;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import trial2.TrialFactory;
import trial2.TrialItem;
import trial2.TrialItemFactory;

import license.ApiException;
import license.LicenseClient;
import license.LicenseVerifier;

import signin.BaseUserData;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import shdd.android.components.bo4lite.classes.LicenseSetType;
import shdd.android.components.bo4lite.classes.LicenseType;

public class LicenseRepository<UserData extends BaseUserData, Entity extends Serializable, Item extends TrialItem<Entity>>
        implements TrialFactory<UserData, Entity, Item> {
    private final LicenseClient apiClient;
    private final TrialItemFactory<Entity, Item> itemFactory;
    private final String prefsName;
    private final AuthStringProvider<UserData> authProvider;
    private final SkuResolver<Entity> skuResolver;

    /**
     * In-memory session token; when empty, ensureToken falls back to the stored BO4_TOKEN and then
     * to the provider. It is reset whenever getAuthString sees a new auth string.
     */
    private String token = null;
    /**
     * Records which auth string the cached token and dates belong to; only refreshToken writes it,
     * together with the token.
     */
    private static final String BO4_CLIENT_AUTH_STRING_TAG = "BO4_CLIENT_AUTH_STRING";
    private static final String BO4_TOKEN_TAG = "BO4_TOKEN";
    private static final String CONSUMER_API_KEY = "YOUR_CLIENT_ID";

    public LicenseRepository(final TrialItemFactory<Entity, Item> itemFactory,
                             final String prefsName, final AuthStringProvider<UserData> authProvider,
                             final SkuResolver<Entity> skuResolver) {
        // The run's setting license.server.url points the client at another licence server.
        this.apiClient = new LicenseClient(System.getProperty("license.server.url", "https://licensing.example/rest/rs/"));
        this.itemFactory = itemFactory;
        this.prefsName = prefsName;
        this.authProvider = authProvider;
        this.skuResolver = skuResolver;
    }

    /**
     * Despite its name, this returns the prefs file. It throws IllegalArgumentException when the
     * provider has no auth string. If the stored auth string differs, including when none is
     * stored yet, it clears the whole file and the token, so data kept for another auth string is
     * dropped.
     */
    private SharedPreferences getAuthString(final Context context, final UserData userData) throws Exception {
        final String authString = authProvider.getAuthString(context, userData);
        if (TextUtils.isEmpty(authString)) {
            throw new IllegalArgumentException("Auth string empty.");
        }

        final SharedPreferences prefs = getPrefs(context);
        if (!TextUtils.equals(authString, prefs.getString(BO4_CLIENT_AUTH_STRING_TAG, null))) {
            token = null;
            prefs.edit().clear().apply();
        }
        return prefs;
    }

    /**
     * Looks in memory, then in prefs, then asks the provider. Token can stay empty if the provider
     * returns nothing, hence the checkToken that follows.
     */
    private void ensureToken(final Context context, final UserData userData) throws Exception {
        if (TextUtils.isEmpty(token)) {
            final SharedPreferences prefs = getPrefs(context);
            token = prefs.getString(BO4_TOKEN_TAG, null);
            if (TextUtils.isEmpty(token)) {
                refreshToken(context, userData, prefs);
            }
        }
    }

    /**
     * Entities are keyed by toString(), so two entities with equal strings share one cached end
     * time.
     */
    private String trialEndKey(final Entity entity) {
        return "trial_end_date_" + entity.toString();
    }

    /**
     * Returns -1 when the licence's pcId doesn't match this device or the expiry is before the
     * server's response date. Otherwise it adds the time left, by the server's clock, to local
     * now. Example: response date 10:00, expiry 12:00 and local now 10:05 give 12:05, so a skewed
     * device clock doesn't change the length. responseInfo[0] must have been set by the preceding
     * request.
     */
    private long computeExpiration(final Context context, final LicenseType entry, final Date[] responseInfo) {
        final boolean validDeviceId = LicenseVerifier.equalsNormalized(entry.pcId, skuResolver.getDeviceId(context));
        if (!validDeviceId) {
            return -1;
        }

        final long currentTime = System.currentTimeMillis();
        final long expiration = currentTime + entry.getCorrectExpirationTime().getTime() - responseInfo[0].getTime();
        if (expiration < currentTime) {
            return -1;
        }
        return expiration;
    }

    private SharedPreferences getPrefs(final Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }


    /**
     * At the first requested entity without a cached end time, it discards the collected items,
     * rebuilds the list from the whole server set and stops. The result then holds every verified
     * server entry, requested or not. Example: requesting A and B with only A cached, where the
     * server lists A and C, returns A and C.
     */
    private List<Item> fetchLicenses(final Context context, final UserData userData,
                                     final Collection<Entity> requestedEntities) throws Exception {
        final List<Item> items = new ArrayList<Item>(requestedEntities.size());
        final SharedPreferences prefs = getAuthString(context, userData);

        for (Entity requestedEntity : requestedEntities) {
            // Long.MIN_VALUE means nothing is stored. Any stored value counts as cached, including
            // -1, so the server isn't asked again for that entity.
            final long trialEndDate = prefs.getLong(trialEndKey(requestedEntity), Long.MIN_VALUE);
            if (trialEndDate > Long.MIN_VALUE) {
                items.add(itemFactory.createTrialUntil(requestedEntity, trialEndDate));
            } else {
                items.clear();
                ensureToken(context, userData);
                checkToken();

                final Date[] responseInfo = new Date[1];
                LicenseSetType licenseSet;

                try {
                    licenseSet = apiClient.requestLicenseSet(CONSUMER_API_KEY, token, responseInfo);
                } catch (ApiException e) {
                    if (e.getCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
                        throw e;
                    }
                    refreshToken(context, userData, prefs);
                    checkToken();
                    licenseSet = apiClient.requestLicenseSet(CONSUMER_API_KEY, token, responseInfo);
                }

                final SharedPreferences.Editor editor = prefs.edit();
                for (LicenseType entry : licenseSet.licenses) {
                    // Simply ignore entries that fail verification.
                    final String checkString = entry.checkString;
                    final String signature = entry.signature;
                    final String encryptedPartStr = entry.encryptedPartStr;
                    final String hashString = entry.hashString;

                    // An entry counts only if verifySignature returns true and verifyDigest
                    // doesn't throw; an exception marks just this entry invalid.
                    boolean validEntry = false;
                    try {
                        final boolean signatureValid = LicenseVerifier.verifySignature(checkString, signature);
                        LicenseVerifier.verifyDigest(encryptedPartStr, hashString);
                        validEntry = signatureValid;
                    } catch (Exception ignored) {
                        // no-op
                    }

                    if (validEntry) {
                        final Entity entity = skuResolver.getEntity(entry.matter);
                        if (entity != null) {
                            final long trialEnd = computeExpiration(context, entry, responseInfo);
                            final Item item = itemFactory.createTrialUntil(entity, trialEnd);

                            editor.putLong(trialEndKey(entity), trialEnd);
                            items.add(item);
                        }
                    }
                }
                editor.apply();
                // The server set covers the rest of the requested entities, so the loop ends here.
                break;
            }
        }

        return items;
    }

    /**
     * Always overwrites token, possibly with null, but stores the pair only when both strings are
     * non-empty. After a failed fetch the stored values stay and checkToken rejects the field.
     */
    private void refreshToken(final Context context, final UserData userData, final SharedPreferences prefs) throws Exception {
        final String authString = authProvider.getAuthString(context, userData);
        token = authProvider.fetchToken(context, apiClient, userData);
        if (!TextUtils.isEmpty(authString) &&
                !TextUtils.isEmpty(token)) {
            prefs.edit()
                    .putString(BO4_CLIENT_AUTH_STRING_TAG, authString)
                    .putString(BO4_TOKEN_TAG, token)
                    .apply();
        }
    }

    private void checkToken() throws Exception {
        if (TextUtils.isEmpty(token)) {
            throw new AuthenticatorException("Can't get bo4 token.");
        }
    }

    /**
     * Returns the first item from fetchLicenses, or null for an empty list; unlike fetchItems, it
     * lets exceptions propagate.
     */
    @Override
    public Item createTrial(final Context context, final UserData userData, final Entity requestedEntity) throws Exception {
        final List<Item> items = fetchLicenses(context, userData, Collections.singleton(requestedEntity));
        return (items.size() > 0) ? items.get(0) : null;
    }


    /**
     * Requests the entity's SKU for this device id, retrying once on 401. On 410 it returns an
     * item ending at -1 without caching it, and other errors propagate. It keeps the first
     * verified entry whose entity equals requestedEntity, caches its end time and returns it. It
     * throws NoSuchElementException when no entry matches.
     */
    @Override
    public Item createTrialWithDuration(final Context context, final UserData userData,
                                        final Entity requestedEntity, final int durationDays, final boolean payMethod) throws Exception {
        Item item = null;
        final SharedPreferences prefs = getAuthString(context, userData);

        ensureToken(context, userData);
        checkToken();

        final Date[] responseInfo = new Date[1];
        final String sku = skuResolver.getSku(requestedEntity);
        LicenseSetType licenseSet;

        // This check runs after ensureToken, so an empty SKU may still cost a token fetch.
        if (TextUtils.isEmpty(sku)) {
            throw new NullPointerException("Empty sku encountered.");
        }

        try {
            licenseSet = apiClient.requestLicense(CONSUMER_API_KEY, token, sku,
                    skuResolver.getDeviceId(context), false, null, responseInfo);
        } catch (ApiException e) {
            if (e.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                refreshToken(context, userData, prefs);
                checkToken();

                licenseSet = apiClient.requestLicense(CONSUMER_API_KEY, token, sku,
                        skuResolver.getDeviceId(context), false, null, responseInfo);
            } else if (e.getCode() == HttpURLConnection.HTTP_GONE) {
                // product is already activated on another GUID
                licenseSet = null;
            } else {
                throw e;
            }
        }

        if (licenseSet != null) {
            for (LicenseType entry : licenseSet.licenses) {
                // Simply ignore entries that fail verification.
                final String checkString = entry.checkString;
                final String signature = entry.signature;
                final String encryptedPartStr = entry.encryptedPartStr;
                final String hashString = entry.hashString;

                boolean validEntry = false;
                try {
                    final boolean signatureValid = LicenseVerifier.verifySignature(checkString, signature);
                    LicenseVerifier.verifyDigest(encryptedPartStr, hashString);
                    validEntry = signatureValid;
                } catch (Exception ignored) {
                    // no-op
                }

                if (validEntry) {
                    final Entity entity = skuResolver.getEntity(entry.matter);
                    if (entity != null && entity.equals(requestedEntity)) {
                        final long trialEnd = computeExpiration(context, entry, responseInfo);
                        prefs.edit().putLong(trialEndKey(entity), trialEnd).apply();
                        item = itemFactory.createTrialUntil(entity, trialEnd);
                        break;
                    }
                }
            }
        } else {
            item = itemFactory.createTrialUntil(requestedEntity, -1L);
        }

        if (item == null) {
            throw new NoSuchElementException("Requested license not found in server response.");
        }
        return item;
    }

    /**
     * Swallows every exception, including a missing auth string or token, so callers see an empty
     * list for both failure and no licences.
     */
    @Override
    public List<Item> fetchItems(final Context context, final UserData userData, final Collection<Entity> requestedEntities) {
        try {
            return fetchLicenses(context, userData, requestedEntities);
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }
}
