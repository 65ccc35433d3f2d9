/*
 * Contract for loading a user result from a context, plus a factory that creates such sources.
 */
package signin;

import android.content.Context;

public interface UserDataSource<T extends UserData> {

    interface SourceFactory<T extends UserData> {
        UserDataSource<T> createProvider();
    }

    UserDataResult<T> loadUserResult(Context context);
}
