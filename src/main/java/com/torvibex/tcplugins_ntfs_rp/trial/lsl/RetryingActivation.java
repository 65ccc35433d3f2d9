/*
 * Runs an activation attempt with sign-in handling: it signs in first when the activator says the
 * account is not signed in, then calls attempt. If that fails with LslError.K, it signs in again
 * and retries exactly once; any other error, or a second failure, propagates. Subclasses implement
 * attempt, and ActivationFetcher uses isRetryableError to rewrap transient codes.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import shdd.android.components.licensing.LicenseClient;
import shdd.android.components.licensing.LslError;
import shdd.android.components.licensing.LslException;
import signin.BaseUserData;

abstract class RetryingActivation<UserData extends BaseUserData> {
    private static final Set<Integer> retryableErrors;

    private final String key;

    static boolean isRetryableError(int error) {
        return retryableErrors.contains(error);
    }

    RetryingActivation(String key) {
        this.key = key;
    }

    void runWithRetry(Context context, LicenseClient activationManager, ActivationStep<UserData> activator, UserData account) throws LslException {
        if (!activator.isSignedInAs(context, account)) {
            activator.signIn(context, activationManager, account);
        }
        try {
            attempt(context, activationManager, account);
        } catch (final LslException e) {
            if (e.getCode() != LslError.K) {
                throw e;
            }
            activator.signIn(context, activationManager, account);
            attempt(context, activationManager, account);
        }
    }

    abstract void attempt(Context context, LicenseClient activationManager, UserData account) throws LslException;

    static {
        // Built once at class load and containing exactly LslError.v, LslError.w and LslError.i.
        int[] errors = new int[]{LslError.v, LslError.w, LslError.i};
        Set<Integer> set = new HashSet<>(errors.length);
        for (int error : errors) {
            set.add(error);
        }
        retryableErrors = set;
    }
}
