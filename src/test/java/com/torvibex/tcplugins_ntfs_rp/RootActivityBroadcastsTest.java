/*
 * Sends RootActivity local broadcasts and checks the dialogs its receivers put up in response.
 * Each test starts the activity through RootScreens.start. The helper send then posts an intent on
 * the application's LocalBroadcastManager and settles the main looper, so the receiver and any
 * dialog or fragment transaction have run before the assertions read them.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.app.Dialog;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ui2.PurchaseDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** RootActivity's local-broadcast receivers: a wait dialog while a drive is attached, and the fake-purchase dialog. */
@RunWith(RobolectricTestRunner.class)
public class RootActivityBroadcastsTest {

    private static void send(RootActivity activity, Intent intent) {
        // LocalBroadcastManager.sendBroadcast delivers on the main looper rather than inside this
        // call, so the settle that follows is what lets the receiver actually run.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
        RootScreens.settle();
    }

    @Test
    public void attachProgressShowsAWaitDialogUntilItEnds() {
        RootActivity activity = RootScreens.start().get();
        send(activity, new Intent("ACTION_USB_ATTACHING_IS_STARTED"));
        // getLatestDialog returns the most recently shown dialog, so the wait dialog must be the
        // last one shown after the start broadcast.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertNotNull(wait);
        assertTrue(wait.isShowing());
        // The same Dialog object is checked after the finish broadcast, so showing a new dialog
        // instead of dismissing this one would fail the test.
        send(activity, new Intent("ACTION_USB_ATTACHING_IS_FINISHED"));
        assertFalse(wait.isShowing());
    }

    @Test
    public void aFakePurchaseOpensThePurchaseDialog() {
        RootActivity activity = RootScreens.start().get();
        send(activity, new Intent("ACTION_FOUND_FAKE_PURCHASES")
                .putExtra("EXTRA_PURCHASE_TYPE", "NTFS")
                .putExtra("EXTRA_ORDER_ID", "GPA.0000"));
        // Class.toString yields "class " followed by the full name, so the lookup matches only a
        // fragment added under exactly that tag string.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PurchaseDialog.class.toString()));
    }
}
