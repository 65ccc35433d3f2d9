/*
 * Drives RootActivity.onActivityResult with the request codes the activity keeps in private static
 * fields, which are read by reflection. One test posts news counts through
 * AppUtils.startPendingResultSimple and watches the drawer's news item. Another stops the activity
 * and checks that a billing result waits in the private pendingResults queue until a restart and
 * resume drain it. The third sends the bug-report request code and expects the report dialog to go
 * away. RootScreens.settle follows each step so posted results and fragment transactions finish
 * before the assertions.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.content.Intent;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.ui2.BugReportFragment;
import app.ui2.PurchaseFragment;
import app.util.AppUtils;

import android.os.Bundle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * onActivityResult's routing: each pending result the app sends itself reaches its handler by its request
 * code, and results that arrive while the activity cannot take them wait for onResumeFragments.
 */
@RunWith(RobolectricTestRunner.class)
public class RootActivityResultRoutingTest {

    private static int code(String field) {
        // Reads a private static int of RootActivity by name, such as newsRequestCode; a renamed
        // field makes this lookup throw.
        return ReflectionHelpers.getStaticField(RootActivity.class, field);
    }

    private static MenuItem newsItem(RootActivity activity) {
        // The news item sits in the navigation drawer's menu, so its visibility is the visible
        // effect of the news-count result.
        return ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.nav_news);
    }

    @Test
    public void newsCountReachesTheDrawerItem() {
        RootActivity activity = RootScreens.start().get();
        Bundle count = new Bundle();
        count.putInt("ARG_NEWS_COUNT", 3);
        // A count of 3 is expected to show the item; the same Bundle is then reused with 0 to hide
        // it, so both directions of the toggle are covered.
        AppUtils.startPendingResultSimple(activity, "UPDATE_NEWS_ITEM", code("newsRequestCode"), count, false);
        RootScreens.settle();
        assertTrue(newsItem(activity).isVisible());

        count.putInt("ARG_NEWS_COUNT", 0);
        AppUtils.startPendingResultSimple(activity, "UPDATE_NEWS_ITEM", code("newsRequestCode"), count, false);
        RootScreens.settle();
        assertFalse(newsItem(activity).isVisible());
    }

    @Test
    public void resultsWaitWhileTheActivityCannotTakeThem() {
        ActivityController<RootActivity> controller = RootScreens.start();
        RootActivity activity = controller.get();
        RootScreens.open(activity, R.id.nav_purchases);
        // Pausing, saving instance state and stopping puts the activity past the point where
        // fragment transactions may be committed, which is the state in which results have to be
        // queued.
        controller.pause().saveInstanceState(new Bundle()).stop();

        // a purchase list arriving now is queued, not applied
        PurchaseFragment purchases = (PurchaseFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PurchaseFragment.class.getName());
        assertNotNull(purchases);
        Intent data = new Intent();
        // The billing-exception extra is present but null, and the result code 0 is
        // Activity.RESULT_CANCELED.
        data.putExtra("ARG_BILLING_EXCEPTION", (java.io.Serializable) null);
        // onActivityResult is protected, so it is reached by reflection with explicit parameter
        // types.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, code("billingRequestCode")),
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
        // This holds the activity's own queue instance, so the emptiness check after resuming sees
        // that same object drained.
        java.util.Queue<?> pending = ReflectionHelpers.getField(activity, "pendingResults");
        assertFalse(pending.isEmpty());

        // Restarting and resuming goes through onResumeFragments, and settle lets the queued
        // result be handled there.
        controller.restart().resume();
        RootScreens.settle();
        assertTrue(pending.isEmpty());
    }

    @Test
    public void bugReportResultClosesTheReportDialog() {
        RootActivity activity = RootScreens.start().get();
        RootScreens.open(activity, R.id.nav_bug_report);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(BugReportFragment.DIALOG_TAG));
        // A null Intent with result code 0 takes the path where no data came back; the dialog is
        // still expected to close.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, BugReportFragment.REQUEST_SEND),
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(Intent.class, null));
        RootScreens.settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(BugReportFragment.DIALOG_TAG));
    }
}
