/*
 * Signs users in through the Facebook SDK and reports a FacebookAccount through the SignInProvider
 * callbacks. startSignIn registers a LoginCallback on the SDK's LoginManager with a callback
 * manager shared by all instances. The login result reaches that callback only after the hosting
 * fragment forwards its activity result through onActivityResult. fetchUser instead refreshes the
 * current token and reports through a TokenCallback, and loadUserResult wraps whatever token is
 * current. Both callbacks check that the token grants the public_profile and email read
 * permissions.
 */
package login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.ui2.MessageDialog2;

import signin.SignInCallback;
import signin.SignInProvider;
import signin.UserCallback;
import signin.UserDataResult;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.FacebookServiceException;
import com.torvibex.tcplugins_ntfs_rp.PluginLog;
import com.torvibex.tcplugins_ntfs_rp.StringIds;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import errors.NotAvailableError;
import errors.SignInCanceledException;
import errors.SignInError;
import errors.SignInFailedError;

import java.util.HashSet;
import java.util.Set;

import app.util.AppUtils;

public class FacebookLoginHandler implements SignInProvider<FacebookAccount> {
    private final String accountId;
    /**
     * Static, so every handler instance and every LoginCallback it registers share one callback
     * manager.
     */
    private static CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * Read permissions requested at login; a token passes the check only if it holds all of them.
     */
    private static final Set<String> READ_PERMISSIONS = new HashSet<>(2);

    static {
        READ_PERMISSIONS.add("public_profile");
        READ_PERMISSIONS.add("email");
    }

    /**
     * Runtime permission reported by getPermissions and checked by hasPermission, separate from
     * the login read permissions.
     */
    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

    public FacebookLoginHandler(String id) {this.accountId = id;}

    static String getAccountId(FacebookLoginHandler handler) {return handler.accountId;}

    static boolean hasReadPermissions(AccessToken accessToken) {return containsReadPermissions(accessToken);}

    private static Set<String> getReadPermissions() {return READ_PERMISSIONS;}

    private static boolean containsReadPermissions(AccessToken accessToken)
    {
        // A null token, or one missing either read permission, fails the check.
        return accessToken != null && accessToken.getPermissions().containsAll(getReadPermissions());
    }

    @Nullable
    @Override
    public String[] getPermissions(@NonNull Context context) {return REQUIRED_PERMISSIONS;}

    public boolean hasPermission(@NonNull Context context)
    {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    @NonNull
    @Override
    public UserDataResult<FacebookAccount> loadUserResult(@NonNull Context context)
    {
        // The SDK is initialized on demand with the application context before the current token
        // is read.
        if (!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(context.getApplicationContext());

        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        // With no current token the account is still created, with null user id and token.
        FacebookAccount account = new FacebookAccount(accountId, currentAccessToken);
        return new UserDataResult<>(account);
    }

    @NonNull
    public CallbackManager getCallbackManager() {return callbackManager;}

    @Override
    public boolean isSupported(@NonNull Context context)
    {
        try
        {
            // Supported only when the package named by this literal is installed and enabled; a
            // missing package counts as unsupported.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.faceb@@k.k@tana", 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    @Override
    public void startSignIn(@NonNull Context context, @NonNull Fragment fragment, @NonNull SignInCallback<? super FacebookAccount> callback)
    {
        if (!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(context.getApplicationContext());

        LoginManager loginManager = LoginManager.getInstance();
        // Each call registers a new LoginCallback on the shared LoginManager and callback manager,
        // which binds this attempt's callback.
        loginManager.registerCallback(callbackManager, new LoginCallback(callback));
        // Starts the login flow from the fragment; its result comes back through onActivityResult.
        loginManager.logInWithReadPermissions(fragment, getReadPermissions());
    }

    @Override
    public boolean onActivityResult(@NonNull Fragment fragment, int requestCode, int resultCode, @Nullable Intent data)
    {
        // Hands the result to the shared callback manager, which returns whether it consumed it
        // and triggers the registered LoginCallback.
        return getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void fetchUser(@NonNull Context context, @NonNull Fragment fragment, @androidx.annotation.NonNull UserCallback<? super FacebookAccount> callback)
    {
        // Refreshes the current token asynchronously; TokenCallback reports the outcome.
        AccessToken.refreshCurrentAccessTokenAsync(new TokenCallback(callback));
    }

    @Override
    public void signOut(@NonNull Context context)
    {

    }

    @Override
    public boolean isSilentSupported(@NonNull Context context)
    {
        // fetchUser refreshes the current token without a login screen
        return true;
    }

    @Override
    public void showError(@NonNull Context context, @NonNull Fragment fragment, @NonNull SignInError error)
    {
        // An unavailable provider shows a store dialog. Errors caused by FacebookServiceException show a toast only
        // when offline. Anything else shows nothing.
        if (error instanceof NotAvailableError)
        {
            MessageDialog2.newInstance(fragment.getParentFragmentManager(), "com.faceb@@k.k@tana", 0, StringIds.facebook_store_unavailable);
        }
        else if (error.getCause() instanceof FacebookServiceException)
        {
            if (!AppUtils.isNetworkConnected(context))
                AppUtils.showToast(context, StringIds.no_connection);
        }
    }

    private class LoginCallback implements FacebookCallback<LoginResult>
    {
        private final SignInCallback<? super FacebookAccount> callback;

        LoginCallback(SignInCallback<? super FacebookAccount> callback) {this.callback = callback;}

        @Override
        public void onCancel()
        {
            PluginLog.logDebug("--- Facebook login onCancel");
            // A cancelled login is reported as a SignInCanceledException.
            if (callback != null) {callback.onError(new SignInCanceledException());}
        }

        @Override
        public void onError(@NonNull FacebookException exception)
        {
            PluginLog.logDebug("--- Facebook login onError: " + exception.getMessage());
            if (callback != null) {callback.onError(new SignInFailedError(exception));}
        }

        @Override
        public void onSuccess(LoginResult result)
        {
            PluginLog.logDebug("--- Facebook login onSuccess");
            if (callback != null)
            {
                // Checks the SDK's current token rather than the result's; a login lacking either
                // read permission is reported as cancelled, not failed.
                if (hasReadPermissions(AccessToken.getCurrentAccessToken()))
                    callback.onSuccess(new FacebookAccount(FacebookLoginHandler.getAccountId(FacebookLoginHandler.this), result.getAccessToken()));
                else
                    callback.onError(new SignInCanceledException());
            }
        }
    }

    private class TokenCallback implements AccessToken.AccessTokenRefreshCallback
    {
        private final UserCallback<? super FacebookAccount> callback;

        TokenCallback(UserCallback<? super FacebookAccount> callback) {this.callback = callback;}

        @Override
        public void OnTokenRefreshed(AccessToken accessToken)
        {
            // Reports the user even when permissions are missing, and passes the permission check
            // as a flag.
            if (callback != null) {callback.onUserReady(new FacebookAccount(FacebookLoginHandler.getAccountId(FacebookLoginHandler.this), accessToken), hasReadPermissions(accessToken));}
        }

        @Override
        public void OnTokenRefreshFailed(@NonNull FacebookException exception)
        {
            // A failed refresh reports no user and wraps the SDK exception in SignInFailedError.
            if (callback != null) {callback.onUserError(null, new SignInFailedError(exception));}
        }
    }
}
