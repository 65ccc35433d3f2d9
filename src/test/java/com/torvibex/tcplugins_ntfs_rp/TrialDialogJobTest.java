/*
 * Tests the trial dialog RootActivity shows for an unmounted NTFS volume. setUp resets the storage
 * and bridge state, creates a UsbDrive over a temporary folder and stops the started activity. It
 * then hands in the drive's attach intent through newIntent, resumes, and waits for
 * VolumeRepository to list the volume. openTrialDialog opens the dialog through onVolumeDetached
 * and finds it by TrialFragment.fragmentTag. The tests follow the Google trial to its error
 * dialog, the buy buttons to a cancelled purchase, and a one-volume freemium countdown to a mount.
 * FreemiumPolicy.MAX_VOLUMES is a static field, so setUp saves it and tearDown puts it back.
 */
package com.torvibex.tcplugins_ntfs_rp;

import static com.galmefen.storage_sdk.StorageTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.StandInStore;
import com.galmefen.storage_sdk.StorageTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.billing.ProductType;
import app.billing.Purchase2;
import app.ui2.MessageDialog;
import app.ui2.TrialFragment;
import drive.ShadowNativeBridge;
import freemium.FreemiumPolicy;
import launcher.UsbDrive;
import ui.BillingFragment;
import volume.VolumeInfo;
import volume.VolumeRepository;

/**
 * The trial dialog for a volume the user does not own: the Google-account trial signs in (the
 * sign-in screen answers with the local account), asks the licence client, is refused, and the
 * dialog shows the error; the buy buttons lead to the purchase flow; for NTFS the freemium
 * countdown ends in a mount.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialDialogJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<RootActivity> controller;
    private RootActivity activity;
    private VolumeInfo volume;
    private int countdown;

    @Before
    public void setUp() throws Exception {
        // Saved before any test lowers it, and restored in tearDown so later tests see the
        // original limit.
        countdown = FreemiumPolicy.MAX_VOLUMES;
        // reset returns the application context, which the UsbDrive below is built on.
        Context app = StorageTestSupport.reset();
        ShadowNativeBridge.reset();
        UsbDrive drive = new UsbDrive(app, tmp.newFolder("drive").getPath());
        controller = RootScreens.start();
        activity = controller.get();
        // the drive is plugged in while another app is in front; the system then brings the plug-in up
        controller.pause().stop();
        RootScreens.settle();
        // The intent returned by attach is pointed at RootActivity with setClass and delivered
        // through newIntent while the activity is stopped; the resume that follows lets the
        // activity process it.
        Intent attached = drive.attach(null);
        attached.setClass(app, RootActivity.class);
        controller.newIntent(attached);
        controller.restart().resume();
        RootScreens.settle();
        // await wraps the load; taking index 0 relies on the drive's volume being the first one
        // listed.
        volume = await(() -> VolumeRepository.loadVolumes(true))[0];
        // An NTFS volume that is not mounted is the precondition all three tests build on.
        assertEquals(VolumeInfo.VolumeType.VOLUME_NTFS, volume.getType());
        assertFalse(volume.isMounted());
    }

    @After
    public void tearDown() {
        // the app is closed: a trial dialog still up stops its countdown, which would mount in a later test
        controller.pause().stop().destroy();
        FreemiumPolicy.MAX_VOLUMES = countdown;
    }

    /** The person picks the volume on the Volumes screen. */
    private BillingFragment openTrialDialog() {
        // Calling onVolumeDetached with the unmounted volume is how the dialog is opened here, and
        // settle lets its fragment be added.
        activity.onVolumeDetached(volume);
        RootScreens.settle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(TrialFragment.fragmentTag);
        assertTrue(dialog instanceof BillingFragment);
        return (BillingFragment) dialog;
    }

    private static View view(Fragment dialog, int id) {
        // assertNotNull gives a clear failure when an id is missing from the dialog's layout.
        View view = dialog.getView().findViewById(id);
        assertNotNull(view);
        return view;
    }

    @Test
    public void theGoogleTrialSignsInIsRefusedAndTheDialogShowsTheError() throws Exception {
        BillingFragment dialog = openTrialDialog();
        Button start = (Button) view(dialog, R.id.startTrial);
        // Button texts are compared with literal English strings, so these checks depend on the
        // default-locale resources.
        assertEquals("Start free trial", start.getText().toString());
        start.performClick();
        RootScreens.settle();
        Button google = (Button) view(dialog, R.id.googlePlusTrial);
        // The Google option is shown or hidden through the button's parent container, so the
        // parent's visibility is what is checked.
        assertEquals(View.VISIBLE, ((View) google.getParent()).getVisibility());
        google.performClick();
        RootScreens.settle();

        // the Google sign-in screen: the person picks the local account
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(signIn);
        // The request's own intent is passed back as the result data with RESULT_OK.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        // Up to five more settle rounds, about 1.5 s of looper time each, give the licence
        // exchange time to produce the error dialog.
        for (int i = 0; i < 5 && activity.getSupportFragmentManager().findFragmentByTag("START_TRIAL_ERROR") == null; i++) {
            RootScreens.settle();
        }

        Fragment error = activity.getSupportFragmentManager().findFragmentByTag("START_TRIAL_ERROR");
        assertTrue(error instanceof MessageDialog);
        assertEquals("The trial could not be started.", error.getArguments().getString("MESSAGE_STRING_KEY"));
        // signed in with the local Google account, whose sign-in code the licence server refused
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("google_id_e", null));
        assertTrue(activity.getSharedPreferences("lsl_google_signin_prefs3", Context.MODE_PRIVATE).contains("KEY_LAST_BAD_TOKEN"));
        // A refused trial must leave the volume unmounted.
        assertFalse(VolumeRepository.loadVolumes(true)[0].isMounted());
    }

    @Test
    public void theBuyButtonsLeadToThePurchaseFlow() throws Exception {
        BillingFragment dialog = openTrialDialog();
        Button specific = (Button) view(dialog, R.id.buySpecific);
        Button fullPack = (Button) view(dialog, R.id.buyFullPack);
        assertEquals(View.VISIBLE, specific.getVisibility());
        assertTrue(specific.getText().toString().startsWith("Buy NTFS for "));
        assertEquals(View.VISIBLE, fullPack.getVisibility());
        // Each buy button carries its Purchase2 as the view tag, and the tag's product type tells
        // which product the button sells.
        assertEquals(ProductType.NTFS, ((Purchase2) specific.getTag()).getType());
        assertEquals(ProductType.FULLPACK, ((Purchase2) fullPack.getTag()).getType());

        specific.performClick();
        RootScreens.settle();
        // the person leaves the store's purchase screen unpaid: the purchase is cancelled
        assertTrue(StandInStore.leavePurchaseScreen());
        RootScreens.settle();
        assertEquals("The purchase was cancelled. Nothing was bought.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNtfsCountdownEndsInAMount() throws Exception {
        // With the limit lowered to one volume, this volume's countdown is expected to run to a
        // mount.
        FreemiumPolicy.MAX_VOLUMES = 1;
        BillingFragment dialog = openTrialDialog();
        TextView timer = (TextView) view(dialog, R.id.freemiumTimer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // the countdown's thread mounts and dismisses the dialog, whose removal the main thread does after
        StorageTestSupport.idleUntil(() -> VolumeRepository.loadVolumes(true)[0].isMounted()
                && activity.getSupportFragmentManager().findFragmentByTag(TrialFragment.fragmentTag) == null);
    }
}
