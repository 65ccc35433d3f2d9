/*
 * Opens three info screens from the drawer one after another and checks that each shows the
 * matching string resources in its title, body and footer views. Each table row holds a drawer
 * item id and then the title, body and footer string ids, which the loop reads as page[0] to
 * page[3].
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import com.torvibex.tcplugins_ntfs_rp.R;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.RootScreens;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The info pages show their title, text and footer. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    /**
     * The id must name a TextView on that page, and a missing view ends in a NullPointerException.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void infoPagesShowTheirTexts() {
        RootActivity activity = RootScreens.start().get();
        int[][] pages = {
                {R.id.nav_html, StringIds.html_info_title, StringIds.html_info_body, StringIds.html_info_footer},
                {R.id.nav_html_info, StringIds.htmlInfoTitle, StringIds.htmlInfoBody, StringIds.htmlInfoFooter},
                {R.id.nav_html_info_dialog, StringIds.info_dialog_title, StringIds.title_now_you_can_use, StringIds.html_home_page},
        };
        for (int[] page : pages) {
            View view = RootScreens.open(activity, page[0]).getView();
            assertEquals(activity.getString(page[1]), text(view, ViewIds.titleText));
            assertEquals(activity.getString(page[2]), text(view, ViewIds.bodyText));
            assertEquals(activity.getString(page[3]), text(view, ViewIds.footerText));
        }
    }
}
