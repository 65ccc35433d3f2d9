/*
 * Click listener that forwards each accept-button tap, with its view, to the EULA activity it was
 * built with.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.view.View;

public final class EulaClickListener implements View.OnClickListener {
    public final AgreementEULAActivity activity;

    public EulaClickListener(AgreementEULAActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AgreementEULAActivity.onAcceptClick(this.activity, view);
    }
}
