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
import com.facebook.f_2;
import com.torvibex.tcplugins_ntfs_rp.PluginLog;
import com.torvibex.tcplugins_ntfs_rp.StringIds;

import d1.n_2;
import d1.p_2;

import errors.ProviderUnavailableException;
import errors.SignInCanceledException;
import errors.SignInException;
import errors.SignInFailedException;

import java.util.HashSet;
import java.util.Set;

import app.util.AppUtils;

/**
 * Sign-in provider whose login results arrive through one shared static callback manager.
 */
public class FacebookLoginHandler implements SignInProvider<FacebookAccount> {
    private final String accountId;
    /**
     * Static, so the manager registered in logIn is the same one that onActivityResult forwards
     * to, even across handler instances.
     */
    private static H0.a_2 callbackManager = H0.a_2.a_3.a();
    /**
     * Permissions requested at login. A token must hold all of them to count as complete.
     */
    private static final Set<String> READ_PERMISSIONS = new HashSet<>(2);

    static {
        READ_PERMISSIONS.add("public_profile");
        READ_PERMISSIONS.add("email");
    }

    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

    public FacebookLoginHandler(String id) {this.accountId = id;}

    static String getAccountId(FacebookLoginHandler handler) {return handler.accountId;}

    static boolean hasReadPermissions(AccessToken accessToken) {return containsReadPermissions(accessToken);}

    private static Set<String> getReadPermissions() {return READ_PERMISSIONS;}

    private static boolean containsReadPermissions(AccessToken accessToken)
    {
        // A null token, or one lacking any read permission, fails this check.
        return accessToken != null && accessToken.o().containsAll(getReadPermissions());
    }

    @Nullable
    @Override
    public String[] getPermissions(@NonNull Context context) {return REQUIRED_PERMISSIONS;}

    @Override
    public boolean hasPermission(@NonNull Context context)
    {
        // Only READ_PHONE_STATE is checked, the same single entry that getPermissions returns.
        return androidx.core.content.a_2.a(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    @NonNull
    @Override
    public UserDataResult<FacebookAccount> loadUserResult(@NonNull Context context)
    {
        // Setup runs before the current token is read. It is given the application context rather
        // than the caller's.
        if (!f_2.w())
            f_2.C(context.getApplicationContext());

        // May be null when nobody is signed in. The account then carries a null user id and token.
        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        FacebookAccount account = new FacebookAccount(accountId, currentAccessToken);
        return new UserDataResult<>(account);
    }

    @NonNull
    public H0.a_2 getCallbackManager() {return callbackManager;}

    @Override
    public boolean isSupported(@NonNull Context context)
    {
        try
        {
            // Supported only when the app with this package is installed and enabled. A missing
            // package gives false.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.faceb@@k.k@tana", 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    @Override
    public void logIn(@NonNull Context context, @NonNull Fragment fragment, @NonNull SignInCallback<? super FacebookAccount> callback)
    {
        // Same setup as in loadUserResult, done before the login manager is used.
        if (!f_2.w())
            f_2.C(context.getApplicationContext());

        n_2 loginManager = n_2.e();
        // The callback is registered before login starts, so the result reaches it.
        loginManager.o(callbackManager, new LoginCallback(callback));
        loginManager.k(fragment, getReadPermissions());
    }

    @Override
    public boolean onActivityResult(@NonNull Fragment fragment, int requestCode, int resultCode, @Nullable Intent data)
    {
        // Returns whether the shared callback manager consumed this activity result.
        return getCallbackManager().a(requestCode, resultCode, data);
    }

    @Override
    public void logInWithCallback(@NonNull Context context, @NonNull Fragment fragment, @androidx.annotation.NonNull UserCallback<? super FacebookAccount> callback)
    {
        // Refreshes the existing token without showing a login screen. The outcome arrives in
        // TokenCallback.
        AccessToken.refreshCurrentAccessTokenAsync(new TokenCallback(callback));
    }

    @Override
    public void logOut(@NonNull Context context)
    {

    }

    @Override
    public void showError(@NonNull Context context, @NonNull Fragment fragment, @NonNull SignInException error)
    {
        // An unavailable provider shows a store dialog. Errors caused by H0.b_2 show a toast only
        // when offline. Anything else shows nothing.
        if (error instanceof ProviderUnavailableException)
        {
            MessageDialog2.newInstance(fragment.Q(), "com.faceb@@k.k@tana", 0, StringIds.facebook_store_unavailable);
        }
        else if (error.getCause() instanceof H0.b_2)
        {
            if (!AppUtils.isNetworkConnected(context))
                AppUtils.showToast(context, StringIds.no_connection);
        }
    }

    private class LoginCallback implements H0.c_2<p_2>
    {
        private final SignInCallback<? super FacebookAccount> callback;

        LoginCallback(SignInCallback<? super FacebookAccount> callback) {this.callback = callback;}

        @Override
        public void a()
        {
            PluginLog.logDebug("--- Facebook login onCancel");
            if (callback != null) {callback.onError(new SignInCanceledException());}
        }

        @Override
        public void c(@NonNull H0.e_2 exception)
        {
            PluginLog.logDebug("--- Facebook login onError: " + exception.getMessage());
            if (callback != null) {callback.onError(new SignInFailedException(exception));}
        }

        @Override
        public void b(p_2 result)
        {
            PluginLog.logDebug("--- Facebook login onSuccess");
            if (callback != null)
            {
                // A successful login still counts as canceled when the current token lacks any
                // read permission.
                if (hasReadPermissions(AccessToken.getCurrentAccessToken()))
                    callback.onSuccess(new FacebookAccount(FacebookLoginHandler.getAccountId(FacebookLoginHandler.this), result.a()));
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
            // The user is reported even without all read permissions. The flag tells the callback
            // whether they were granted.
            if (callback != null) {callback.onUserReady(new FacebookAccount(FacebookLoginHandler.getAccountId(FacebookLoginHandler.this), accessToken), hasReadPermissions(accessToken));}
        }

        @Override
        public void OnTokenRefreshFailed(@NonNull H0.e_2 exception)
        {
            // No account exists on failure, so null is passed in its place.
            if (callback != null) {callback.onUserError(null, new SignInFailedException(exception));}
        }
    }
}
