/*
 * Starts RootActivity and checks that the navigation menu holds eleven items. Ten of them are
 * opened in turn through RootScreens.open; for each, the test checks the returned fragment's class
 * and that the activity title equals the item's title. The bug report item is checked on its own,
 * because it is found by BugReportFragment.DIALOG_TAG in the fragment manager rather than through
 * the returned fragment.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.torvibex.tcplugins_ntfs_rp.screen.VolumesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui2.AboutFragment;
import app.ui2.BugReportFragment;
import app.ui2.HtmlFragment;
import app.ui2.HtmlInfoDialog;
import app.ui2.HtmlInfoFragment;
import app.ui2.NewsListFragment;
import app.ui2.OptionsFragment;
import app.ui2.PurchaseFragment;
import app.ui2.SettingsFragment;
import app.ui2.TitledFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The drawer's eleven items each open their screen, titled by the item. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void eachDrawerItemOpensItsScreen() {
        RootActivity activity = RootScreens.start().get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        assertEquals(11, menu.size());

        // Pairs of menu id and expected fragment class; ten pairs plus the bug report account for
        // the eleven items counted above.
        Object[][] screens = {
                {R.id.nav_settings, SettingsFragment.class},
                {R.id.nav_html_info_dialog, HtmlInfoDialog.class},
                {R.id.nav_about, AboutFragment.class},
                {R.id.nav_html_info, HtmlInfoFragment.class},
                {R.id.nav_html, HtmlFragment.class},
                {R.id.nav_purchases, PurchaseFragment.class},
                {R.id.nav_news, NewsListFragment.class},
                {R.id.nav_options, OptionsFragment.class},
                {R.id.nav_titled, TitledFragment.class},
                {R.id.nav_volumes, VolumesFragment.class},
        };
        for (Object[] screen : screens) {
            int id = (Integer) screen[0];
            Fragment shown = RootScreens.open(activity, id);
            // isInstance also accepts subclasses, and a null result fails with a message naming
            // the expected class.
            assertTrue(screen[1] + " expected, got " + shown, ((Class<?>) screen[1]).isInstance(shown));
            // Checked after every open, so a screen that keeps the previous title fails on its own
            // item.
            assertEquals(menu.findItem(id).getTitle().toString(), activity.getTitle().toString());
        }

        // The return value is ignored here; only the tagged dialog is checked.
        RootScreens.open(activity, R.id.nav_bug_report);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(BugReportFragment.DIALOG_TAG));
    }
}
