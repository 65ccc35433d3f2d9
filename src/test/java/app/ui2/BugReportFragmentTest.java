/*
 * Drives the bug report dialog opened from the drawer by filling its views, clicking Send and
 * reading the activity's started intents. A complete form starts a chooser wrapping an
 * ACTION_SENDTO mail to the support address, with the form text in its body. An incomplete form
 * starts nothing, shows the invalid-form toast and tags each missing required view with "error".
 * Editing a field clears its tag. open must run before fill, because fill writes through the form
 * field that open sets.
 */
package app.ui2;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.torvibex.tcplugins_ntfs_rp.R;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.RootScreens;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.view.View;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bug report form refuses missing fields and otherwise sends an e-mail to support with the form's text. */
@RunWith(RobolectricTestRunner.class)
public class BugReportFragmentTest {

    private RootActivity activity;
    private View form;

    private View open() {
        activity = RootScreens.start().get();
        // Takes any activity start made while the root screen came up, so later checks see only
        // what Send starts.
        shadowOf(activity).getNextStartedActivity();
        RootScreens.open(activity, R.id.nav_bug_report);
        // The form lives in a dialog fragment found by its tag, not in the content frame, so its
        // view is taken from that fragment.
        BugReportFragment dialog = (BugReportFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BugReportFragment.DIALOG_TAG);
        form = dialog.getView();
        return form;
    }

    private void fill(String summary, String name, String email) {
        ((EditText) form.findViewById(ViewIds.SUMMARY_FIELD)).setText(summary);
        ((EditText) form.findViewById(ViewIds.NAME_FIELD)).setText(name);
        ((EditText) form.findViewById(ViewIds.EMAIL_FIELD)).setText(email);
        ((Spinner) form.findViewById(ViewIds.CATEGORY_SPINNER)).setSelection(1);
        ((Spinner) form.findViewById(ViewIds.SEVERITY_SPINNER)).setSelection(2);
    }

    @Test
    public void filledFormSendsMailToSupport() {
        open();
        fill("Drive not listed", "Ann", "ann@example.org");
        form.findViewById(ViewIds.SEND_BUTTON).performClick();

        // The mail goes out through a chooser started for a result, and the SENDTO intent rides
        // inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The recipient is the support string resource, sent as a one-element array.
        assertArrayEquals(new String[] {activity.getString(StringIds.SUPPORT_EMAIL)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Drive not listed"));
        assertTrue(body, body.contains("ann@example.org"));
    }

    @Test
    public void eachMissingFieldIsRefusedAndMarked() {
        open();
        form.findViewById(ViewIds.SEND_BUTTON).performClick();
        // An empty form starts nothing for a result and instead shows the toast.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(StringIds.INVALID_FORM_MESSAGE), ShadowToast.getTextOfLatestToast());
        for (int id : new int[] {ViewIds.SUMMARY_FIELD, ViewIds.NAME_FIELD, ViewIds.EMAIL_FIELD,
                ViewIds.CATEGORY_SPINNER, ViewIds.SEVERITY_SPINNER}) {
            assertEquals("error", form.findViewById(id).getTag());
        }
        // the optional fields are not required
        assertNull(form.findViewById(ViewIds.DEVICE_FIELD).getTag());

        // one field left empty still refuses; typing into it clears its mark
        fill("Drive not listed", "Ann", "");
        form.findViewById(ViewIds.SEND_BUTTON).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("error", form.findViewById(ViewIds.EMAIL_FIELD).getTag());
        // The summary was filled, so it has lost the tag it got on the first click, while the
        // empty e-mail field keeps its tag.
        assertNull(form.findViewById(ViewIds.SUMMARY_FIELD).getTag());

        ((Spinner) form.findViewById(ViewIds.SEVERITY_SPINNER)).setSelection(0);
        ((EditText) form.findViewById(ViewIds.EMAIL_FIELD)).setText("ann@example.org");
        // Setting text alone clears the tag, before any new click.
        assertNull(form.findViewById(ViewIds.EMAIL_FIELD).getTag());
        form.findViewById(ViewIds.SEND_BUTTON).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // With severity back at position 0, the form is refused again and that spinner is tagged
        // as missing.
        assertEquals("error", form.findViewById(ViewIds.SEVERITY_SPINNER).getTag());
    }
}
