/*
 * Supplies per user the auth string that keys LicenseRepository's local cache, and a server
 * session token fetched with the given client.
 */
package app.license;

import android.content.Context;

import license.ApiException;
import license.LicenseClient;

import signin.BaseUserData;

import java.io.IOException;

public interface AuthStringProvider<UserData extends BaseUserData> {
    String getAuthString(Context context, UserData userData);

    String fetchToken(Context context, LicenseClient apiClient, UserData userData) throws IOException, ApiException;
}
