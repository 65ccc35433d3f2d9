/*
 * Shows a message dialog; the title and text resource ids and a package name travel in the
 * fragment arguments. newInstance both builds and shows it. onCreateView fills or hides the two
 * text views, and shows either the dismiss and install buttons or only the close button, depending
 * on AppUtils.isUnsupported. Install dismisses and opens the Play Store for the stored package,
 * and onDetach notifies the optional DismissListener.
 */
package app.ui2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.util.AppUtils;

import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

public class MessageDialog2 extends DialogFragment implements OnClickListener {

	public static final String				TAG;

	private static final String				PACKAGE_NAME_KEY;
	private static final String				TITLE_KEY;
	private static final String				TEXT_KEY;

	private DismissListener					dismissListener	= null;

	static {
		// Keys are the MessageDialog class name plus a suffix, and that class name also serves as
		// the fragment tag.
		TAG = MessageDialog.class.getName();

		PACKAGE_NAME_KEY = TAG + ".package_name";
		TITLE_KEY = TAG + ".title";
		TEXT_KEY = TAG + ".text";
	}

	/**
	 * Constructor.
	 */
	public MessageDialog2() {
		super();
	}

	/**
	 * Sets the text of the text view with the specified resource or hides the text view if no resource id is given.
	 * @param view The holding view.
	 * @param textViewId The id of the text view to set text to.
	 * @param textResourceKey The key of the string resource to use.
	 */
	private void setTextOrHide(View view, int textViewId, String textResourceKey) {
		TextView textView = view.findViewById(textViewId);
		// getInt returns 0 for a missing key, so an unset or 0 resource id hides the view.
		int resourceId = getArguments().getInt(textResourceKey);

		if (resourceId != 0) {
			textView.setText(resourceId);
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
	}

	/**
	 * The dialog is shown before returning, so a listener set on the result is attached after show
	 * is requested.
	 */
	public static MessageDialog2 newInstance(FragmentManager fragManager, String packageName, int titleResourceId, int textResourceId) {
		MessageDialog2 dialog = new MessageDialog2();

		Bundle args = new Bundle();
		args.putString(PACKAGE_NAME_KEY, packageName);
		args.putInt(TITLE_KEY, titleResourceId);
		args.putInt(TEXT_KEY, textResourceId);
		dialog.setArguments(args);

		dialog.show(fragManager, TAG);
		return dialog;
	}

	/**
	 * Held only in a field, not in the arguments, so it is not restored if the framework recreates
	 * the fragment.
	 */
	public void setDismissListener(DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds.dialog_message, group, false);

		setTextOrHide(view, ViewIds.text_title, TITLE_KEY);
		setTextOrHide(view, ViewIds.text_message, TEXT_KEY);

		Button buttonDismiss = view.findViewById(ViewIds.button_dismiss);
		Button buttonInstall = view.findViewById(ViewIds.button_install);
		Button buttonInfo = view.findViewById(ViewIds.button_close);

		buttonDismiss.setOnClickListener(this);
		buttonInstall.setOnClickListener(this);
		buttonInfo.setOnClickListener(this);

		// When unsupported, only close remains; otherwise dismiss and install remain and close is
		// hidden.
		if (AppUtils.isUnsupported()) {
			buttonDismiss.setVisibility(View.GONE);
			buttonInstall.setVisibility(View.GONE);
		} else {
			buttonInfo.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onDetach() {
		// Fires on every detach, which follows any dismissal as well as teardown of the host.
		if (dismissListener != null) {
			dismissListener.onDismissed();
		}

		super.onDetach();
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView.getId() == ViewIds.button_close || clickedView.getId() == ViewIds.button_dismiss) {
			dismiss();
		} else if (clickedView.getId() == ViewIds.button_install) {
			dismiss();
			// The package name comes from the arguments set in newInstance.
			AppUtils.openPlayStore(getContext(), getArguments().getString(PACKAGE_NAME_KEY));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Set before super.onCreateDialog so the dialog is created without a title bar.
		this.setStyle(STYLE_NO_TITLE, 0);
		return super.onCreateDialog(savedInstanceState);
	}
}
