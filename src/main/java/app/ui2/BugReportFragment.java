/*
 * Collects a bug report in a no-title dialog and passes it to an EmailBuilder addressed to the
 * support address. The required inputs are two spinners and three text fields, kept in
 * requiredViews. Validation, the text watcher and the spinner listener set and clear an error flag
 * stored as each view's tag, and updateFieldAppearance repaints a view from that flag and its
 * focus. The flags are saved per view id and restored when the view is recreated. Sending passes
 * REQUEST_SEND, whose result dismisses the dialog, and both dismiss methods then notify the host
 * activity's back-stack listener.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import support.DeviceInfo;
import support.EmailBuilder;
import app.util.AppUtils;

import com.torvibex.tcplugins_ntfs_rp.AttrIds;
import com.torvibex.tcplugins_ntfs_rp.ColorIds;
import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

import java.util.ArrayList;

public class BugReportFragment extends androidx.fragment.app.DialogFragment
		implements
			View.OnClickListener,
			DialogInterface.OnKeyListener {
	public static final String DIALOG_TAG = FullPackDialog.class.getName();
	/**
	 * Taken once at class load; onActivityResult matches it to know that the send it started has
	 * returned.
	 */
	public static final int REQUEST_SEND = AppUtils.nextUniqueRequestCode();

	private EditText summaryField;
	private Spinner categorySpinner;
	private Spinner severitySpinner;
	private EditText nameField;
	private EditText emailField;
	private EditText deviceField;
	private EditText versionField;

	/**
	 * Holds the fields that must be filled; the device and version fields are left out and never
	 * flagged. It is cleared and refilled on each onCreateView so views from an earlier inflation
	 * are not kept.
	 */
	private ArrayList<View> requiredViews = new ArrayList<>();

	/**
	 * Any focus change repaints the view, so the background switches between the focused and hint
	 * colours.
	 */
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean b) { updateFieldAppearance(view); }
	};

	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Finds the required EditText whose current text has the same hashCode as the edited
			// Editable; a field that is not required stays unmatched and is ignored.
			EditText editText = null;
			for (View view : requiredViews) {
				if (view instanceof EditText && ((EditText)view).getText().hashCode() == editable.hashCode()) {
					editText = (EditText)view;
					break;
				}
			}

			// Clears the error only once the field has at least one character, so deleting text
			// back to empty leaves the field as it is until the next validation.
			if (editText != null && editable.length() > 0 && hasError(editText)) {
				clearError(editText);
				updateFieldAppearance(editText);
			}
		}
	};

	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			// Position 0 is the hint entry and counts as no choice. This also ignores the initial
			// selection of 0 that the spinner reports after its adapter is set, so a restored
			// error is not cleared.
			if (i != 0) {
				clearError(adapterView);
				updateFieldAppearance(adapterView);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {}
	};

	/**
	 * Lets a host activity that listens for back-stack changes refresh after the dialog closes,
	 * even though no back-stack entry changed.
	 */
	private void notifyBackStack() {
		FragmentActivity activity = getActivity();
		if (activity instanceof FragmentManager.OnBackStackChangedListener) {
			((FragmentManager.OnBackStackChangedListener)activity).onBackStackChanged();
		}
	}

	/**
	 * Checks every required view without stopping at the first failure, so all empty fields are
	 * marked together. It returns true only when none failed.
	 */
	private boolean validateFields() {
		boolean isError = false;
		for (View view : requiredViews) {
			if (view instanceof EditText) {
				final EditText editText = (EditText)view;
				if (editText.getText().toString().isEmpty()) {
					markError(editText);
					updateFieldAppearance(view);
					isError = true;
				}
			} else if (view instanceof Spinner) {
				final Spinner spinner = (Spinner)view;
				// A spinner still on position 0 shows only its hint, so it is treated like an
				// empty text field.
				if (spinner.getSelectedItemPosition() == 0) {
					markError(spinner);
					updateFieldAppearance(spinner);
					isError = true;
				}
			}
		}

		return !isError;
	}

	/**
	 * The error state is the view's tag holding "error"; any other tag, or none, counts as no
	 * error.
	 */
	private static void markError(View view) { view.setTag("error"); }
	private static void clearError(View view) { view.setTag(null); }

	private void sendReport() {
		EmailBuilder builder = new EmailBuilder();
		String appName = getString(StringIds.APP_NAME);

		String subject = getString(
				StringIds.SUBJECT_FORMAT,
				appName,
				"5.0.0.3");
		// The summary, the spinner choices and the personal fields are passed in this order to
		// BODY_FORMAT, with the subject, device model and OS version before them.
		String body = getString(
				StringIds.BODY_FORMAT,
				subject,
				DeviceInfo.getModel(),
				DeviceInfo.getOsVersion(),
				summaryField.getText(),
				categorySpinner.getSelectedItem(),
				severitySpinner.getSelectedItem(),
				nameField.getText(),
				emailField.getText(),
				deviceField.getText(),
				versionField.getText());
		// Formatted from the same arguments as subject, so the chooser title matches the mail
		// subject.
		String chooserSubject = getString(
				StringIds.SUBJECT_FORMAT,
				appName,
				"5.0.0.3");

		builder.setSubject(subject);
		builder.setRecipients(new String[] { getString(StringIds.SUPPORT_EMAIL) });
		builder.setIncludeLogs(true);
		builder.setBody(body + "\n" + getString(StringIds.REPORT_FOOTER));
		// Ties the mail send to REQUEST_SEND, which onActivityResult uses to dismiss the dialog.
		builder.setRequestCode(REQUEST_SEND);
		builder.send(getActivity(), chooserSubject);
	}

	/**
	 * Text fields get their hint colour here. Spinners are redrawn so HintSpinnerAdapter.getView
	 * picks the hint colour from the error tag. Either kind of view gets a background tint: the
	 * error colour, or else the focused or hint colour.
	 */
	private void updateFieldAppearance(View view) {
		if (view instanceof EditText) {
			final EditText editText = (EditText)view;
			editText.setHintTextColor(
					hasError(view)
							? getResources().getColor(ColorIds.COLOR_ERROR)
							: getResources().getColor(ColorIds.COLOR_HINT));
		} else if (view instanceof Spinner) {
			((HintSpinnerAdapter)((Spinner)view).getAdapter()).notifyDataSetChanged();
		}

		if (hasError(view)) {
			// mutate() keeps the colour filter on this view's drawable instead of its shared state
			// with other views using the same background.
			final Drawable drawable = view.getBackground().mutate();
			drawable.setColorFilter(
					getResources().getColor(ColorIds.COLOR_ERROR),
					PorterDuff.Mode.SRC_ATOP);
		} else {
			final Drawable drawable = view.getBackground().mutate();
			drawable.setColorFilter(
					view.isFocused()
							? getResources().getColor(ColorIds.COLOR_FOCUSED)
							: getResources().getColor(ColorIds.COLOR_HINT),
					PorterDuff.Mode.SRC_ATOP);
		}
	}

	private static boolean hasError(View view) {
		String tags = (String)view.getTag();
		return tags != null && tags.equals("error");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// dismissAllowingStateLoss() runs for REQUEST_SEND whatever the resultCode.
		if (requestCode == REQUEST_SEND) { dismissAllowingStateLoss(); }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		final View view = inflater.inflate(LayoutIds.BUG_REPORT, container, false);

		summaryField = view.findViewById(ViewIds.SUMMARY_FIELD);
		categorySpinner = view.findViewById(ViewIds.CATEGORY_SPINNER);
		severitySpinner = view.findViewById(ViewIds.SEVERITY_SPINNER);
		nameField = view.findViewById(ViewIds.NAME_FIELD);
		emailField = view.findViewById(ViewIds.EMAIL_FIELD);
		deviceField = view.findViewById(ViewIds.DEVICE_FIELD);
		versionField = view.findViewById(ViewIds.VERSION_FIELD);

		// Order matters only for iteration: the spinners are validated, restored and saved first.
		requiredViews.clear();
		requiredViews.add(categorySpinner);
		requiredViews.add(severitySpinner);
		requiredViews.add(summaryField);
		requiredViews.add(nameField);
		requiredViews.add(emailField);

		for (View view1 : requiredViews) {
			if (view1 instanceof EditText) {
				EditText editText = (EditText)view1;
				editText.addTextChangedListener(textWatcher);
				// Marks each required text field with a leading asterisk on its existing hint.
				editText.setHint("* " + editText.getHint());
			} else if (view1 instanceof Spinner) {
				Spinner spinner = (Spinner)view1;
				spinner.setOnItemSelectedListener(itemSelectedListener);
			}

			// Restores the flags written by onSaveInstanceState, keyed by the view id as a string.
			// A missing key means no error.
			if (state != null && state.getBoolean(view1.getId() + "", false)) { markError(view1); }
		}

		// Both spinners use HintSpinnerAdapter, where entry 0 of each string array is the hint.
		// updateFieldAppearance casts a spinner's adapter to this type, so it must run only after
		// these setAdapter calls.
		ArrayAdapter<String> adapter = new HintSpinnerAdapter(
				getContext(),
				LayoutIds.HINT_SPINNER_ITEM,
				getResources().getStringArray(AttrIds.CATEGORIES));
		adapter.setDropDownViewResource(LayoutIds.SPINNER_DROPDOWN_ITEM);
		categorySpinner.setAdapter(adapter);

		adapter = new HintSpinnerAdapter(
				getContext(),
				LayoutIds.HINT_SPINNER_ITEM,
				getResources().getStringArray(AttrIds.SEVERITIES));
		adapter.setDropDownViewResource(LayoutIds.SPINNER_DROPDOWN_ITEM);
		severitySpinner.setAdapter(adapter);

		view.findViewById(ViewIds.SEND_BUTTON).setOnClickListener(this);
		view.findViewById(ViewIds.CANCEL_BUTTON).setOnClickListener(this);

		summaryField.setOnFocusChangeListener(focusListener);
		categorySpinner.setOnFocusChangeListener(focusListener);
		severitySpinner.setOnFocusChangeListener(focusListener);
		nameField.setOnFocusChangeListener(focusListener);
		emailField.setOnFocusChangeListener(focusListener);
		deviceField.setOnFocusChangeListener(focusListener);
		versionField.setOnFocusChangeListener(focusListener);

		updateFieldAppearance(summaryField);
		updateFieldAppearance(categorySpinner);
		updateFieldAppearance(severitySpinner);
		updateFieldAppearance(nameField);
		updateFieldAppearance(emailField);
		updateFieldAppearance(deviceField);
		updateFieldAppearance(versionField);

		// Routes the back key through dismiss() so the back-stack notification also runs.
		getDialog().setOnKeyListener(this);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves one boolean per required view under its id as a string, the key that onCreateView
		// reads back.
		for (View view : requiredViews) {
			outState.putBoolean(view.getId() + "", hasError(view));
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		notifyBackStack();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == ViewIds.SEND_BUTTON) {
			if (validateFields()) {
				sendReport();
			} else {
				AppUtils.showToast(getContext(), StringIds.INVALID_FORM_MESSAGE);
			}
		} else if (view.getId() == ViewIds.CANCEL_BUTTON) {
			dismiss();
		}
	}

	@Override
	public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
		// Consumes only the back key; all other keys go on to the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
			return true;
		}

		return false;
	}

	@Override
	public void dismissAllowingStateLoss() {
		super.dismissAllowingStateLoss();
		notifyBackStack();
	}

	@Override
	public Dialog onCreateDialog(Bundle state) {
		// The style must be set before the base class builds the dialog for the no-title style to
		// apply.
		setStyle(STYLE_NO_TITLE, 0);
		return super.onCreateDialog(state);
	}

	/**
	 * Shows a new instance under DIALOG_TAG.
	 */
	public static void show(FragmentManager fm) {
		BugReportFragment fragment = new BugReportFragment();
		fragment.show(fm, DIALOG_TAG);
	}

	/**
	 * Spinner adapter whose first entry is shown as a hint and hidden from the drop-down list.
	 */
	private class HintSpinnerAdapter extends ArrayAdapter<String> {
		HintSpinnerAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Entry 0 becomes an empty View, so the hint cannot be picked from the drop-down list.
			// null is passed so a recycled empty View is never reused as a text row.
			return position == 0
					? new View(parent.getContext())
					: super.getDropDownView(position, null, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TextView view = (TextView)super.getView(position, null, parent);
			// In the closed spinner, entry 0 shows its text as a hint in the error or hint colour,
			// read from the parent's error tag. Other entries show their text with the hint
			// cleared.
			if (position == 0) {
				view.setText("");
				view.setHint(getItem(position));
				view.setHintTextColor(
						hasError(parent)
								? getContext().getResources().getColor(ColorIds.COLOR_ERROR)
								: getContext().getResources().getColor(ColorIds.COLOR_HINT));
			} else {
				view.setText(getItem(position));
				view.setHint("");
			}

			return view;
		}
	}
}
