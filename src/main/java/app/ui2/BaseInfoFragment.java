/*
 * Template for info screens. onCreateView inflates one layout and asks the subclass for body text,
 * a title resource formatted through titleFormat, and footer text, which goes into the TextView
 * returned by AppUtils.setupTextLink. onStart then sets the activity title from the "caption"
 * argument when arguments exist.
 */
package app.ui2;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.AppUtils;

import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

/**
 * A fragment with a title, body text and footer text supplied by subclasses.
 * The activity title is taken from the "caption" argument.
 */
abstract class BaseInfoFragment extends Fragment {
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(LayoutIds.baseInfoLayout, container, false);
		((TextView)view.findViewById(ViewIds.bodyText)).setText(getBodyText());
		((TextView)view.findViewById(ViewIds.titleText)).setText(getString(StringIds.titleFormat, getString(getTitleRes())));
		AppUtils.setupTextLink(getContext(), view, ViewIds.footerText, true).setText(getFooterText());
		return view;
	}

	@Override public void onStart() {
		super.onStart();
		final BaseBundle args = getArguments();
		if(args != null) {
			getActivity().setTitle(args.getString("caption"));
		}
	}

	/**
	 * Must be a string resource id, since onCreateView passes it to getString.
	 */
	protected abstract int getTitleRes();
	protected abstract CharSequence getBodyText();
	protected abstract CharSequence getFooterText();
}
