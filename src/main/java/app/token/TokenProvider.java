/*
 * Exposes a token three ways: by callback, as a Task, or directly.
 */
package app.token;

import com.google.android.gms.tasks.Task;

public interface TokenProvider {
    interface TokenCallback {
        void onToken(String s);
    }

    void requestToken(TokenProvider.TokenCallback tokenCallback);

    Task<String> getTokenTask();

    String getToken();
}
