/* Stand-in for Google sign-in (Play services auth): signs in a local account on this device, no Google service behind it. */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

public final class GoogleAuthUtil {
    public static String getToken(Context context, Account account, String scope) throws java.io.IOException, GoogleAuthException {
        // Never throws and ignores the scope; the library fetches a token over the network.
        return "local-token:" + account.name;
    }

    public static void clearToken(Context context, String token) {
    }
}
