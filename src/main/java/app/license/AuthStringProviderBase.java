/*
 * Implements getAuthString as the user's cached value, or null without a user; subclasses supply
 * fetchToken.
 */
package app.license;

import android.content.Context;

import signin.CachedUserData;

abstract class AuthStringProviderBase<UserData extends CachedUserData> implements AuthStringProvider<UserData> {

    @Override
    public String getAuthString(Context context, UserData userData) {
        return (userData != null) ? userData.getCachedValue() : null;
    }
}
