/* Stand-in for Google sign-in (Play services auth): signs in a local account on this device, no Google service behind it. */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    /** Told when a client has connected to Play services or lost its connection. */
    public interface ConnectionCallbacks {
    }

    /** Told when a client could not connect to Play services. */
    public interface OnConnectionFailedListener {
    }

    final Context context;

    GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            // Drops the API and its options, where the library's builder adds them to the client
            // it builds.
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
