/*
 * Supplies the base info fragment with a title resource and with body and footer text that
 * Html.fromHtml parses from HTML string resources, so their markup shows as styled text.
 * newInstance stores the caption argument.
 */
package app.ui2;

import android.os.Bundle;
import android.text.Html;

import com.torvibex.tcplugins_ntfs_rp.StringIds;

public class HtmlFragment extends BaseInfoFragment {
    public static HtmlFragment newInstance(String caption) {
        HtmlFragment instance = new HtmlFragment();

        Bundle args = new Bundle();
        args.putString("caption", caption);
        instance.setArguments(args);

        return instance;
    }

    @Override
    protected int getTitleRes() {
        return StringIds.html_info_title;
    }

    @Override
    protected CharSequence getBodyText() {
        return Html.fromHtml(getString(StringIds.html_info_body));
    }

    @Override
    protected CharSequence getFooterText() {
        return Html.fromHtml(getString(StringIds.html_info_footer));
    }
}
