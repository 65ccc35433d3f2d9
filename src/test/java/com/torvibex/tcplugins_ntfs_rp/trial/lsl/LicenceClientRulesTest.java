/*
 * Checks the licence client's retry and error rules with counting fakes that throw LslException
 * with a scripted code on each call. CountingOperation is a RetryingActivation whose attempts fail
 * with those codes, and CountingStep is the sign-in step that runWithRetry calls around them.
 * fetcher() builds an ActivationFetcher over a real LicenseClient, with its sign-in replaced by a
 * CountingStep. Failures raised from sign-in then show how the fetcher turns each code into an
 * IOException, a plain LslException or an expired item.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import model.ActivationMode;
import shdd.android.components.licensing.LicenseClient;
import shdd.android.components.licensing.LslError;
import shdd.android.components.licensing.LslException;
import signin.GoogleUserData;
import trial2.TrialRegistry;
import trial2.TrialType;
import trial2.VolumeTrialItem;
import volume.VolumeInfo.VolumeType;

/** Retry and error mapping of the Google-account licence client. */
@RunWith(RobolectricTestRunner.class)
public class LicenceClientRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final GoogleUserData user = new GoogleUserData("GOOGLE", "user@localhost", "local-token:user@localhost");
    /**
     * Makes LSL_GOOGLE trial items with the registry's volume durations; fetchLicense relies on
     * it.
     */
    private final VolumeTrialItem.VolumeTrialItemFactory items =
            new VolumeTrialItem.VolumeTrialItemFactory(TrialType.LSL_GOOGLE, TrialRegistry.volumeDurations);

    /** Signs in and counts; fails each sign-in with the next of the given codes (0 = success). */
    private static class CountingStep implements ActivationStep<GoogleUserData> {
        /**
         * The codes are used in order, one per sign-in, and every sign-in after the end of the
         * array succeeds.
         */
        final int[] signInCodes;
        int signIns;

        CountingStep(int... signInCodes) {
            this.signInCodes = signInCodes;
        }

        @Override
        public void signIn(Context context, LicenseClient client, GoogleUserData account) throws LslException {
            // For example, with codes {K} the first sign-in throws K and the second returns
            // normally.
            int code = signIns < signInCodes.length ? signInCodes[signIns] : 0;
            signIns++;
            if (code != 0) {
                throw new LslException(code);
            }
        }

        @Override
        public boolean isSignedInAs(Context context, GoogleUserData account) {
            // Always false, so any check of the current account treats it as not signed in.
            return false;
        }
    }

    /** An operation failing with the next of the given codes (0 = success). */
    private static class CountingOperation extends RetryingActivation<GoogleUserData> {
        /**
         * The codes are used in order, one per attempt, and every attempt after the end of the
         * array succeeds.
         */
        final int[] codes;
        int attempts;

        CountingOperation(int... codes) {
            super("test");
            this.codes = codes;
        }

        @Override
        void attempt(Context context, LicenseClient client, GoogleUserData account) throws LslException {
            int code = attempts < codes.length ? codes[attempts] : 0;
            attempts++;
            if (code != 0) {
                throw new LslException(code);
            }
        }
    }

    private LicenseClient client() throws LslException {
        // Keeps the client's files in their own folder under the app's files directory, and mkdirs
        // leaves an existing folder as it is.
        File dir = new File(context.getFilesDir(), "lsl_test");
        dir.mkdirs();
        return new LicenseClient(dir.getAbsolutePath(), "FSL Android", "", ActivationMode.OLS_SERVER_UC41_PRODUCTION, context);
    }

    /** A fetcher over the real licence client whose sign-in step is the given one. */
    private ActivationFetcher<GoogleUserData, VolumeType, VolumeTrialItem> fetcher(final ActivationStep<GoogleUserData> step) {
        LicenseSource<VolumeType, VolumeTrialItem> source = new LicenseSource<VolumeType, VolumeTrialItem>() {
            // Created on first use and then reused, so all calls within one fetcher share a
            // client. An LslException during creation becomes an AssertionError that fails the
            // test.
            LicenseClient client;

            @Override
            public String getProductName() {
                return "lsl_rules_test";
            }

            @Override
            public String getProductCode(VolumeType entity) {
                return TrialRegistry.googleTrial.getProductCode(entity);
            }

            @Override
            public LicenseClient getLslService(Context context) {
                try {
                    return client != null ? client : (client = client());
                } catch (LslException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public VolumeTrialItem fetchLicense(VolumeType entity, Long until) {
                // Builds an item ending at until without contacting any server.
                return items.createTrialUntil(entity, until);
            }
        };
        return new ActivationFetcher<GoogleUserData, VolumeType, VolumeTrialItem>(source) {
            @Override
            ActivationStep<GoogleUserData> getActivator() {
                return step;
            }
        };
    }

    @Test
    public void aLostSessionSignsInAgainAndRetriesOnce() throws Exception {
        CountingStep step = new CountingStep();
        // A single K: the first attempt fails and the retry succeeds. A count of 2 for both
        // sign-ins and attempts shows one sign-in before each of the two attempts.
        CountingOperation operation = new CountingOperation(LslError.K);
        operation.runWithRetry(context, client(), step, user);
        assertEquals(2, step.signIns);
        assertEquals(2, operation.attempts);

        step = new CountingStep();
        // Two K codes in a row: only one retry is made, so the second K reaches the caller and the
        // scripted 0 is never used.
        operation = new CountingOperation(LslError.K, LslError.K, 0);
        try {
            operation.runWithRetry(context, client(), step, user);
            fail();
        } catch (LslException e) {
            assertEquals(LslError.K, e.getCode());
        }
        assertEquals(2, operation.attempts);

        // other refusals are not retried
        step = new CountingStep();
        // O is not retried, so there is one sign-in and one attempt, and the code passes through
        // unchanged.
        operation = new CountingOperation(LslError.O);
        try {
            operation.runWithRetry(context, client(), step, user);
            fail();
        } catch (LslException e) {
            assertEquals(LslError.O, e.getCode());
        }
        assertEquals(1, operation.attempts);
        assertEquals(1, step.signIns);
    }

    @Test
    public void connectionErrorsReachTheCallerAsIoErrorsAndNoTrialAsAnExpiredItem() throws Exception {
        // Codes v, w and i raised by sign-in arrive wrapped in an IOException, with the original
        // LslException as its cause.
        for (int code : new int[]{LslError.v, LslError.w, LslError.i}) {
            try {
                fetcher(new CountingStep(code)).createTrialWithDuration(context, user, VolumeType.VOLUME_NTFS, 2880, false);
                fail();
            } catch (IOException e) {
                assertEquals(code, ((LslException) e.getCause()).getCode());
            }
        }
        try {
            // O is not wrapped and reaches the caller as an LslException.
            fetcher(new CountingStep(LslError.O)).createTrialWithDuration(context, user, VolumeType.VOLUME_NTFS, 2880, false);
            fail();
        } catch (LslException e) {
            assertEquals(LslError.O, e.getCode());
        }
        // t0 raises nothing to the caller. Instead it yields an item of the requested HFS type
        // with end time -1001, and that item counts as expired.
        VolumeTrialItem none = fetcher(new CountingStep(LslError.t0))
                .createTrialWithDuration(context, user, VolumeType.VOLUME_HFS, 2880, false);
        assertEquals(VolumeType.VOLUME_HFS, none.getVolumeType());
        assertEquals(-1001L, none.getEndTime());
        assertTrue(none.isExpired());
        // listing swallows every failure and lists nothing
        assertEquals(Collections.emptyList(), fetcher(new CountingStep(LslError.v))
                .fetchItems(context, user, Collections.singleton(VolumeType.VOLUME_NTFS)));
    }
}
