/* Stand-in for Play services' GmsClient (play-services-base; its real GoogleApiClient would clash with the sign-in stand-in): the base of a client bound to a Play services API; no Play services stand behind it, so nothing connects. */
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class GmsClient<T extends IInterface> extends BaseGmsClient<T> {

    protected GmsClient(Context context, Looper looper, int serviceId, ClientSettings clientSettings,
            GoogleApiClient.ConnectionCallbacks connectedListener,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // Ignores the client settings and both listeners, which the library's GmsClient keeps.
        super(context, looper, serviceId, null, null, null);
    }
}
