/*
 * Non-cancelable alert that names a purchase type and, on its positive button, opens a support
 * email describing that purchase and its order id. The purchase type and order id come from the
 * arguments, and each falls back to an empty string when absent. The negative button has no
 * listener and only closes the dialog.
 */
package app.ui2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import support.EmailBuilder;

import com.torvibex.tcplugins_ntfs_rp.StringIds;

public class PurchaseDialog extends DialogFragment {

	private String getArgOrDefault(String key, String defValue) {
		return this.getArguments() != null ? this.getArguments().getString(key, defValue) : defValue;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		this.setCancelable(false);

		final String purchaseType = getArgOrDefault("ARG_PURCHASE_TYPE", "");
		final String orderId = getArgOrDefault("ARG_ORDER_ID", "");

		return new AlertDialog.Builder(getContext())
		.setTitle(getString(StringIds.purchaseTitleFormat, purchaseType))
		.setNegativeButton(getString(StringIds.negativeButtonLabel), null)
		.setPositiveButton(StringIds.positiveButtonLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Object[] fmtArgs;
				fmtArgs = new Object[2];
				fmtArgs[0] = getString(StringIds.appName);
				fmtArgs[1] = "5.0.0.3";
				// The subject combines the app name with a fixed version literal. The email's
				// subject has subjectSuffix appended, while send receives the bare subject.
				final String subject = getString(StringIds.subjectFormat, fmtArgs);
				EmailBuilder emailBuilder = new EmailBuilder();
				emailBuilder.setRecipients(new String[]{ getString(StringIds.supportAddress) });
				emailBuilder.setSubject(subject + " - " + getString(StringIds.subjectSuffix));
				// The body is bodyFormat(purchaseType, orderId), which ends in a blank line, with
				// bodySuffix appended.
				String body = getString(StringIds.bodyFormat, purchaseType, orderId);
				body += getString(StringIds.bodySuffix);
				emailBuilder.setBody(body);
				emailBuilder.send(getActivity(), subject);
			}
		})
		.create();
	}
}
