/*
 * Binder interface for starting, stopping and locating a media server across processes. The stub
 * attaches itself as the local interface, so asInterface returns it directly in-process and
 * otherwise wraps the binder in a proxy. Each proxy call sends only the interface token and reads
 * back an exception marker and the result. onTransact on the stub reverses that: it checks the
 * token, calls the implementation and writes the reply in the same layout.
 */
package com.galmefen.storage_sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for media state. Code 1 is startServer, 2 is stopServer and 3 is getServerUrl, on
 * both the proxy and the stub side.
 */
public interface MediaManager extends IInterface {
    String getServerUrl() throws RemoteException;

    boolean startServer() throws RemoteException;

    boolean stopServer() throws RemoteException;

    public static abstract class MediaManagerStub extends Binder implements MediaManager {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public MediaManagerStub() {
            // After this, queryLocalInterface with this descriptor returns this stub, which lets
            // asInterface skip the proxy.
            attachInterface(this, "com.galmefen.storage_sdk.IStorageSDKMediaManager");
        }

        public static MediaManager asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.galmefen.storage_sdk.IStorageSDKMediaManager");
            // Otherwise calls are marshalled through MediaManagerProxy over the given binder.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof MediaManager)) ? new MediaManagerProxy(iBinder) : (MediaManager) queryLocalInterface;
        }

        private static class MediaManagerProxy implements MediaManager {
            private IBinder remote;

            MediaManagerProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean startServer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKMediaManager");
                    // No arguments follow the token; the reply holds the exception marker and then
                    // a 1 or 0.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    // Any nonzero int reads as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean stopServer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKMediaManager");
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getServerUrl() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmefen.storage_sdk.IStorageSDKMediaManager");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    // This may be null if the implementation returned null, since writeString and
                    // readString both carry null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1 to 16777215 is Binder's range of user call codes. For those codes the token
            // written by the proxy is checked, and enforceInterface throws on a mismatch.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.galmefen.storage_sdk.IStorageSDKMediaManager");
            }
            // 1598968902 is Binder's interface-descriptor query; it is answered with the
            // descriptor and gets no token check.
            if (code == 1598968902) {
                reply.writeString("com.galmefen.storage_sdk.IStorageSDKMediaManager");
                return true;
            } else if (code == 1) {
                boolean running = startServer();
                // The no-exception marker must come before the result, since the proxy calls
                // readException before readInt.
                reply.writeNoException();
                reply.writeInt(running ? 1 : 0);
                return true;
            } else if (code == 2) {
                boolean stopped = stopServer();
                reply.writeNoException();
                reply.writeInt(stopped ? 1 : 0);
                return true;
            } else if (code != 3) {
                // Codes other than 1, 2, 3 and the descriptor query go to Binder's default
                // handling.
                return super.onTransact(code, data, reply, flags);
            } else {
                String serverUrl = getServerUrl();
                reply.writeNoException();
                reply.writeString(serverUrl);
                return true;
            }
        }
    }
}
