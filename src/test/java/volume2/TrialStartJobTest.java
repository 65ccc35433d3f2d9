/*
 * Drives the shared TrialManagers.primaryTrial and secondaryTrial end to end under Robolectric.
 * Each test sets a Result listener on a manager and calls activate; await then pumps the main
 * looper until the listener hears an item or an error. The Google-account trial must fail with
 * SIGN_IN_REFUSED from ShadowNativeFunctions and leave nothing stored. The Facebook trial runs
 * against a local LicenseServer, whose recorded requests show what was asked. The managers are
 * static, so tearDown clears their listeners and the current Facebook token after every test.
 */
package volume2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.errors.SocialNetworkErrorException;
import licenseserver.LicenseServer;
import licensing.ShadowNativeFunctions;
import login.FacebookAccount;
import login.FacebookLoginHandler;
import shdd.android.components.licensing.LslException;
import signin.GoogleUserData;
import store.TrialStore;
import trial2.TrialRegistry;
import trial2.TrialType;
import trial2.VolumeTrialItem;
import volume.VolumeInfo.VolumeType;

/**
 * Starting a trial from the trial dialog's managers: the Google-account trial asks the licence
 * library, the Facebook trial the licence server; both refuse, and the error reaches the dialog's
 * listener.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialStartJobTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Keeps the item or error a manager reports; done() turns true on the first of either, and
     * that ends await.
     */
    private static class Result implements TrialStore.Listener<VolumeTrialItem> {
        VolumeTrialItem item;
        TrialType errorType;
        Exception error;

        @Override
        public void onTrialLoaded(VolumeTrialItem item) {
            this.item = item;
        }

        @Override
        public void onTrialError(TrialType type, Exception error) {
            this.errorType = type;
            this.error = error;
        }

        boolean done() {
            return item != null || error != null;
        }
    }

    /**
     * Polls for up to 10 s. Each pass runs the tasks queued on the main looper, so callbacks
     * posted there reach the listener, then sleeps 10 ms to let background work go on. The test
     * fails if no answer came in time.
     */
    private static void await(Result result) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!result.done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer from the trial", result.done());
    }

    @After
    public void tearDown() {
        // Without this, a Result from one test would stay on the static managers and take the
        // answers meant for the next test.
        TrialManagers.primaryTrial.setListener(null);
        TrialManagers.secondaryTrial.setListener(null);
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void theGoogleAccountTrialIsRefusedByTheLicenceLibrary() throws Exception {
        Result result = new Result();
        TrialManagers.primaryTrial.setListener(result);
        VolumeTrialItem offer = new VolumeTrialItem.VolumeTrialItemFactory(TrialType.LSL_GOOGLE, TrialRegistry.volumeDurations)
                .createTrial(VolumeType.VOLUME_NTFS);
        TrialManagers.primaryTrial.activate(context,
                new GoogleUserData("GOOGLE", "user@localhost", "local-token:user@localhost"), offer);
        // The assertions below require that the shadowed licence library refuses this local
        // account with SIGN_IN_REFUSED.
        await(result);

        assertNull(result.item);
        assertEquals(TrialType.LSL_GOOGLE, result.errorType);
        assertEquals(ShadowNativeFunctions.SIGN_IN_REFUSED, ((LslException) result.error).getCode());
        // A refused trial must leave the Google trial catalog empty for this context.
        assertTrue(TrialRegistry.googleTrial.getCatalog().getTrials(context).isEmpty());
    }

    @Test
    public void theFacebookTrialIsRefusedByTheLicenceServer() throws Exception {
        Result result = new Result();
        List<String> requests = startFacebookTrial(VolumeType.VOLUME_NTFS, result);

        // Exactly one request, the social session lookup, reaches the server; no trial request
        // follows its refusal.
        assertEquals(Arrays.asList("GET /rest/rs/customer/session/social"), requests);
        assertNull(result.item);
        assertEquals(TrialType.FACEBOOK, result.errorType);
        // The server's 403 arrives as the code of a SocialNetworkErrorException, and the error is
        // tagged FACEBOOK.
        assertEquals(403, ((SocialNetworkErrorException) result.error).getCode());
    }

    @Test
    public void noFacebookTrialIsAskedForExFat() throws Exception {
        Result result = new Result();
        List<String> requests = startFacebookTrial(VolumeType.VOLUME_EXFAT, result);

        // exFAT is turned down before any request, matching isAllowedVolume refusing Facebook with
        // exFAT; the server saw nothing, and the listener got an IllegalArgumentException.
        assertTrue(requests.isEmpty());
        assertTrue(result.error instanceof IllegalArgumentException);
    }

    /** Signs in the local Facebook account and starts its trial for the type; returns the licence server's requests. */
    private List<String> startFacebookTrial(VolumeType type, Result result) throws Exception {
        // A current access token lets FacebookLoginHandler.loadUserResult build the account
        // without an interactive login.
        AccessToken.setCurrentAccessToken(new AccessToken("local-token", "local-facebook-user",
                new HashSet<>(Arrays.asList("public_profile", "email"))));
        FacebookAccount account = new FacebookLoginHandler("FACEBOOK").loadUserResult(context).getUserData();
        TrialManagers.secondaryTrial.setListener(result);
        VolumeTrialItem offer = new VolumeTrialItem.VolumeTrialItemFactory(TrialType.FACEBOOK, TrialRegistry.volumeDurations)
                .createTrial(type);
        // The requests are read while the server is still open; try-with-resources closes it
        // before finally runs.
        try (LicenseServer server = LicenseServer.start()) {
            TrialManagers.secondaryTrial.activate(context, account, offer);
            await(result);
            return server.requests();
        } finally {
            // This runs even when activate or await throws, so URL_PROPERTY is left at a fixed
            // local address after every call.
            System.setProperty(LicenseServer.URL_PROPERTY, "http://127.0.0.1:9/rest/rs/");
        }
    }
}
