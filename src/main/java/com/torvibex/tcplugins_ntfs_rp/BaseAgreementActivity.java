/*
 * Builds the shared agreement screen. onCreate inflates the layout, fills the title, body,
 * subtitle and footer from the subclass hooks, and wires the accept button to the listener the
 * subclass creates. openMainScreen lets subclasses leave the flow by loading defaults through
 * StartupGuard once the user has accepted.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;

abstract class BaseAgreementActivity extends AppCompatActivity {

    Button acceptButton;

    private String getSubtitle() {
        // The subtitle is the format string filled with the text of the title resource, so it
        // follows getTitleTextResId rather than getTitleText.
        return getString(StringIds.subtitleFormat, getString(getTitleTextResId()));
    }

    protected abstract View.OnClickListener createAcceptListener();

    protected abstract String getTitleText();

    protected abstract int getTitleTextResId();

    protected abstract CharSequence getBodyText();

    protected abstract CharSequence getFooterText();

    protected void openMainScreen() {
        StartupGuard.loadDefaultsThenOpenRoot(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.baseAgreementLayout);

        // The window title is blanked here, and subclasses set their own after super.onCreate
        // returns.
        setTitle("");

        LinearLayout contentLayout = findViewById(ViewIds.contentLayout);

        final TextView title = AppUtils.setupTextLink(this, contentLayout, ViewIds.titleView, true);
        title.setText(getTitleText());

        final TextView mainText = AppUtils.setupTextLink(this, contentLayout, ViewIds.bodyView, true);
        mainText.setText(getBodyText());

        final TextView subtitle = findViewById(ViewIds.subtitleView);
        subtitle.setText(getSubtitle());

        final TextView footer = AppUtils.setupTextLink(this, contentLayout, ViewIds.footerView, true);
        footer.setText(getFooterText());

        acceptButton = findViewById(ViewIds.acceptButton);
        acceptButton.setOnClickListener(createAcceptListener());
    }
}
