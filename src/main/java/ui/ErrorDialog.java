/*
 * Shows one alert per error. show packs the chosen ErrorType into the fragment arguments, and
 * onCreateDialog reads it back and uses its string resource as the message. Keeping the type in
 * the arguments rather than a field lets the dialog be rebuilt after the fragment is recreated.
 */
package ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torvibex.tcplugins_ntfs_rp.R;

/**
 * Tells the user why an action cannot go on (a missing permission, account or setting).
 */
public class ErrorDialog extends DialogFragment {

    public enum ErrorType {
        noWriteExternalStoragePermission(R.string.error_no_write_permission),
        safNotTurnedOn(R.string.error_saf_not_turned_on),
        noAccount(R.string.error_no_account),
        noReadPhoneStatePermission(R.string.error_no_phone_state_permission),
        noContactsPermission(R.string.error_no_contacts_permission);

        /**
         * String resource shown as the dialog message.
         */
        final int messageId;

        ErrorType(int messageId) {
            this.messageId = messageId;
        }
    }

    /**
     * The class name doubles as the fragment tag that show checks, so only one error dialog is
     * added at a time. A second error arriving while one is showing is dropped, not queued.
     */
    private static final String TAG = ErrorDialog.class.getName();
    private static final String ARG_ERROR_TYPE = "ARG_ERROR_TYPE";

    /**
     * Shows nothing while an error dialog is already shown.
     */
    public static void show(FragmentManager fragmentManager, ErrorType type) {
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            // ErrorType is an enum and therefore Serializable, which lets it travel in the Bundle.
            args.putSerializable(ARG_ERROR_TYPE, type);
            dialog.setArguments(args);
            dialog.show(fragmentManager, TAG);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ErrorType type = (ErrorType) requireArguments().getSerializable(ARG_ERROR_TYPE);
        // The OK button has no listener; it only closes the dialog.
        return new AlertDialog.Builder(requireContext())
            .setTitle(R.string.error_dialog_title)
            .setMessage(type.messageId)
            .setPositiveButton(android.R.string.ok, null)
            .create();
    }
}
