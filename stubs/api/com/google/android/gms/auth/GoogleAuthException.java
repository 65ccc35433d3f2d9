/* Stand-in for Google sign-in (Play services auth): signs in a local account on this device, no Google service behind it. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
