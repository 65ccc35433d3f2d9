/*
 * Follows RootActivity's start-up gate, which rests on two agreement flags in the default shared
 * preferences. With neither flag set, the activity finishes and starts the privacy-policy screen.
 * Accepting that screen sets its flag and starts the EULA screen, and accepting the EULA starts
 * RootActivity again, which now stays open and shows VolumesFragment. nextStarted idles the main
 * looper before popping the application's next started intent, so starts made from posted work are
 * caught, and each call consumes exactly one start.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.torvibex.tcplugins_ntfs_rp.screen.VolumesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.util.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start goes through the privacy policy and the EULA to the Volumes screen; the next start goes straight there. */
@RunWith(RobolectricTestRunner.class)
public class RootActivityStartTest {

    private static Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns and gives null when nothing was
        // started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstStartAsksBothAgreementsThenShowsVolumes() {
        // setup runs create through resume; with no flags stored, the activity is expected to be
        // finishing already.
        ActivityController<RootActivity> first = Robolectric.buildActivity(RootActivity.class).setup();
        assertTrue(first.get().isFinishing());
        Intent policy = nextStarted();
        assertEquals(AgreementPrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());

        AgreementPrivacyPolicyActivity policyScreen =
                Robolectric.buildActivity(AgreementPrivacyPolicyActivity.class, policy).setup().get();
        assertEquals(policyScreen.getString(StringIds.privacyActivityTitle), policyScreen.getTitle().toString());
        // Clicking accept must both store the flag, read back through AppUtils, and finish the
        // screen, and only then start the EULA screen.
        policyScreen.findViewById(ViewIds.acceptButton).performClick();
        assertTrue(AppUtils.hasAgreedPrivacyPolicy(policyScreen));
        assertTrue(policyScreen.isFinishing());
        Intent eula = nextStarted();
        assertEquals(AgreementEULAActivity.class.getName(), eula.getComponent().getClassName());

        AgreementEULAActivity eulaScreen = Robolectric.buildActivity(AgreementEULAActivity.class, eula).setup().get();
        eulaScreen.findViewById(ViewIds.acceptButton).performClick();
        assertTrue(AppUtils.hasAgreedEula(eulaScreen));
        Intent root = nextStarted();
        assertEquals(RootActivity.class.getName(), root.getComponent().getClassName());
        assertTrue(eulaScreen.isFinishing());

        // The intent the EULA screen started is used for the real start, and settle lets
        // VolumesFragment be placed in content_frame.
        RootActivity main = Robolectric.buildActivity(RootActivity.class, root).setup().get();
        RootScreens.settle();
        assertFalse(main.isFinishing());
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof VolumesFragment);
    }

    @Test
    public void nextStartGoesStraightToVolumes() {
        // RootScreens.start stores both flags before building the activity, so no other activity
        // should be started at all.
        RootActivity main = RootScreens.start().get();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof VolumesFragment);
        // the channel the app's notifications go to
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id comes from R.string.tc_notification_channel_id, and the channel is
        // expected to exist once start-up has run.
        assertNotNull(notifications.getNotificationChannel(main.getString(R.string.tc_notification_channel_id)));
    }

    /** Accepting the EULA first still asks for the privacy policy, and only both together open the main screen. */
    @Test
    public void eitherAgreementAloneDoesNotOpenTheMainScreen() {
        // Only the privacy flag is true here, so the policy screen is skipped and the EULA screen
        // comes first; commit writes synchronously, so the activity built next already sees the
        // value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("privacy_policy_agreed_2018_06", true).commit();
        Robolectric.buildActivity(RootActivity.class).setup();
        Intent eula = nextStarted();
        assertEquals(AgreementEULAActivity.class.getName(), eula.getComponent().getClassName());

        // The flags are then swapped to privacy false and EULA true, and the policy screen is
        // expected next. Because the EULA flag is already set, accepting the policy goes straight
        // to RootActivity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("privacy_policy_agreed_2018_06", false)
                .putBoolean("eula_agreed_2019_01", true).commit();
        Robolectric.buildActivity(RootActivity.class).setup();
        Intent policy = nextStarted();
        assertEquals(AgreementPrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());
        AgreementPrivacyPolicyActivity policyScreen =
                Robolectric.buildActivity(AgreementPrivacyPolicyActivity.class, policy).setup().get();
        policyScreen.findViewById(ViewIds.acceptButton).performClick();
        assertEquals(RootActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
