/*
 * Seeds StandInStore with a paid ntfs purchase that has only an order reference, then starts the
 * root activity and waits for PurchaseDialog to appear by itself. It checks that the dialog title
 * names the product and that the positive button starts a chooser wrapping a SENDTO mail whose
 * text holds the order line. StandInStore is reset through the class itself, so the test resets it
 * before it starts and after it ends.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.StandInStore;
import com.torvibex.tcplugins_ntfs_rp.R;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.RootScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A purchase the store never issued (no store order id) unlocks nothing; the app tells the
 * user and offers to write to support.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogTest {

    @After
    public void tearDown() {
        StandInStore.reset();
    }

    @Test
    public void fakePurchaseIsRefusedAndOffersSupportMail() throws Exception {
        StandInStore.reset();
        StandInStore.markPaid("ntfs", "1234-5678");
        RootActivity activity = RootScreens.start().get();

        Fragment dialog = null;
        // The dialog does not appear at once after start, so the loop advances the main looper 20
        // ms at a time for up to 10 s. It looks the dialog up by the tag
        // PurchaseDialog.class.toString().
        long end = System.currentTimeMillis() + 10000;
        while (dialog == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(5);
            dialog = activity.getSupportFragmentManager().findFragmentByTag(PurchaseDialog.class.toString());
        }
        assertNotNull(dialog);
        AlertDialog alert = (AlertDialog) ((PurchaseDialog) dialog).getDialog();
        // The title format is filled with the display name NTFS, not the product id ntfs.
        assertEquals(activity.getString(R.string.purchaseTitleFormat, "NTFS"),
                ((android.widget.TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The order reference must sit on its own line, followed by a blank line before the prompt
        // text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nOrder: 1234-5678\n\nPlease describe"));

    }
}
