/*
 * Info dialog whose layout comes from BaseInfoFragment; it supplies the title resource and
 * HTML-rendered body and footer strings, and makes the purcase_dialog_buy_credit text view a link.
 */
package app.ui2;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.AppUtils;

import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

public class HtmlInfoDialog extends BaseInfoFragment {
	public static HtmlInfoDialog newInstance(String caption) {
		HtmlInfoDialog f = new HtmlInfoDialog();
		Bundle args = new Bundle();
		args.putString("caption", caption);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base view is built first, since setupTextLink looks up the text view inside it.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		AppUtils.setupTextLink(getContext(), view, ViewIds.purcase_dialog_buy_credit, true);
		return view;
	}

	@Override
	protected int getTitleRes() {
		return StringIds.info_dialog_title;
	}

	@Override
	protected CharSequence getBodyText() {
		return Html.fromHtml(getString(StringIds.title_now_you_can_use));
	}

	@Override
	protected CharSequence getFooterText() {
		return Html.fromHtml(getString(StringIds.html_home_page));
	}
}
