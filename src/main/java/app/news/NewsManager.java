/*
 * Loads news for the current user and caches it locally. loadNews collects the device locale,
 * analytics push id, purchased catalog ids and the test flag into a NewsQuery, fetches through
 * NewsApi, and saves any results to the database. getLatestNews reduces a fetch to its newest
 * bundle and wraps it as a NewsItem in the device language. These calls block on the network and
 * the billing query, so they belong off the main thread.
 */
package app.news;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;

import analytics.AnalyticsBuilder;
import app.billing.BillingFactory;
import app.billing.Purchase2;
import app.billing.ProductType;
import app.billing.PurchaseState;

import consent.BillingError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class NewsManager {

    private final NewsApi api;
    private final NewsDatabaseHelper database;

    /**
     * Returns the volume ids of purchased products. A billing error is reported and gives an empty
     * array, so the request is sent without "prcs".
     */
    public static int[] getCatalogIds(ContextWrapper wrapper) {
        List<Purchase2> purchases;
        try {
            BillingFactory billing = new BillingFactory();
            purchases = billing.createQueryService().queryPurchases(wrapper);
        } catch (BillingError e) {
            new AnalyticsBuilder().build(null).logException(e);
            return new int[0];
        }

        List<ProductType> types = new ArrayList<>();
        for (Purchase2 purchase : purchases) {
            // only completed purchases are counted
            if (purchase.getPurchaseState() == PurchaseState.PURCHASED) {
                ProductType type = purchase.getType();
                // A non-leaf product is expanded one level into its included types. For example,
                // purchases A and bundle B (containing A and C) give [A, A, C].
                if (type.isLeaf()) {
                    types.add(type);
                } else {
                    for (int i = 0; i < type.getIncludedCount(); i++) {
                        types.add(type.getIncludedType(i));
                    }
                }
            }
        }
        // Removes duplicates, so [A, A, C] becomes {A, C}; the resulting id order is unspecified.
        Set<ProductType> uniqueTypes = new HashSet<>(types);
        types = new ArrayList<>(uniqueTypes);

        int[] ids = new int[types.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = types.get(i).getVolumeId();
        }
        return ids;
    }

    public static boolean isTestNewsEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // This preference, false by default, becomes the query's devel flag.
        return preferences.getBoolean("test_news_distribution", false);
    }

    public NewsManager(Context context) {
        database = new NewsDatabaseHelper(context);
        api = new NewsApi(1156);
    }

    /**
     * Returns null when nothing was fetched. Otherwise the newest bundle wins by date, with the
     * higher version breaking ties. For example, two bundles with equal dates and versions 3 and 5
     * yield version 5.
     */
    public NewsItem getLatestNews(ContextWrapper wrapper, Date fromDate) {
        List<NewsBundle> items = loadNews(wrapper, fromDate);
        if (items.isEmpty()) {
            return null;
        }

        NewsBundle item = Collections.max(items, new Comparator<NewsBundle>() {
            @Override
            public int compare(NewsBundle item1, NewsBundle item2) {
                int x = item1.getDate().compareTo(item2.getDate());
                return (x == 0) ? Integer.valueOf(item1.getVersion()).compareTo(item2.getVersion()) : x;
            }
        });

        Locale locale = wrapper.getResources().getConfiguration().locale;
        return new NewsSummary(item, locale);
    }

    public List<NewsBundle> getNews(ContextWrapper wrapper) {
        return loadNews(wrapper, null);
    }

    /**
     * A null fromDate means "since one week ago" once NewsQuery applies its lower bound. Fetched
     * items are saved before they are returned; a database error is reported and yields an empty
     * list, so callers see the same result as when no news arrived.
     */
    public List<NewsBundle> loadNews(ContextWrapper wrapper, Date fromDate) {
        Locale locale = wrapper.getResources().getConfiguration().locale;
        String pushId = new AnalyticsBuilder().build(wrapper).getPushId();
        int[] catalogIds = getCatalogIds(wrapper);
        boolean isTestNewsEnabled = isTestNewsEnabled(wrapper);
        NewsApi.NewsQuery query = new NewsApi.NewsQuery(locale, fromDate, pushId, catalogIds, isTestNewsEnabled);

        List<NewsBundle> items = api.fetchNews(query);
        if (!items.isEmpty()) {
            try {
                database.saveItems(items);
            } catch (SQLiteException e) {
                new AnalyticsBuilder().build(null).logException(e);
                items = Collections.emptyList();
            }
        }
        return items;
    }

    /**
     * Two summaries are equal when their versions match; the bundle's version serves as the id.
     */
    private static class NewsSummary implements NewsItem {

        private final int newsId;
        private final String body;
        private final String title;

        private NewsSummary(NewsBundle item, Locale locale) {
            newsId = item.getVersion();
            // Picks text through getEntry's fallbacks, so a language with no translation shows
            // English or any available entry.
            NewsBundle.LocalizedEntry entry = item.getEntry(locale.getLanguage());
            body = entry.getBody();
            title = entry.getTitle();
        }

        @Override
        public int getId() {
            return newsId;
        }

        @Override
        public String getBody() {
            return body;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || !(o instanceof NewsSummary)) return false;
            NewsSummary that = (NewsSummary) o;
            return newsId == that.newsId;
        }

        @Override
        public int hashCode() {
            return newsId;
        }
    }
}
