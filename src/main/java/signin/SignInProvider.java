package signin;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import errors.SignInError;

/**
 * A sign-in mode. Activity results must be forwarded to onActivityResult so that flows started by
 * startSignIn can complete.
 */
public interface SignInProvider<T extends UserData> extends UserDataSource<T> {

    // returns true if this sign-in mode can be used
    boolean isSupported(Context context);

    // permissions required before sign-in
    String[] getPermissions(Context context);

    // starts sign-in; the result is passed to the callback
    void startSignIn(Context context, Fragment fragment, SignInCallback<? super T> callback);

    // displays the given error to the user
    void showError(Context context, Fragment fragment, SignInError error);

    // handles activity results, returns true if the request was handled
    boolean onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data);

    // passes stored user data to the callback
    void fetchUser(Context context, Fragment fragment, UserCallback<? super T> userCallback);

    boolean isSilentSupported(Context context);

    void signOut(Context context);
}
