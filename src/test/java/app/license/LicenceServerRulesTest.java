/*
 * Runs LicenseRepository's trial calls against a local com.sun HttpServer. The server always
 * grants the social login, answers every other call with one chosen status, and records the
 * customer/ tail of each request path. The tests check which calls are made and how each answer
 * surfaces: a 401 leads to one renewed login and retry before SessionErrorException, and a 410
 * yields an item that is already expired. The last test uses LicenseServer.start() instead, which
 * refuses the login with 403. serve points LicenseServer.URL_PROPERTY at the local server, and
 * stop sets it back to a fixed loopback address.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.errors.SessionErrorException;
import app.errors.SocialNetworkErrorException;
import licenseserver.LicenseServer;
import signin.CachedUserData;
import trial2.TrialRegistry;
import trial2.TrialType;
import trial2.VolumeTrialItem;
import volume.VolumeInfo.VolumeType;

/** Retry and error mapping of the Facebook trial's licence client. */
@RunWith(RobolectricTestRunner.class)
public class LicenceServerRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final CachedUserData user = new CachedUserData("FACEBOOK", "local-facebook-user", "local-token");
    /**
     * Synchronized because the server's handler adds entries on its own thread while the test
     * thread reads the list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        // Resets the property after each test, so a later test does not reach a server that has
        // already stopped.
        System.setProperty(LicenseServer.URL_PROPERTY, "http://127.0.0.1:9/rest/rs/");
    }

    /** A licence server of this test that grants the social login and answers the other calls with the given code. */
    private void serve(final int answer) throws Exception {
        // Port 0 lets the system pick a free loopback port; the real port is read back from
        // getAddress once the server has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Keeps only the part from the last customer/ onward, so the recorded entries do not
            // depend on the port or on the /rest/rs/ prefix.
            requests.add(path.substring(path.lastIndexOf("customer/")));
            if (path.endsWith("customer/session/social")) {
                byte[] body = "{\"sessionId\":\"s1\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // The length is given up front so the JSON goes out with a Content-Length; the -1
                // in the other branch sends headers with no body at all.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(answer, -1);
            }
            // Closing the exchange ends the response; until then the client keeps waiting for the
            // rest.
            exchange.close();
        });
        server.start();
        System.setProperty(LicenseServer.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/rest/rs/");
    }

    private LicenseRepository<CachedUserData, VolumeType, VolumeTrialItem> repository(String prefs) {
        // Sets ANDROID_ID in Robolectric's settings before the repository is built, to the same
        // value the SkuResolver below returns.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        return new LicenseRepository<>(
                new VolumeTrialItem.VolumeTrialItemFactory(TrialType.FACEBOOK, TrialRegistry.volumeDurations),
                prefs, new FacebookAuthStringProvider<CachedUserData>(),
                new SkuResolver<VolumeType>() {
                    @Override
                    public String getDeviceId(Context context) {
                        return "0123456789abcdef";
                    }

                    @Override
                    public String getSku(VolumeType entity) {
                        return TrialRegistry.googleTrial.getProductCode(entity);
                    }

                    @Override
                    public VolumeType getEntity(long matter) {
                        return null;
                    }
                });
    }

    @Test
    public void anExpiredSessionIsRenewedOnceThenTheRefusalIsReported() throws Exception {
        serve(401);
        try {
            repository("rules_401").createTrial(context, user, VolumeType.VOLUME_NTFS);
            fail();
        } catch (SessionErrorException e) {
            assertEquals(401, e.getCode());
            assertEquals("client_api_account, client_api_account.session - does not found", e.getMessage());
        }
        // Two rounds of login followed by a licence-set request: the first 401 renews the session
        // once, and the second 401 is reported instead of leading to another retry.
        assertEquals(List.of("customer/session/social", "customer/licenseSet/xml",
                "customer/session/social", "customer/licenseSet/xml"), requests);
        // listing swallows the refusal
        assertEquals(Collections.emptyList(),
                repository("rules_401").fetchItems(context, user, Collections.singleton(VolumeType.VOLUME_NTFS)));
    }

    @Test
    public void aTrialUsedOnAnotherDeviceIsAnExpiredItem() throws Exception {
        serve(410);
        // With 410 on the serial/trial call, the result is an expired item, not an exception, and
        // no licenseSet call follows.
        VolumeTrialItem item = repository("rules_410").createTrialWithDuration(context, user, VolumeType.VOLUME_FAT, 2880, false);
        assertEquals(VolumeType.VOLUME_FAT, item.getVolumeType());
        assertTrue(item.isExpired());
        assertEquals(List.of("customer/session/social", "customer/serial/trial"), requests);
    }

    @Test
    public void theStandInServerRefusesTheSocialLogin() throws Exception {
        // try-with-resources closes the server started here; its requests() gives the method and
        // the full path, unlike the suffixes this class keeps in requests.
        try (LicenseServer stand_in = LicenseServer.start()) {
            try {
                repository("rules_403").createTrialWithDuration(context, user, VolumeType.VOLUME_NTFS, 2880, false);
                fail();
            } catch (SocialNetworkErrorException e) {
                assertEquals(403, e.getCode());
                assertEquals("Problem with connect to facebook", e.getMessage());
            }
            // Only the login is attempted: once it gets a 403, no trial request is sent.
            assertEquals(List.of("GET /rest/rs/customer/session/social"), stand_in.requests());
        }
    }
}
