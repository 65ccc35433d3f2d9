package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import android.content.Context;

import shdd.android.components.licensing.LicenseClient;
import shdd.android.components.licensing.LslException;
import signin.BaseUserData;

/**
 * Sign-in step run by RetryingActivation before each license operation. Implementations keep their
 * own record of which account is signed in, which isSignedInAs consults.
 */
interface ActivationStep<UserData extends BaseUserData> {

    /**
     * Signs the user in.
     * @param context current context
     * @param activationManager to use for signing in
     * @param account account to sign in
     * @throws LslException if sign in failed
     */
    void signIn(Context context, LicenseClient activationManager, UserData account)
            throws LslException;

    /**
     * @param account for which you want to check
     * @return true if {@link #signIn(Context, LicenseClient, BaseUserData) signIn} need not be called for this account
     */
    boolean isSignedInAs(Context context, UserData account);
}
