/*
 * Shows the EULA screen on the shared agreement layout and records acceptance in default shared
 * preferences. A tap on the accept button goes through EulaClickListener to acceptEula, which then
 * opens either the main screen or the privacy policy screen.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;

import app.util.AppUtils;

public class AgreementEULAActivity extends BaseAgreementActivity {

    /**
     * Static entry point for EulaClickListener, which holds the activity but cannot reach the
     * private accept method.
     */
    public static void onAcceptClick(AgreementEULAActivity activity, View view) {
        activity.acceptEula(view);
    }

    private void acceptEula(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs.edit().putBoolean("eula_agreed_2019_01", true).apply();

        if (AppUtils.hasAgreedPrivacyPolicy(this)) {
            openMainScreen();
        } else {
            Intent intent = new Intent(this, AgreementPrivacyPolicyActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected View.OnClickListener createAcceptListener() {
        return new EulaClickListener(this);
    }

    @Override
    protected String getTitleText() {
        return getString(StringIds.eulaTitle);
    }

    @Override
    protected int getTitleTextResId() {
        return StringIds.eulaTitleResId;
    }

    @Override
    protected CharSequence getBodyText() {
        return Html.fromHtml(getString(StringIds.eulaBody));
    }

    @Override
    protected CharSequence getFooterText() {
        return Html.fromHtml(getString(StringIds.eulaFooter));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(StringIds.eulaActivityTitle);
    }
}
