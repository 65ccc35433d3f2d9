/*
 * Signs a cached Google account into the LSL client and records the outcome in the product's
 * SharedPreferences; it acts both as a fetcher and as its own ActivationStep. isSignedInAs
 * compares the stored user with the account's raw key. signIn validates its inputs, rejects a
 * token that failed before with LslError.O, caps attempts with a static counter, then calls
 * revokeLicense with "google" and the token. Stored values pass through StringCipher, and if the
 * cipher throws, the value is kept as plain text.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.Serializable;

import util.StringCipher;
import shdd.android.components.licensing.LicenseClient;
import shdd.android.components.licensing.LslError;
import shdd.android.components.licensing.LslException;
import signin.BaseUserData;
import signin.CachedUserData;
import trial2.TrialItem;

public class GoogleAccountActivation<UserData extends CachedUserData,
        Entity extends Serializable,
        Item extends TrialItem<Entity>>
        extends ActivationFetcher<UserData, Entity, Item>
        implements ActivationStep<UserData> {

    private static final String KEY_CURRENT_SIGNED_IN_USER = "KEY_CURRENT_SIGNED_IN_USER";
    private static final String KEY_LAST_BAD_TOKEN = "KEY_LAST_BAD_TOKEN";

    /**
     * Shared by all instances for the life of the process and only incremented in this class.
     */
    private static int failedAttempts = 0;

    /**
     * A stored value that cannot be decrypted is returned as-is and compared as plain text.
     */
    private static String decrypt(String value) {
        try {
            return StringCipher.decrypt(value);
        } catch (Exception e) {
            return value;
        }
    }

    private static String encrypt(String value) {
        try {
            return StringCipher.encrypt(value);
        } catch (Exception e) {
            return value;
        }
    }

    public GoogleAccountActivation(ActivationProvider<UserData, Entity, Item> activationLicenseSource) {
        super(activationLicenseSource);
    }

    @Override
    ActivationStep<UserData> getActivator() {
        return this;
    }

    @Override
    public boolean isSignedInAs(Context context, UserData account) {
        SharedPreferences preferences = getPreferences(context);
        String user = preferences.getString(KEY_CURRENT_SIGNED_IN_USER, null);
        if (user != null) {
            user = decrypt(user);
        }
        // A missing stored user never counts as signed in, even when the account's raw key is also
        // null.
        return TextUtils.equals(user, BaseUserData.getRawKey(account)) && user != null;
    }

    @Override
    public void signIn(Context context, LicenseClient activationManager, UserData account)
            throws LslException {
        String user = BaseUserData.getRawKey(account);
        String code = account.getCachedValue();
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(code)) {
            throw new LslException(LslError.e);
        }

        SharedPreferences preferences = getPreferences(context);
        String badToken = preferences.getString(KEY_LAST_BAD_TOKEN, null);
        // A token that already failed with LslError.O is rejected locally, without a network call.
        if (badToken != null && TextUtils.equals(code, decrypt(badToken))) {
            throw new LslException(LslError.O);
        }

        // The counter is incremented before the call, so it counts attempts rather than failures;
        // after 15 increments every later signIn fails with LslError.d.
        if (failedAttempts >= 15) {
            throw new LslException(LslError.d);
        }
        ++failedAttempts;

        try {
            activationManager.revokeLicense("google", code, context);
        } catch (final LslException e) {
            final SharedPreferences.Editor editor = preferences.edit();
            // Only LslError.O records the token as bad; any other error clears the record so that
            // token can be tried again. commit writes synchronously, so the next call sees the
            // change.
            if (e.getCode() == LslError.O) {
                editor.putString(KEY_LAST_BAD_TOKEN, encrypt(code));
            } else {
                editor.remove(KEY_LAST_BAD_TOKEN);
            }
            editor.commit();
            throw e;
        }

        SharedPreferences.Editor editor = preferences.edit();
        // On success the user is stored and any bad-token record is cleared.
        editor.putString(KEY_CURRENT_SIGNED_IN_USER, encrypt(user));
        editor.remove(KEY_LAST_BAD_TOKEN);
        editor.commit();
    }
}
