/*
 * Shows a dialog with no title, built from the info_dialog layout, whose close button dismisses
 * it. After any dismissal, the hosting activity is told to refresh if it implements Refreshable.
 */
package app.ui2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.main.Refreshable;
import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

public class InfoDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
	static final private String TAG = "b4.D";

	public static void show(androidx.fragment.app.FragmentManager target) {
		new InfoDialog().show(target, TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(LayoutIds.info_dialog, null);

		layout.findViewById(ViewIds.info_close_button).setOnClickListener(this);

		return layout; 
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.info_close_button) {
			dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// getActivity returns null once the fragment is detached; instanceof is then false, so no
		// refresh is attempted.
		FragmentActivity parent = getActivity();

		if (parent instanceof Refreshable) {
			((Refreshable)parent).refresh();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Set before super.onCreateDialog builds the dialog, so the no-title style is in place; a
		// theme of 0 keeps the default theme.
		setStyle(STYLE_NO_TITLE, 0);

		return super.onCreateDialog(savedInstanceState);
	}
}
