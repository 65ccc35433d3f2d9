/*
 * Holds either user data or an error: the data constructor keeps error as NoError, and the error
 * constructor leaves data null.
 */
package signin;

import errors.NoError;
import errors.SignInError;

public class UserDataResult<T extends UserData> {

    private T userData = null;
    private SignInError error = new NoError();

    public UserDataResult(T userData) {
        this.userData = userData;
    }

    public UserDataResult(SignInError error) {
        this.error = error;
    }

    public T getUserData() {
        return userData;
    }

}
