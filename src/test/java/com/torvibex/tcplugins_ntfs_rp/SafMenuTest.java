/*
 * Checks the Storage Access Framework menu on the Volumes screen. DocumentsUi.install registers a
 * document picker with the application, which makes the menu visible. The pick button then starts
 * an activity for result whose EXTRA_INTENT wraps ACTION_OPEN_DOCUMENT, and feeding back a
 * document URI under the app's provider authority makes the activity start an ACTION_VIEW. The
 * manual-attach button is judged by scanning the posted notifications for an expected title.
 * Without the picker, SafChecker reports disabled and nothing is started for a result.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import launcher.DocumentsUi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With the device's document picker present, the Volumes screen has the SAF menu; "pick" opens the
 * picker for a document, and the picked document is handed to a viewer; "manual attach" explains itself in
 * a notification. Without a picker there is no menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SafMenuTest {

    @Test
    public void pickedDocumentGoesToAViewerAndManualAttachNotifies() {
        // Installed before RootScreens.start, so the picker is already present when the activity
        // is created.
        DocumentsUi.install(RuntimeEnvironment.getApplication());
        RootActivity activity = RootScreens.start().get();
        View menu = activity.findViewById(R.id.saf_menu);
        assertNotNull(menu);
        assertEquals(View.VISIBLE, menu.getVisibility());

        activity.findViewById(R.id.saf_pick_file).performClick();
        // The started request is a wrapper, and the actual picker intent travels in its
        // EXTRA_INTENT extra.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        String authority = activity.getString(StringIds.providerAuthority);
        // The picked document has id "USB/usb1/notes.txt" under the app's own provider authority,
        // built with DocumentsContract.
        Intent picked = new Intent().setData(DocumentsContract.buildDocumentUri(authority, "USB/usb1/notes.txt"));
        // receiveResult matches the stored request by its intent, so the activity gets back its
        // own request code in onActivityResult.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked);
        RootScreens.settle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertNotNull(view.getData());

        activity.findViewById(R.id.saf_manual_attach).performClick();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean explained = false;
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // Any notification may match. String.valueOf turns a missing title into the text
            // "null" instead of throwing, and the loop ORs the matches so the order of
            // notifications does not matter.
            explained |= activity.getString(StringIds.R0).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        assertTrue(explained);
    }

    @Test
    public void noPickerNoMenu() {
        RootActivity activity = RootScreens.start().get();
        View menu = activity.findViewById(R.id.saf_menu);
        // Either the view is absent from the layout or it is not visible; both count as no menu.
        assertTrue(menu == null || menu.getVisibility() != View.VISIBLE);
        assertFalse(saf.SafChecker.isEnabled(activity));
        // Null means nothing was started for a result during start-up.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
