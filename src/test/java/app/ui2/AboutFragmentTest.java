/*
 * Opens About from the drawer and checks its version text and its links text, which must not be
 * empty. It then taps the hidden trigger and shows that test mode starts on the tenth quick tap
 * and not before.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torvibex.tcplugins_ntfs_rp.R;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.RootScreens;
import com.torvibex.tcplugins_ntfs_rp.TestModeActivity;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About shows the version and its links, and ten quick taps open test mode. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void showsVersionAndTenTapsOpenTestMode() {
        RootActivity activity = RootScreens.start().get();
        View about = RootScreens.open(activity, R.id.nav_about).getView();
        assertEquals("Version 5.0.0.3", ((TextView) about.findViewById(ViewIds.versionText)).getText().toString());
        assertTrue(((TextView) about.findViewById(ViewIds.linkText)).getText().length() > 0);
        // Drains an activity start left over from startup, so the null check after nine taps sees
        // only what the taps started.
        shadowOf(activity).getNextStartedActivity();

        View trigger = about.findViewById(ViewIds.testModeTrigger);
        // Nine taps must start nothing, and the next click is the one that opens TestModeActivity.
        for (int i = 0; i < 9; i++) trigger.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        trigger.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestModeActivity.class.getName(), started.getComponent().getClassName());
    }
}
