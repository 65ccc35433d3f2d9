/*
 * Turns LSL license data into trial items for products supplied by a LicenseSource. createTrial,
 * fetchItems and createTrialWithDuration each build a loader or activator around an empty holder
 * (an array slot or a list) and run it through activate. activate holds AppStorage.LOCK, gets the
 * LicenseClient from the source and runs RetryingActivation.runWithRetry with the sign-in step a
 * subclass returns from getActivator. Afterwards the holder is read and toItems matches each
 * LicenseInfo to products by SKU, asking the source to build an item with an unlock timestamp.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import android.content.Context;
import android.content.SharedPreferences;

import trial2.TrialFactory;
import trial2.TrialItem;

import data.LicenseInfo;
import data.LicenseStatus;
import util.AppStorage;
import shdd.android.components.licensing.LicenseClient;
import shdd.android.components.licensing.LslError;
import shdd.android.components.licensing.LslException;
import signin.BaseUserData;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class ActivationFetcher<UserData extends BaseUserData, Entity extends Serializable, Item extends TrialItem<Entity>>
        implements TrialFactory<UserData, Entity, Item> {

    /**
     * Parses expiry strings as year-month-day in the default time zone, so each parsed date is
     * local midnight; the instance is static and shared by every fetcher.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final LicenseSource<Entity, Item> source;

    ActivationFetcher(LicenseSource<Entity, Item> activationLicenseSource) {
        this.source = activationLicenseSource;
    }

    /**
     * Rejects a product with no code up front, so createTrial and createTrialWithDuration fail
     * with IllegalArgumentException before any locking or network work.
     */
    private String getSku(Entity product)
            throws IllegalArgumentException {
        String sku = this.source.getProductCode(product);
        if (sku == null) {
            throw new IllegalArgumentException("sku can't be null");
        }
        return sku;
    }

    /**
     * Reuses toItems by wrapping the single license and product in singleton collections; returns
     * null when there is no license, no status with the product's SKU, or no parsable expiry date.
     */
    private Item findItem(LicenseInfo licenseInfo, Entity entity) {
        if(licenseInfo != null) {
            List<LicenseInfo> licenseList = Collections.singletonList(licenseInfo);
            List<Item> items = toItems(licenseList, Collections.singleton(entity));
            if(!items.isEmpty()) {
                return items.get(0);
            }
        }
        return null;
    }

    /**
     * For each product, takes the first LicenseInfo whose sku equals the product code and, inside
     * it, the first status with that same sku; the labelled breaks stop both searches at that
     * first match. At most one item is produced per product, and unmatched products are dropped,
     * so the result can be shorter than products and is not index-aligned with it.
     */
    private List<Item> toItems(List<LicenseInfo> licensesList,
                               Collection<Entity> products) {

        List<Item> items = new ArrayList<>(products.size());
        for (Entity product : products) {
            String sku = this.source.getProductCode(product);
            if (product == null || sku == null) {
                continue;
            }
            licenseSearch:
            {
                for (LicenseInfo licenseInfo: licensesList) {
                    if (sku.equals(licenseInfo.sku)) {
                        itemSearch:
                        {
                            for (LicenseStatus item : licenseInfo.statuses) {
                                if (sku.equals(item.sku)) {
                                    // A missing or unparsable expiry date produces no item for
                                    // this product, and the search still stops here.
                                    Date date = parseDate(item.expiryDate);
                                    if(date != null) {
                                        // -1 marks an expiry that is not in the future. Because
                                        // dates parse to local midnight, an expiry equal to
                                        // today's date is already past and gives -1; only a later
                                        // day yields its epoch milliseconds.
                                        long until = -1;
                                        if (date.after(new Date())) {
                                            until = date.getTime();
                                        }
                                        Item trial = this.source.fetchLicense(product, until);
                                        items.add(trial);
                                    }
                                    break itemSearch;
                                }
                            }
                        }
                        break licenseSearch;
                    }
                }
            }
        }
        return items;
    }

    /**
     * Returns null both for a null string and for text DATE_FORMAT cannot parse, and callers treat
     * the two cases the same.
     */
    private static Date parseDate(String dateStr) {
        if(dateStr != null) {
            try {
                return DATE_FORMAT.parse(dateStr);
            } catch (ParseException e) {
                //nothing do here
            }
        }
        return null;
    }

    /**
     * The preferences file is named by the source's product name and opened with mode 0, which is
     * Context.MODE_PRIVATE.
     */
    SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(this.source.getProductName(), 0);
    }

    /**
     * Supplies the sign-in strategy that runWithRetry consults before and during each activation.
     */
    abstract ActivationStep<UserData> getActivator();

    /**
     * Holding AppStorage.LOCK across both the client lookup and the whole retry run serializes
     * activations with anything else using that lock. Retryable LSL codes are rethrown as
     * IOException so callers can tell transient failures apart; a null account or a null client
     * gives IllegalArgumentException.
     */
    private void activate(Context context, UserData account, RetryingActivation<UserData> activation)
            throws Exception {
        synchronized (AppStorage.LOCK) {
            LicenseClient manager = this.source.getLslService(context);
            if(account != null && manager != null) {
                try {
                    activation.runWithRetry(context, manager, this.getActivator(), account);
                } catch (LslException e) {
                    if (RetryingActivation.isRetryableError(e.getCode())) {
                        throw new IOException(e);
                    }
                    throw e;
                }
            } else {
                throw new IllegalArgumentException("Activation manager or account is null.");
            }
        }
    }

    @Override
    public Item createTrial(Context context, UserData account, Entity product)
            throws Exception {
        String sku = getSku(product);
        // One-element array used as an out-parameter for the loader; if it stays null, findItem
        // returns null and createTrial returns null rather than throwing.
        LicenseInfo[] licenseInfos = new LicenseInfo[1];
        activate(context, account, new CachedLicenseLoader<>(this.source.getProductName(), sku,
                licenseInfos));
        return findItem(licenseInfos[0], product);
    }

    @Override
    public List<Item> fetchItems(Context context, UserData account, Collection<Entity> products) {
        List<String> skuList = new ArrayList<>(products.size());
        for (Entity product: products) {
            if(product != null) {
                // getProductCode can return null here and is added unchanged; toItems later skips
                // such products.
                skuList.add(this.source.getProductCode(product));
            }
        }
        // Filled by the list loader during activate; it is read even if activation fails part-way.
        List<LicenseInfo> licenseInfos = new ArrayList<>(skuList.size());
        try {
            // Any activation failure is swallowed, so fetchItems returns items for whatever
            // licenses were collected, often an empty list, instead of throwing.
            activate(context, account, new CachedLicenseListLoader<UserData>(this.source.getProductName(), skuList, licenseInfos));
        } catch (Exception ignored) {
        }
        return toItems(licenseInfos, products);
    }

    @Override
    public Item createTrialWithDuration(Context context,
                                        UserData account,
                                        Entity product,
                                        int duration,
                                        boolean ignoreRevoke)
            throws Exception {

        String sku = getSku(product);
        LicenseInfo[] licenseInfos = new LicenseInfo[1];
        try {
            activate(context, account, new MasterLicenseActivator<UserData>(this.source.getProductName(), sku, licenseInfos));
        } catch (LslException e) {
            // Only LslError.t0 is turned into a result: an item created with the fixed value
            // -1001L; every other code propagates.
            if (e.getCode() != LslError.t0) {
                throw e;
            }
            return this.source.fetchLicense(product, -1001L);
        }
        // Unlike createTrial, a missing license match here is an error rather than a null result.
        Item foundItem = findItem(licenseInfos[0], product);
        if(foundItem != null) {
            return foundItem;
        } else {
            throw new IllegalStateException();
        }
    }
}
