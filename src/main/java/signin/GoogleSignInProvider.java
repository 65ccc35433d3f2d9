/*
 * Runs Google sign-in for one provider id and keeps the signed-in email and token in default
 * shared preferences, encrypted with StringCipher. startSignIn saves the caller's callback and
 * launches the sign-in intent, and onActivityResult hands that result to handleSignInResult. That
 * method records account and email, wipes stored credentials if the user changed, and starts
 * FetchTokenTask. The task fetches a token under the class-wide lock, then finishes sign-in, asks
 * the callback to run a recovery activity whose result re-enters onActivityResult and fetches
 * again, or reports an error. The callback, account, email and idToken fields describe one sign-in
 * in progress and are cleared before the callback hears the outcome.
 */
package signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.torvibex.tcplugins_ntfs_rp.PluginLog;

import ui.ErrorDialog;
import app.util.AppUtils;
import util.StringCipher;
import errors.NoAccountError;
import errors.NotAvailableError;
import errors.SignInError;
import errors.SignInFailedError;

public class GoogleSignInProvider implements SignInProvider<GoogleUserData> {

    /**
     * Email is requested because it becomes the user id of the resulting GoogleUserData.
     */
    private static final GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
    /**
     * onActivityResult compares incoming codes with these two to tell a sign-in result from a
     * recovery result, and returns false for any other code.
     */
    private static final int signInRequestCode = AppUtils.nextUniqueRequestCode();
    private static final int recoverRequestCode = AppUtils.nextUniqueRequestCode();

    /**
     * Shared by all instances; token fetches and token clears both hold it while calling
     * GoogleAuthUtil, so those calls never overlap.
     */
    private static final Object lock = new Object();

    private final String providerId;
    /**
     * Non-null while a sign-in is running; startSignIn ignores new requests until deliverError or
     * finishSignIn clears it.
     */
    private SignInCallback<? super GoogleUserData> callback = null;
    /**
     * account and email come from the sign-in result, and idToken is set later by FetchTokenTask.
     */
    private Account account = null;
    private String email = null;
    private String idToken = null;

    public GoogleSignInProvider(String modeName) {
        this.providerId = modeName;
    }

    private void clearState() {
        callback = null;
        account = null;
        email = null;
        idToken = null;
    }

    /**
     * Returns null when there is no context or the key is absent; otherwise it decrypts the stored
     * string, and a decryption failure propagates to the caller.
     */
    private static String readPref(Context context, String pref) throws Exception {
        String value = null;
        if (context != null) {
            value = PreferenceManager.getDefaultSharedPreferences(context).getString(pref, null);
            if (value != null) {
                value = StringCipher.decrypt(value);
            }
        }
        return value;
    }

    /**
     * Any read or decrypt failure is logged and turned into null, so callers treat an unreadable
     * value like a missing one.
     */
    private static String loadGoogleId(Context context) {
        String id = null;
        try {
            id = readPref(context, "google_id_e");
        } catch (Exception e) {
            PluginLog.logIfEnabled("--- failed to load google id from prefs", e);
        }
        return id;
    }

    private static String loadGoogleToken(Context context) {
        String token = null;
        try {
            token = readPref(context, "google_token");
        } catch (Exception e) {
            PluginLog.logIfEnabled("--- failed to load google token from prefs", e);
        }
        return token;
    }

    /**
     * Writes both values encrypted only when both are non-empty; otherwise it removes both keys,
     * so the prefs never hold an email without a token. commit writes synchronously, so a load
     * right after sees the change, and an encryption failure is logged with nothing written.
     */
    private static void saveCredentials(Context context, String email, String token) {
        if (context != null) {
            try {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = sp.edit();
                if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(token)) {  // save
                    final String encryptedEmail = StringCipher.encrypt(email);
                    final String encryptedToken = StringCipher.encrypt(token);
                    edit.putString("google_id_e", encryptedEmail)
                            .putString("google_token", encryptedToken);
                } else {  // clear
                    edit.remove("google_id_e").remove("google_token");
                }
                edit.commit();
            } catch (Exception e) {
                PluginLog.logIfEnabled("--- failed to save google id to prefs", e);
            }
        }
    }

    private void fetchToken(Context context) {
        new FetchTokenTask(context).execute();
    }

    /**
     * The callback is copied before clearState, so the provider is already idle when onError runs
     * and the callback may start a new sign-in from there.
     */
    private void deliverError(SignInError error) {
        final SignInCallback<? super GoogleUserData> cb = callback;
        clearState();
        if (cb != null) {
            cb.onError(error);
        }
    }

    private void handleSignInResult(Context context, Intent data) {
        String errorMessage = null; // no error

        if (data != null) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) { // successfully signed in
                GoogleSignInAccount googleAccount = result.getSignInAccount();
                if (googleAccount != null) {  // remember google account
                    account = googleAccount.getAccount();
                    email = googleAccount.getEmail();
                }

                // if the user changed or is empty, clear the previously stored data
                final String prevUser = loadGoogleId(context);
                final String prevToken = loadGoogleToken(context);
                // For example, stored user a@x and new user b@x: the old token is cleared on a
                // background thread and both keys are removed at once. The same user keeps the
                // stored pair until finishSignIn overwrites it.
                if (!TextUtils.equals(email, prevUser) || TextUtils.isEmpty(email)) {
                    if (!TextUtils.isEmpty(prevToken)) {
                        SaveTokenTask.saveTokenAsync(context, prevToken);
                    }
                    saveCredentials(context, null, null); // reset instantly
                }

                // fetch the token in the background
                if (account == null || TextUtils.isEmpty(email)) {
                    errorMessage = "Failed to get account and email from GoogleSignInResult";
                } else {
                    fetchToken(context);
                }
            } else {
                errorMessage = "Auth failed with status: " + result.getStatus();
            }
        } else {
            errorMessage = "Failed to get data from Intent";
        }

        // On the fetch path errorMessage stays null, and FetchTokenTask reports the outcome
        // instead.
        if (errorMessage != null) {
            deliverError(new SignInFailedError(errorMessage));
        }
    }

    private void finishSignIn(Context context) {
        // both email and token must be known at this point
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(idToken)) {
            deliverError(new NoAccountError());
            return;
        }

        // The values are copied before clearState, which must run first so the provider is idle
        // before prefs change and the callback runs.
        final SignInCallback<? super GoogleUserData> cb = callback;
        final String email = this.email;
        final String token = this.idToken;
        clearState();

        // clear the previously stored token if it differs from the new one
        final String prevToken = loadGoogleToken(context);
        // For example, stored T1 and new T2: T1 is cleared in the background. If both are equal
        // nothing is cleared, because that same string is about to be saved.
        if (!TextUtils.equals(prevToken, token) && !TextUtils.isEmpty(prevToken)) {
            SaveTokenTask.saveTokenAsync(context, prevToken);
        }

        saveCredentials(context, email, token); // save google id & token in prefs

        if (cb != null) {
            cb.onSuccess(new GoogleUserData(providerId, email, token));
        }
    }

    @Override
    public boolean isSupported(Context context) {
        return true;
    }

    @Override
    public String[] getPermissions(Context context) {
        return new String[0];
    }

    @Override
    public boolean onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        // For sign-in, resultCode is not checked; success is judged from the Intent data.
        if (requestCode == signInRequestCode) { // google login
            handleSignInResult(fragment.getContext(), data);
        } else if (requestCode == recoverRequestCode) {
            // recover token from given account
            if (resultCode != Activity.RESULT_OK) {
                deliverError(new SignInFailedError("Authorization recovery was not completed"));
            } else if (account != null) {
                fetchToken(fragment.getContext());
            }
        } else {
            return false; // result not handled by this provider
        }
        return true;
    }

    @Override
    public UserDataResult<GoogleUserData> loadUserResult(Context context) {
        // Both stored values must be present; if either is missing the result carries a
        // NoAccountError and its user data is null.
        final UserDataResult<GoogleUserData> errorResult = new UserDataResult<>(new NoAccountError());
        String email = loadGoogleId(context);
        String token = loadGoogleToken(context);
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(token)) {
            return errorResult;
        }
        return new UserDataResult<>(new GoogleUserData(providerId, email, token));
    }

    @Override
    public void fetchUser(Context context, Fragment fragment, UserCallback<? super GoogleUserData> userCallback) {
        if (userCallback != null) {
            // Reads only the stored prefs and never signs in, so with nothing stored onUserReady
            // receives null, with isObsolete passed as false.
            UserDataResult<GoogleUserData> userDataResult = loadUserResult(context);
            userCallback.onUserReady(userDataResult.getUserData(), false);
        }
    }

    @Override
    public void startSignIn(Context context, Fragment fragment, SignInCallback<? super GoogleUserData> callback) {
        // A second call while one is pending returns without storing its callback, so that
        // callback is never invoked.
        if (this.callback != null) return;  // busy already
        clearState();   // in case there are some leftovers from previous session
        this.callback = callback;
        // The client is used only to build the sign-in intent and is not kept afterwards.
        GoogleApiClient client = new GoogleApiClient.Builder(context).addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions).build();
        fragment.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(client), signInRequestCode);
    }

    @Override
    public void showError(Context context, Fragment fragment, SignInError error) {
        final FragmentManager fm = fragment.getParentFragmentManager();
        if (context == null) {
            return;
        }
        // NotAvailableError and NoAccountError get their own messages; every other error type
        // falls through to the generic toast.
        if (error instanceof NotAvailableError) {
            AppUtils.showToastText(context, "Error: SignIn implementation are not available on this device!");
        } else if (error instanceof NoAccountError) {
            ErrorDialog.show(fm, ErrorDialog.ErrorType.noAccount);
        } else {
            AppUtils.showToastText(context, "Google Sign-In Error");
        }
    }

    @Override
    public boolean isSilentSupported(Context context) {
        return true;
    }

    @Override
    public void signOut(Context context) {
    }

    /**
     * Calls GoogleAuthUtil.clearToken for one token on a new thread. Exceptions are swallowed, so
     * a failed clear goes unreported.
     */
    private static class SaveTokenTask implements Runnable {
        private final Context appContext;
        private final String token;

        private SaveTokenTask(Context context, String token) {
            // Keeps the application context, not the caller's, so the thread holds no reference to
            // an activity.
            appContext = context.getApplicationContext();
            this.token = token;
        }

        // clears the given token on a background thread
        static void saveTokenAsync(Context context, String token) {
            new Thread(new SaveTokenTask(context, token)).start();
        }

        @Override
        public void run() {
            try {
                synchronized (GoogleSignInProvider.lock) {
                    GoogleAuthUtil.clearToken(appContext, token);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    // fetches the auth token off the UI thread
    private class FetchTokenTask extends AsyncTask<Void, Void, Object> {
        /**
         * Reads the outer account field in the background and writes idToken when it finishes, so
         * it belongs to the sign-in that started it.
         */
        final Context appContext;

        FetchTokenTask(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Returns one of three kinds: the token string, the recovery Intent from
            // UserRecoverableAuthException, or the exception itself. onPostExecute branches on
            // which one it gets.
            try {
                synchronized (GoogleSignInProvider.lock) {
                    return GoogleAuthUtil.getToken(appContext, account, "oauth2:profile email");
                }
            } catch (UserRecoverableAuthException e) {
                return e.getIntent();
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof String) {
                idToken = (String) result;
                finishSignIn(appContext);
            } else if (result instanceof Intent) { // some authorization is required
                // The callback launches the intent, and sign-in resumes only when its result
                // reaches onActivityResult with recoverRequestCode.
                callback.startActivityForResult((Intent) result, recoverRequestCode);
            } else {
                // A null result, meaning no token and no exception, becomes an
                // IllegalArgumentException so the error always carries an exception.
                Exception e = result instanceof Exception ? (Exception) result : new IllegalArgumentException();
                deliverError(new SignInFailedError(e));
            }
        }
    }
}
