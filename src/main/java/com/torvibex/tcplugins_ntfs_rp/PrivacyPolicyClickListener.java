/*
 * Click listener that forwards each accept-button tap, with its view, to the privacy policy
 * activity it was given at construction.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.view.View;

public final class PrivacyPolicyClickListener implements View.OnClickListener {
    public final AgreementPrivacyPolicyActivity activity;

    public PrivacyPolicyClickListener(AgreementPrivacyPolicyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AgreementPrivacyPolicyActivity.onAcceptClick(this.activity, view);
    }
}
