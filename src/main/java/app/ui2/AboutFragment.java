/*
 * Builds the About screen: a version line, an optional privacy-policy subtitle, a link line, one
 * of two notices chosen by AppUtils.isTelevision, and a hidden trigger that opens
 * TestModeActivity. newInstance stores the title in the arguments. onCreateView fills the views
 * from string resources and AppUtils helpers, and onStart copies the title to the hosting
 * activity. The tap counter inside the trigger's listener is the only state kept between calls.
 */
package app.ui2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.AppUtils;

import com.torvibex.tcplugins_ntfs_rp.DimenIds;
import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.TestModeActivity;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

/**
 * The "About" screen showing the app version and related notices.
 */
public class AboutFragment extends Fragment {
	/**
	 * The title travels in the arguments under "caption"; onStart reads the same key, so a rename
	 * must change both places.
	 */
	public static AboutFragment newInstance(String titleCaption) {
		final AboutFragment aboutFrag = new AboutFragment();
		final Bundle arg = new Bundle();
		arg.putString("caption", titleCaption);
		aboutFrag.setArguments(arg);
		return aboutFrag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds.aboutLayout, container, false);

		// The version number is a fixed literal passed into the versionFormat resource. The debug
		// label is appended after a space only when the showDebugLabelKey boolean resource is
		// true.
		StringBuilder sb = new StringBuilder(getString(StringIds.versionFormat, "5.0.0.3"));
		if (getResources().getBoolean(DimenIds.showDebugLabelKey)) {
			sb.append(' ');
			sb.append(getString(StringIds.debugLabel));
		}
		((TextView)view.findViewById(ViewIds.versionText)).setText(sb.toString());

		String privacyPolicyUrl = getString(StringIds.privacyPolicyText);
		TextView subtitleTextView = view.findViewById(ViewIds.subtitleText);
		// An empty or missing privacy policy string sets the subtitle to GONE, so it takes no
		// layout space.
		if(!TextUtils.isEmpty(privacyPolicyUrl)) {
			subtitleTextView.setText(getString(StringIds.privacyPolicyFormat, privacyPolicyUrl));
			subtitleTextView.setVisibility(View.VISIBLE);
		} else {
			subtitleTextView.setVisibility(View.GONE);
		}

		//---------- Ten quick taps on the trigger view open the test mode screen ----------------
		final View testTrigger = view.findViewById(ViewIds.testModeTrigger);
		testTrigger.setOnClickListener(new View.OnClickListener() {
			final int requiredTaps = 10;
			final long timeoutMs = 1000L;
			int tapCount = 0;
			long lastTapTime = 0L;

			@Override
			public void onClick(View v) {
				final long nowTime = System.currentTimeMillis();
				// A gap over one second restarts the count at 1. Otherwise the count grows, and on
				// reaching 10 it is reset to 0 before launching. Because lastTapTime starts at 0,
				// the first tap always restarts the count. Example: taps 500 ms apart launch on
				// the tenth tap, while a 1.2 s pause after the sixth tap makes the seventh count
				// as 1.
				if ((nowTime - lastTapTime) > timeoutMs) {
					this.tapCount = 1;
				} else if (++this.tapCount == this.requiredTaps) {
					//enough quick taps entered
					this.tapCount = 0;
					final Intent intent = new Intent(AboutFragment.this.getContext(), TestModeActivity.class);
					AboutFragment.this.startActivity(intent);
				}
				this.lastTapTime = nowTime;
			}
		});
		//----------------------------------------------------------------------------------------

		if( AppUtils.isUnsupported() ){
			AppUtils.setupTextLink(this.getContext(), view, ViewIds.linkText, true);
		}else {
			TextView tv = AppUtils.setupTextLink(this.getContext(), view, ViewIds.linkText, false);
			Object [] fmt_args = new Object[2];
			fmt_args[0] = getString(StringIds.linkLabel);
			// Uri.encode with no allowed characters percent-encodes everything but unreserved
			// characters, so a space in the app name becomes %20 inside the HTML link format.
			fmt_args[1] = Uri.encode(getString(StringIds.appName), null);
			tv.setText(Html.fromHtml(getString(StringIds.linkFormat, fmt_args)));
		}

		// Exactly one of leanbackNotice and footerNotice stays visible: the first when
		// AppUtils.isTelevision is false, and the second, filled from HTML, when it is true.
		if(!AppUtils.isTelevision(this.getContext())){
			AppUtils.setupTextLink(this.getContext(), view, ViewIds.leanbackNotice, true);
			view.findViewById(ViewIds.leanbackNotice).setVisibility(View.VISIBLE);
			view.findViewById(ViewIds.footerNotice).setVisibility(View.GONE);
		} else {
			TextView tv = view.findViewById(ViewIds.footerNotice);
			tv.setText(Html.fromHtml(getString(StringIds.televisionNotice)));
			view.findViewById(ViewIds.leanbackNotice).setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if(getArguments() != null) {
			getActivity().setTitle(getArguments().getString("caption"));
		}
	}
}
