package credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

/** Communication client for the Credentials Service.*/
public final class CredentialsClient extends J1.g_2 {


    /** Credentials options whose bundle is sent to the service.*/
    private final z1.a_2.a_3 options;

    /**
     * Make new Credentials Client.
     * @param context of the caller object.
     * @param looper passed on to the base client.
     * @param clientSettings passed on to the base client.
     * @param options client options; the defaults are used when null.
     * @param connectionCallbacks callbacks for the connection to the service.
     * @param connectionFailedListener callback for connection errors.
     */
    public CredentialsClient(
            Context context,
            Looper looper,
            J1.d_2 clientSettings,
            z1.a_2.a_3 options,
            H1.g_2.b_2 connectionCallbacks,
            H1.g_2.c_2 connectionFailedListener) {
        super(context, looper, 68, clientSettings, connectionCallbacks, connectionFailedListener);
        // When options is null, z1.a_2.a_3.r is used instead.
        z1.a_2.a_3.a_4 builder = new z1.a_2.a_3.a_4
                (options == null ? z1.a_2.a_3.r : options);
        // Each client instance gets its own freshly generated token.
        builder.a(TokenGenerator.generateToken());
        // The stored options always carry this client's token, so every bundle from E() includes
        // it.
        this.options = new z1.a_2.a_3(builder);
    }

    @Override protected final Bundle E() {
        return options.b();
    }

    @Override protected final String I() {
        // This descriptor must stay identical to the one passed to queryLocalInterface in w().
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override protected final String J() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    protected final IInterface w(IBinder remote) {
        // A null binder gives null rather than a proxy.
        if (remote == null) {
            return null;
        } else {
            // A local object is returned only when one is attached under this exact descriptor;
            // otherwise a StorageHandle wraps the binder.
            IInterface local = remote.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
            return local instanceof StorageHandle ? (StorageHandle)local : new StorageHandle(remote);
        }
    }

    @Override
    public final int k() {
        return 12800000;
    }
}
