/*
 * Exchanges the user's cached access token for a licence server customer session, with provider
 * name "FACEBOOK", and returns its session id. It returns null without any request when there is
 * no user or no token, which LicenseRepository's checkToken then rejects.
 */
package app.license;

import android.content.Context;

import license.ApiException;
import license.LicenseClient;

import signin.CachedUserData;

import java.io.IOException;

public class FacebookAuthStringProvider<UserData extends CachedUserData> extends AuthStringProviderBase<UserData> {

    @Override
    public String fetchToken(Context context, LicenseClient apiClient, UserData userData) throws IOException, ApiException {
        final String accessToken = userData != null ? userData.getCachedValue() : null;
        return (accessToken != null) ?
                apiClient.requestCustomerSession("YOUR_CLIENT_ID", "FACEBOOK", null,
                        accessToken, true, "https://licensing.example/").sessionId : null;
    }
}
