/*
 * Fills TrialFragment with the app's two trial managers, pairing the primary trial with Google
 * sign-in and the secondary trial with Facebook login.
 */
package ui;

import app.ui2.TrialFragment;

import login.FacebookAccount;
import login.FacebookLoginHandler;

import signin.GoogleSignInProvider;
import signin.GoogleUserData;

import trial.TrialLoaderCallbacks;

import volume2.TrialManagers;

/**
 * The trial dialog the app shows for a volume it does not own: the Google-account trial as the main
 * trial, the Facebook trial as the social one, beside the purchase buttons.
 */
public class BillingFragment extends TrialFragment<GoogleUserData, FacebookAccount> {

    public BillingFragment() {
        super(TrialManagers.primaryTrial, new GoogleSignInProvider("GOOGLE"),
                TrialManagers.secondaryTrial, new FacebookLoginHandler("FACEBOOK"));
    }

    /** Loads the trial items again; the dialog shows them once loaded. */
    public void refreshItems() {
        // Only signals through TrialLoaderCallbacks that all trial data changed; the fragment does
        // no loading here itself.
        TrialLoaderCallbacks.sendAllChanged(getContext());
    }
}
