/*
 * Joins a remote binder to the credentials service's interface descriptor through RemoteProxy;
 * only this package can construct it.
 */
package credentials;

import android.os.IBinder;

/**
 * Client side of the Credentials Service (ICredentialsService) over its binder.
 */
public final class StorageHandle extends RemoteProxy {

    StorageHandle(IBinder remote) {
        super(remote, "com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
    }
}
