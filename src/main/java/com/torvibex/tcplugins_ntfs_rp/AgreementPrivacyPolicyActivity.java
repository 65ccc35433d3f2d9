/*
 * Shows the privacy policy screen on the shared agreement layout and stores its acceptance flag in
 * default shared preferences. PrivacyPolicyClickListener routes the accept tap to
 * acceptPrivacyPolicy, which opens the main screen when the EULA is also accepted and otherwise
 * hands over to the EULA screen.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;

import app.util.AppUtils;

public class AgreementPrivacyPolicyActivity extends BaseAgreementActivity {
    /**
     * Static entry point for PrivacyPolicyClickListener, which holds the activity but cannot call
     * the private accept method.
     */
    public static void onAcceptClick(AgreementPrivacyPolicyActivity activity, View view) {
        activity.acceptPrivacyPolicy(view);
    }

    private void acceptPrivacyPolicy(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("privacy_policy_agreed_2018_06", true).apply();

        if (AppUtils.hasAgreedEula(this)) {
            openMainScreen();
        } else {
            Intent intent = new Intent(this, AgreementEULAActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected View.OnClickListener createAcceptListener() {
        return new PrivacyPolicyClickListener(this);
    }

    @Override
    protected String getTitleText() {
        return getString(StringIds.privacyTitle);
    }

    @Override
    protected int getTitleTextResId() {
        return StringIds.privacyTitleResId;
    }

    @Override
    protected CharSequence getBodyText() {
        return Html.fromHtml(getString(StringIds.privacyBody));
    }

    @Override
    protected CharSequence getFooterText() {
        return Html.fromHtml(getString(StringIds.privacyFooter));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(StringIds.privacyActivityTitle);
    }
}
