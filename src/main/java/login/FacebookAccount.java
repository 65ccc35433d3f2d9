/*
 * Cached user data for a Facebook sign-in, built from an account id plus the user id and token
 * read from an AccessToken; a null AccessToken leaves both null.
 */
package login;

import com.facebook.AccessToken;

import signin.CachedUserData;

public class FacebookAccount extends CachedUserData
{
    FacebookAccount(String id, AccessToken accessToken)
    {
        super(id, getUserId(accessToken), getAccessToken(accessToken));
    }

    private static String getUserId(AccessToken accessToken)
    {
        return accessToken != null ? accessToken.getUserId() : null;
    }

    private static String getAccessToken(AccessToken accessToken)
    {
        return accessToken != null ? accessToken.getToken() : null;
    }
}
