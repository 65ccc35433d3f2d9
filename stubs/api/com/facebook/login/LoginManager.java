/* Stand-in for the Facebook SDK (login): signs in a local account on this device, no Facebook app or service behind it. */
package com.facebook.login;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;

/**
 * Logging in signs in the local account {@link #LOCAL_USER} with the permissions asked for; the
 * result reaches the registered callback through the login screen's activity result.
 */
public class LoginManager {
    public static final String LOCAL_USER = "local-facebook-user";
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;
    private Collection<String> requested;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Ignores the callback manager, so any manager's result reaches the last callback registered;
     * the SDK keeps one callback per manager.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        requested = permissions;
        fragment.startActivityForResult(new Intent("com.facebook.LOGIN"), REQUEST_CODE);
    }

    public static class LoginCallbackManager implements CallbackManager {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE) {
                return false;
            }
            FacebookCallback<LoginResult> cb = instance.callback;
            if (cb == null) {
                return true;
            }
            if (resultCode != android.app.Activity.RESULT_OK) {
                cb.onCancel();
            } else {
                // Grants exactly the permissions asked for and never reads the result intent,
                // where the SDK takes the granted permissions from the login response.
                AccessToken token = new AccessToken("local-token:" + LOCAL_USER, LOCAL_USER, new HashSet<>(instance.requested));
                AccessToken.setCurrentAccessToken(token);
                cb.onSuccess(new LoginResult(token));
            }
            return true;
        }
    }
}
