/*
 * Drives AppRateManager through its "app_rate_prefs" SharedPreferences to check when the rating
 * prompt becomes due and when it may be shown. setUp applies Remote Config defaults, so the limits
 * in the class comment hold, and clears the singleton. manager() clears the singleton again before
 * each getInstance, so every call builds a fresh manager that must read its state back from
 * preferences, as after a restart. Tests either register events through registerEvent2 or write
 * the event lists directly as the List.toString form of timestamps, with ages counted back from
 * now.
 */
package apprate;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torvibex.tcplugins_ntfs_rp.StyleIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import app.billing.ProductType;
import app.billing.Purchase2;
import app.billing.PurchaseState;
import app.billing.SkuDetails2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The prompt is due when starts and mounts inside the influential window exceed the Remote
 * Config limits (defaults: 5 starts, 3 mounts, 7-day interval, 30-day window, 60-day expiry) and the
 * interval since the last request has passed; it is shown only to buyers or after the freemium limit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRateManagerTest {
    private static final long DAY = 24L * 3600 * 1000;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(StyleIds.a);
        // Clearing the static instance by reflection stops a manager left by an earlier test from
        // carrying its in-memory counts over.
        ReflectionHelpers.setStaticField(AppRateManager.class, "instance", null);
        prefs = context.getSharedPreferences("app_rate_prefs", Context.MODE_PRIVATE);
    }

    private AppRateManager manager() {
        ReflectionHelpers.setStaticField(AppRateManager.class, "instance", null);
        return AppRateManager.getInstance(context);
    }

    /**
     * Each timestamp is now minus ages[i], joined as "[t1, t2, ...]" by List.toString.
     */
    private static String events(long... ages) {
        Long[] times = new Long[ages.length];
        for (int i = 0; i < ages.length; i++) times[i] = System.currentTimeMillis() - ages[i];
        return Arrays.asList(times).toString();
    }

    /**
     * Only the purchase state varies; the type is always NTFS and there are no SKU details.
     */
    private static Purchase2 purchase(final PurchaseState state) {
        return new Purchase2() {
            @Override public ProductType getType() { return ProductType.NTFS; }
            @Override public PurchaseState getPurchaseState() { return state; }
            @Override public SkuDetails2 getSkuDetails() { return null; }
        };
    }

    @Test
    public void promptIsDueOnlyPastEveryLimit() {
        // The last request lies 8 days back, past the 7-day interval, so only the counts decide.
        prefs.edit().putLong("lastRequestDateEvent", System.currentTimeMillis() - 8 * DAY).commit();
        AppRateManager manager = manager();
        // Six starts exceed the limit of 5, which leaves the mounts as the deciding count.
        for (int i = 0; i < 6; i++) manager.registerEvent2("appStartEventList");
        for (int i = 0; i < 3; i++) manager.registerEvent2("mountEventList");
        assertFalse("three mounts do not exceed the limit of 3", manager.isAppRateTriggered());
        // The fourth mount exceeds 3, so every limit is now passed.
        manager.registerEvent2("mountEventList");
        assertTrue(manager.isAppRateTriggered());

        // the counts are kept across restarts
        assertTrue(manager().isAppRateTriggered());

        // "not now" starts a new interval; "rate" blocks it for good
        manager = manager();
        // Recording a request now restarts the 7-day interval, so the prompt is not due even
        // though the counts are kept.
        manager.updateLastRequestDate();
        assertFalse(manager.isAppRateTriggered());
        // The date is moved back past the interval again, so the false after blockAppRate comes
        // from the block alone. The fresh manager after it shows the block is stored.
        prefs.edit().putLong("lastRequestDateEvent", System.currentTimeMillis() - 8 * DAY).commit();
        manager = manager();
        manager.blockAppRate();
        assertFalse(manager.isAppRateTriggered());
        assertFalse(manager().isAppRateTriggered());
    }

    @Test
    public void onlyEventsInsideTheWindowsCount() {
        // Inside the 30-day window only four starts and three mounts remain, and neither exceeds
        // its limit.
        prefs.edit()
                .putLong("lastRequestDateEvent", System.currentTimeMillis() - 8 * DAY)
                // six starts and four mounts, but two starts and one mount older than the 30-day window
                .putString("appStartEventList", events(DAY, DAY, DAY, DAY, 40 * DAY, 40 * DAY))
                .putString("mountEventList", events(DAY, DAY, DAY, 40 * DAY))
                .commit();
        assertFalse(manager().isAppRateTriggered());

        prefs.edit()
                .putString("appStartEventList", events(DAY, DAY, DAY, DAY, DAY, DAY))
                .putString("mountEventList", events(DAY, DAY, DAY, DAY))
                .commit();
        assertTrue(manager().isAppRateTriggered());

        // the first request interval counts from the first start
        prefs.edit().remove("lastRequestDateEvent").commit();
        assertFalse(manager().isAppRateTriggered());
    }

    @Test
    public void shownToBuyersOrAfterTheFreemiumLimit() {
        prefs.edit()
                .putLong("lastRequestDateEvent", System.currentTimeMillis() - 8 * DAY)
                .putString("appStartEventList", events(DAY, DAY, DAY, DAY, DAY, DAY))
                .putString("mountEventList", events(DAY, DAY, DAY, DAY))
                .commit();
        AppRateManager manager = manager();
        // The counts pass every limit, yet with no purchase list and no freemium use the prompt
        // stays hidden.
        assertFalse(manager.shouldShowAppRate());

        manager.setListeners(Collections.singletonList(purchase(PurchaseState.NOT_PURCHASED)));
        assertFalse("an unpaid item is no purchase", manager.shouldShowAppRate());
        manager.setListeners(Collections.singletonList(purchase(PurchaseState.PURCHASED)));
        assertTrue(manager.shouldShowAppRate());

        // With no purchases again, the freemium count alone must exceed 3.
        manager.setListeners(Collections.<Purchase2>emptyList());
        for (int i = 0; i < 3; i++) manager.registerEvent2("freemiumUsed");
        assertFalse("three freemium mounts do not exceed the limit of 3", manager.shouldShowAppRate());
        manager.registerEvent2("freemiumUsed");
        assertTrue(manager.shouldShowAppRate());
    }
}
