/* Stand-in for the Facebook SDK (login): signs in a local account on this device, no Facebook app or service behind it. */
package com.facebook;

import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, Set<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = permissions;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
        AccessToken token = getCurrentAccessToken();
        if (token != null) {
            // Hands back the current token unchanged and at once, where the Facebook SDK asks its
            // servers to extend the token and answers later.
            callback.OnTokenRefreshed(token);
        } else {
            callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }
}
