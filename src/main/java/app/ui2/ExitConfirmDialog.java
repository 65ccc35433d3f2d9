/*
 * Confirmation dialog shown before the app closes, with a "don't ask again" checkbox.
 * shouldShowOnExit reads the shared preference that the OK button writes, so callers can skip the
 * dialog once the box was checked. showIn attaches a new instance under TAG. OK saves the
 * preference, dismisses and, when hosted by RootActivity, unmounts all volumes; Cancel only
 * dismisses and saves nothing.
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
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

public class ExitConfirmDialog extends DialogFragment
{
	public static final String TAG = "b4.e";

	private CheckBox checkBox;

	public static boolean shouldShowOnExit(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so the dialog keeps appearing until the user confirms once with the
		// box checked.
		return prefs.getBoolean("SHOW_DIALOG_BEFORE_APP_CLOSING", true);
	}

	private void saveDontShowPreference() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		// Stores the inverse of the checkbox, because checked means the dialog should not be shown
		// again. commit writes synchronously, before the dismiss and unmount that follow.
		editor.putBoolean("SHOW_DIALOG_BEFORE_APP_CLOSING", !checkBox.isChecked());
		editor.commit();
	}

	public static ExitConfirmDialog showIn(FragmentManager fm) {
		final ExitConfirmDialog dialog = new ExitConfirmDialog();
		dialog.show(fm, TAG);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null root, so layout params declared on the layout's root element are
		// not applied.
		final View view = inflater.inflate(LayoutIds.exitConfirmLayout, null);
		checkBox = view.findViewById(ViewIds.checkBox);
		// A fresh show starts unchecked. On recreation, the box is restored under the key that
		// onSaveInstanceState writes, so both keys must match.
		if(savedInstanceState == null) {
			checkBox.setChecked(false);
		} else {
			checkBox.setChecked(savedInstanceState.getBoolean("EXTRA_DONT_ASK_AGAIN_CHECKBOX_VALUE", false));
		}
		view.findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {  ExitConfirmDialog.this.dismissAllowingStateLoss(); }
		});
		view.findViewById(ViewIds.okButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				ExitConfirmDialog.this.saveDontShowPreference();
				ExitConfirmDialog.this.dismiss();
				final FragmentActivity activity = getActivity();
				if(activity instanceof RootActivity) {
					((RootActivity)activity).unmountAllVolumes();
				}
			}
		});
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// checkBox is assigned only in onCreateView, so this line depends on it having run.
		outState.putBoolean("EXTRA_DONT_ASK_AGAIN_CHECKBOX_VALUE", checkBox.isChecked());
	}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		// setStyle must run before super.onCreateDialog builds the dialog for the dialog to have
		// no title bar.
		this.setStyle(STYLE_NO_TITLE, 0);
		return super.onCreateDialog(savedInstanceState);
	}
}
