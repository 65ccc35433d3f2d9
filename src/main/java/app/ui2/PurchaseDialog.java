package app.ui2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import email.EmailBuilder;

import com.torvibex.tcplugins_ntfs_rp.StringIds;

public class PurchaseDialog extends DialogFragment {

	/**
	 * A missing argument Bundle, a missing key or a null value all yield defValue.
	 */
	private String getArgOrDefault(String key, String defValue) {
		return this.G() != null ? this.G().getString(key, defValue) : defValue;
	}

	@Override
	public Dialog t2(Bundle savedInstanceState) {
		this.y2(false);

		// Both default to "", so the title and email body never contain "null".
		final String purchaseType = getArgOrDefault("ARG_PURCHASE_TYPE", "");
		final String orderId = getArgOrDefault("ARG_ORDER_ID", "");

		return new AlertDialog.Builder(I())
		.g(l0(StringIds.purchaseTitleFormat, purchaseType))
		.i(k0(StringIds.negativeButtonLabel), null)
		.k(StringIds.positiveButtonLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Object[] fmtArgs;
				fmtArgs = new Object[2];
				fmtArgs[0] = k0(StringIds.appName);
				fmtArgs[1] = "5.0.0.3";
				final String subject = l0(StringIds.subjectFormat, fmtArgs);
				EmailBuilder emailBuilder = new EmailBuilder();
				emailBuilder.setRecipients(new String[]{ k0(StringIds.supportAddress) });
				emailBuilder.setSubject(subject + " - " + k0(StringIds.subjectSuffix));
				// The body is bodyFormat(purchaseType, orderId) with bodySuffix appended directly,
				// with no separator.
				String body = l0(StringIds.bodyFormat, purchaseType, orderId);
				body += k0(StringIds.bodySuffix);
				emailBuilder.setBody(body);
				emailBuilder.send(B(), subject);
			}
		})
		.a();
	}
}
