/* Stand-in for Google sign-in (Play services auth): signs in a local account on this device, no Google service behind it. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * The sign-in screen's intent carries the local account (extra {@link #EXTRA_ACCOUNT}, default
 * {@link #LOCAL_ACCOUNT}); its result intent is what the app hands back.
 */
public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT = "signInAccount";
    public static final String LOCAL_ACCOUNT = "user@localhost";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_ACCOUNT, LOCAL_ACCOUNT);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data.getStringExtra(EXTRA_ACCOUNT);
        // Success rests only on the extra being present, with no check by Google.
        return email != null ? new GoogleSignInResult(new GoogleSignInAccount(email), new Status(0))
                : new GoogleSignInResult(null, new Status(12501));
    }
}
