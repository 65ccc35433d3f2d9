/*
 * Concrete info screen whose title, body and footer all come from fixed string resources, with
 * body and footer parsed as HTML. newInstance stores the caption that BaseInfoFragment's onStart
 * applies.
 */
package app.ui2;

import android.os.Bundle;
import android.text.Html;

import com.torvibex.tcplugins_ntfs_rp.StringIds;

public class HtmlInfoFragment extends BaseInfoFragment {
	/**
	 * BaseInfoFragment's onStart reads the caption under this same "caption" key.
	 */
	public static HtmlInfoFragment newInstance(String titleCaption) {
		final HtmlInfoFragment infoFrag = new HtmlInfoFragment();
		final Bundle arg = new Bundle();
		arg.putString("caption", titleCaption);
		infoFrag.setArguments(arg);
		return infoFrag;
	}

	@Override protected int getTitleRes() { return StringIds.htmlInfoTitle; }

	@Override protected CharSequence getBodyText() {
		return Html.fromHtml(getString(StringIds.htmlInfoBody));
	}

	@Override protected CharSequence getFooterText() {
		return Html.fromHtml(getString(StringIds.htmlInfoFooter));
	}
}
