/*
 * Shows a dialog offering the full pack purchase. show() puts the Purchase2 into the fragment
 * arguments, and onCreate reads it back into fullPackItem before onCreateView uses it for the buy
 * button's price text, so that order is required. The buy button hands the item to a host activity
 * that implements PurchaseCallback. Both buttons dismiss, and every dismissal asks a Refreshable
 * activity to refresh.
 */
package app.ui2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.billing.Purchase2;
import app.billing.PurchaseCallback;
import app.main.Refreshable;
import app.util.AppUtils;

import com.torvibex.tcplugins_ntfs_rp.AnimIds;
import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FullPackDialog extends DialogFragment implements View.OnClickListener {

	public static final String TAG = "b4.n";

	private static final String EXTRA_FULLPACK_ITEM = "EXTRA_FULLPACK_ITEM";

	private Purchase2 fullPackItem;

	/**
	 * Constructor.
	 */
	public FullPackDialog() {
		super();
	}

	public static void show(FragmentManager fragManager, Purchase2 fulpackItem) {
		FullPackDialog fullPackDialog = new FullPackDialog();

        Bundle args = new Bundle();
        // The item goes in the arguments rather than a constructor parameter, since the framework
        // recreates fragments with the no-argument constructor and restores their arguments.
        args.putSerializable(EXTRA_FULLPACK_ITEM, fulpackItem);
        fullPackDialog.setArguments(args);

		fullPackDialog.show(fragManager, FullPackDialog.TAG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.fullPackItem = (Purchase2) getArguments().getSerializable(EXTRA_FULLPACK_ITEM);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(LayoutIds.dialog_full_pack, null);
		v.findViewById(ViewIds.button_close).setOnClickListener(this);

		Button ok = (Button) v.findViewById(ViewIds.button_buy);
		ok.setOnClickListener(this);
		// AppUtils is given a format resource and a fallback resource to build the label from the
		// item's SkuDetails.
		ok.setText(AppUtils.getFormattedString(getResources(), fullPackItem.getSkuDetails(), StringIds.full_pack_price_format, StringIds.full_pack_price_fallback));

		// Every Java platform must support UTF-8, so the empty catch is not reached in practice;
		// if it were, the terms view would keep what setupTextLink left.
		try {
			TextView textViewTerms = AppUtils.setupTextLink(getContext(), v, ViewIds.text_terms, true);

			// The count 2 both selects the plural form and fills its placeholder.
			String number_of_VolumeType_items = getResources().getQuantityString(AnimIds.volume_count, 2, 2);
			String terms_string = getString(StringIds.terms);
			// Links are URL-encoded before going into the HTML agreement text, whose four format
			// arguments are filled by position.
			String meterLink = URLEncoder.encode(getString(StringIds.meter_link), "UTF-8");
			String agreementLink = URLEncoder.encode(getString(StringIds.agreement_link), "UTF-8");
			String purchase_agreement = getString(StringIds.purchase_agreement, number_of_VolumeType_items, terms_string, meterLink, agreementLink);

			textViewTerms.setText(Html.fromHtml(purchase_agreement));
		} catch (UnsupportedEncodingException e) {
		}

		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.button_close) {
			dismiss();
		} else if (v.getId() == ViewIds.button_buy) {
			FragmentActivity activity = getActivity();
			// A host activity without PurchaseCallback gets nothing, but the dialog still closes.
			if (activity instanceof PurchaseCallback) {
				((PurchaseCallback) activity).onPurchaseFound(fullPackItem);
			}

			dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs for close, buy and any other dismissal, so the host refreshes in every case.
		FragmentActivity activity = getActivity();

		if (activity instanceof Refreshable) {
			((Refreshable) activity).refresh();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The style must be set before super.onCreateDialog builds the dialog, or it would be
		// created with a title bar.
		setStyle(STYLE_NO_TITLE, 0);
		return super.onCreateDialog(savedInstanceState);
	}
}
