/* Stand-in for Google sign-in (Play services auth): signs in a local account on this device, no Google service behind it. */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {
    /** Options of the credentials API; its bundle goes to the (absent) credentials service. */
    public static final class AuthCredentialsOptions {
        public static final AuthCredentialsOptions DEFAULT = new AuthCredentialsOptions(new Builder());

        private final String logSessionId;

        public AuthCredentialsOptions(Builder builder) {
            this.logSessionId = builder.logSessionId;
        }

        public android.os.Bundle toBundle() {
            android.os.Bundle bundle = new android.os.Bundle();
            bundle.putString("log_session_id", logSessionId);
            return bundle;
        }

        public static final class Builder {
            private String logSessionId;

            public Builder() {
            }

            public Builder(AuthCredentialsOptions options) {
                this.logSessionId = options.logSessionId;
            }

            public Builder setLogSessionId(String logSessionId) {
                this.logSessionId = logSessionId;
                return this;
            }
        }
    }

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
