/*
 * One-time dialog asking whether the user agrees to receive news. showIfNeeded shows it only if no
 * answer has been recorded and no instance is already attached under TAG, and it logs a shown
 * event first. The dialog cannot be cancelled, so one of its two buttons must close it. Either
 * button stores the choice, marks the answer as collected, lets SettingsFragment apply the
 * subscription and logs a matching analytics event.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import analytics.Analytics;
import analytics.AnalyticsBuilder;

import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

public class NewsAgreementDialog extends DialogFragment implements View.OnClickListener {
	public static final String TAG = "b4.c";

	private SharedPreferences prefs;

	private void setNewsAgreed(boolean v) {
		// Both keys go through one editor, and apply writes them asynchronously. Afterwards the
		// collected flag is true, so showIfNeeded never shows the dialog again.
		prefs.edit().
				putBoolean("news_subscription_2018_07", v).
				putBoolean("KEY_AGREEMENT_RECEIVE_NEWS_COLLECTED", true).apply();
		SettingsFragment.applyNewsSubscription(getActivity(), prefs, true);
	}

	public static void showIfNeeded(FragmentActivity activity) {
		final Context context = activity.getApplicationContext();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false, so a user who has never answered sees the dialog.
		if(prefs.getBoolean("KEY_AGREEMENT_RECEIVE_NEWS_COLLECTED", false))
			return;

		FragmentManager fm = activity.getSupportFragmentManager();
		// When findFragmentByTag finds a fragment under TAG, this returns before the shown event is logged, so
		// the event is counted only when a dialog is created here.
		if(fm.findFragmentByTag(TAG) != null)
			return;

		new AnalyticsBuilder().withContext(context).logEvent("RECEIVE_NEWS_SHOWN", new Bundle());

		NewsAgreementDialog dialog = new NewsAgreementDialog();
		dialog.show(fm, TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds.newsAgreementLayout, container, false);
		view.findViewById(ViewIds.disagreeButton).setOnClickListener(this);
		view.findViewById(ViewIds.agreeButton).setOnClickListener(this);
		// prefs is assigned here and used by setNewsAgreed from the button listeners, which exist
		// only after this method has run.
		prefs = PreferenceManager.getDefaultSharedPreferences(inflater.getContext().getApplicationContext());
		setCancelable(false);
		return view;
	}

	@Override
	public void onClick(View view) {
		// For any other view id, event stays null and nothing is logged, but dismiss still runs.
		String event = null;
		final Analytics analytics = new AnalyticsBuilder().withContext(view.getContext());
		if(ViewIds.disagreeButton == view.getId()) {
			event = "RECEIVE_NEWS_DISAGREE";
			setNewsAgreed(false);
		} else if(ViewIds.agreeButton == view.getId()) {
			event = "RECEIVE_NEWS_AGREE";
			setNewsAgreed(true);
		}

		if(event != null)
			analytics.logEvent(event, new Bundle());
		this.dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setStyle(STYLE_NO_TITLE, 0);
		return super.onCreateDialog(savedInstanceState);
	}
}
