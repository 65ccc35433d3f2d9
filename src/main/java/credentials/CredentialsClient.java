package credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/** Communication client for the Credentials Service.*/
public final class CredentialsClient extends GmsClient {


    /** Credentials options whose bundle is sent to the service.*/
    private final Auth.AuthCredentialsOptions options;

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
            ClientSettings clientSettings,
            Auth.AuthCredentialsOptions options,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 68, clientSettings, connectionCallbacks, connectionFailedListener);
        // When options is null, Auth.AuthCredentialsOptions.DEFAULT is used instead.
        Auth.AuthCredentialsOptions.Builder builder = new Auth.AuthCredentialsOptions.Builder
                (options == null ? Auth.AuthCredentialsOptions.DEFAULT : options);
        // Each client instance gets its own freshly generated token.
        builder.setLogSessionId(TokenGenerator.generateToken());
        // The stored options always carry this client's token, so every bundle from getGetServiceRequestExtraArgs() includes
        // it.
        this.options = new Auth.AuthCredentialsOptions(builder);
    }

    @Override protected final Bundle getGetServiceRequestExtraArgs() {
        return options.toBundle();
    }

    @Override protected final String getServiceDescriptor() {
        // This descriptor must stay identical to the one passed to queryLocalInterface in createServiceInterface().
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    protected final IInterface createServiceInterface(IBinder remote) {
        // A null binder gives null rather than a proxy.
        if (remote == null) {
            return null;
        } else {
            // A local object is returned only when one is attached under this exact descriptor;
            // otherwise a StorageHandle wraps the binder.
            IInterface local = remote.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
            return local instanceof StorageHandle ? local : new StorageHandle(remote);
        }
    }

    @Override
    public final int getMinApkVersion() {
        return 12800000;
    }
}
