package signin;

import android.content.Intent;

import errors.SignInError;

/**
 * The requestCode must be passed back through the provider's onActivityResult.
 */
public interface SignInCallback<T extends UserData> {
    // success when user data ready
    void onSuccess(T userData);

    // sign-in failed
    void onError(SignInError error);

    // signin in activity must be completed to obtain new data
    void startActivityForResult(Intent intent, int requestCode);
}
