/*
 * Public entry points for the media server. Each request method queues a remote call on
 * ServiceManager.instance, paired with an error handler built for the same callback. Once the
 * service connects, the call runs one of the package-level server methods. Those methods reach the
 * device service and turn a RemoteException into null for a path or false for start and stop. The
 * notify methods pass the same failure values straight to a callback.
 */
package com.galmefen.storage_sdk;

import android.os.RemoteException;

public final class MediaServerHelper {

    public interface PathCallback {

        void onResult(String path);
    }

    public interface StartCallback {

        void onResult(Boolean activated);
    }

    public interface StopCallback {

        void onResult(Boolean stopped);
    }

    public static void notifyStopFalse(StopCallback args) {
        sendFalseStop(args);
    }

    public static void notifyStartFalse(StartCallback args) {
        sendFalseStart(args);
    }

    public static void notifyPathNull(PathCallback args) {
        sendNullPath(args);
    }

    /**
     * Package-level bridge used by the remote calls once the service is connected. Each of these
     * three methods goes straight to its private counterpart.
     */
    static String getPathFromServer(IStorageSdkService service) {
        return fetchPath(service);
    }

    static boolean startServer(IStorageSdkService service) {
        return startMediaServer(service);
    }

    static boolean stopServer(IStorageSdkService service) {
        return stopMediaServer(service);
    }

    private static void sendNullPath(PathCallback callback) {
        callback.onResult(null);
    }

    private static void sendFalseStart(StartCallback callback) {
        callback.onResult(false);
    }

    private static void sendFalseStop(StopCallback callback) {
        callback.onResult(false);
    }

    /**
     * Asks the device service for its server URL. A RemoteException gives null instead of a path.
     */
    private static String fetchPath(IStorageSdkService service) {
        try {
            return service.getDeviceService().getServerUrl();
        } catch (RemoteException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Can't get path from media server:");
            sb.append(e.getMessage());
            return null;
        }
    }

    /**
     * A RemoteException counts as not started, so a caller sees false both when the server refuses
     * and when the remote call fails.
     */
    private static boolean startMediaServer(IStorageSdkService service) {
        try {
            return service.getDeviceService().startServer();
        } catch (RemoteException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Can't start media server:");
            sb.append(e.getMessage());
            return false;
        }
    }

    /**
     * Same rule as startMediaServer: a RemoteException reads as false.
     */
    private static boolean stopMediaServer(IStorageSdkService service) {
        try {
            return service.getDeviceService().stopServer();
        } catch (RemoteException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Can't stop media server:");
            sb.append(e.getMessage());
            return false;
        }
    }

    /**
     * Nothing runs here. The call is queued with a PathErrorHandler for the same callback, and the
     * result arrives later through that callback.
     */
    public static void requestPath(PathCallback callback) {
        ServiceManager.instance.enqueue(new GetPathCallback(callback), new PathErrorHandler(callback));
    }

    public static void requestStart(StartCallback callback) {
        ServiceManager.instance.enqueue(new StartServerCallback(callback), new StartErrorHandler(callback));
    }

    public static void requestStop(StopCallback callback) {
        ServiceManager.instance.enqueue(new StopServerCallback(callback), new StopErrorHandler(callback));
    }
}
