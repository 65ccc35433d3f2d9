/*
 * Receives user lookups; GoogleSignInProvider.fetchUser calls only onUserReady, with isObsolete
 * false.
 */
package signin;

import errors.SignInError;

public interface UserCallback<T extends UserData> {

    void onUserReady(T userData, boolean isObsolete);

    void onUserError(T userData, SignInError error);
}
