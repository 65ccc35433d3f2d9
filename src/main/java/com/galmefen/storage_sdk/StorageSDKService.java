/*
 * Runs a bound Android service whose binder hands clients storage info, volume operations, a
 * progress callback and a server control, each backed by StorageBridge calls. The per-service
 * objects sit in atomic references. They are built on first request and set back to null when the
 * bind counter falls to zero, while the server control is one static object for the whole process.
 * Foreground mode follows shared state: it starts only after showNotification has supplied a
 * notification and StorageBridge's third space counter is non-zero. It ends on the last unbind or
 * when that counter reads zero, and the volume calls that mount or read a file re-check it after
 * each call.
 */
package com.galmefen.storage_sdk;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class StorageSDKService extends Service {

    /**
     * Last notification passed to showNotification; null until then, and while it is null
     * startForegroundMode does nothing.
     */
    private final AtomicReference<Notification> foregroundNotification = new AtomicReference<>(null);
    /**
     * True while the service is in foreground mode; it is flipped with compareAndSet, so each
     * change of state calls startForeground or stopForeground only once even when refreshes race.
     */
    private final AtomicBoolean isForeground = new AtomicBoolean(false);
    /**
     * Incremented in onBind and decremented in onUnbind. For example, two binds give 2, one unbind
     * gives 1 and the objects stay, and a second unbind gives 0 and releases them.
     */
    private final AtomicInteger bindCount = new AtomicInteger(0);

    /**
     * Each reference stays null until its getter first runs and is reset to null on the last
     * unbind, so a later client gets newly built objects.
     */
    private final AtomicReference<ProgressCallback> fileSystemRef = new AtomicReference<>(null);
    private final AtomicReference<VolumeManager> sessionRef = new AtomicReference<>(null);
    private final AtomicReference<StorageSDKFileManager> configRef = new AtomicReference<>(null);

    /**
     * Every client gets this one binder; each getter reads its reference and builds an object only
     * when the reference is null.
     */
    private final IStorageSdkService.Stub binder = new IStorageSdkService.Stub() {
        @Override
        public StorageSDKFileManager getStorageInfo() {
            StorageSDKFileManager info = configRef.get();
            if (null != info) {
                return info;
            } else {
                // createConfig stores a StorageBinder only while the reference is still null, so
                // if two calls race, the value read back is the one stored first, not necessarily
                // the one this thread built.
                ConfigHolder.createConfig(configRef, StorageSDKService.this);
                return configRef.get();
            }
        }

        @Override
        public MediaManager getDeviceService() {
            // Unlike the other getters, this returns a static object shared across the process,
            // and onUnbind never clears it.
            return EnvironmentHolder.getEnvironment2();
        }

        @Override
        public VolumeManager getMountService() {
            VolumeManager manager = sessionRef.get();
            if (null != manager) {
                return manager;
            } else {
                //create on first request
                SessionHolder.createSession(sessionRef, StorageSDKService.this);
                return sessionRef.get();
            }
        }

        @Override
        public void showNotification(Notification event) {
            foregroundNotification.set(event);
            // Setting the notification alone does not start foreground mode, because the refresh
            // also needs a non-zero third counter; a null argument leaves an active foreground
            // untouched, since startForegroundMode then does nothing.
            refreshForeground();
        }

        @Override
        public ProgressCallback getProgressCallback() {
            ProgressCallback provider = fileSystemRef.get();
            if (null != provider) {
                return provider;
            } else {
                // Fills fileSystemRef on first request; UsbDeviceProvider.releaseService empties
                // it again on the last unbind.
                UsbDeviceProvider.bindService(fileSystemRef, StorageSDKService.this);
                return fileSystemRef.get();
            }
        }
    };

    /**
     * Updates a foreground service state.
     *
     * @param united {@code true} if the last client has unbound
     */
    private void updateForeground(boolean united) {
        // Foreground mode ends when the last client leaves or the third counter is zero. StatsBuilder
        // stores the driver's counters crossed, so getThird() is the driver's first one: the number of
        // mounted file systems.
        final StorageBridge.IntTriple counters = StorageBridge.getSpaceStats();
        // Example: with united false and getThird() returning 2, foreground starts if a
        // notification is set; with getThird() returning 0, foreground stops even while clients
        // are still bound.
        if (united || 0 == counters.getThird()) {
            stopForegroundMode();
        } else {
            startForegroundMode();
        }
    }

    private void stopForegroundMode() {
        // Only the call that switches the flag from true to false stops foreground; the argument
        // true also removes the notification.
        if (isForeground.compareAndSet(true, false)) {
            stopForeground(true);
        }
        //nothing to do otherwise
    }

    private void startForegroundMode() {
        Notification event = foregroundNotification.get();
        //no event no foreground mode
        if (null != event && isForeground.compareAndSet(false, true)) {
            // Both branches use notification id 1; from Android Q the foreground service type is
            // passed as well.
            if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                //16 is the connected device foreground service type
                ForegroundCompat.startForeground(this, 1, event, 16);
            } else {
                startForeground(1, event);
            }
        }
        //nothing to do otherwise
    }

    /**
     * Called by the binder and by the volume session after mounting, so foreground state follows
     * the counters; it never reports a last unbind.
     */
    void refreshForeground() {
        updateForeground(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        bindCount.getAndIncrement();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        int count = bindCount.decrementAndGet();
        //last client unbound
        boolean united = (0 == count);
        // Foreground is updated before the references are cleared; with a count of 0 it stops
        // whatever the counters say.
        updateForeground(united);
        // Only the last unbind releases the lazily built objects; the static server control from
        // getDeviceService is kept.
        if (united) {
            SessionHolder.clearSession(sessionRef);
            ConfigHolder.clearConfig(configRef);
            UsbDeviceProvider.releaseService(fileSystemRef);
        }
        //no rebind plan
        return false;
    }

    private static class EnvironmentHolder {
        private static MediaManager.MediaManagerStub environment = null;

        static MediaManager.MediaManagerStub getEnvironment2() {
            if (null == environment) {
                environment = new MediaManager.MediaManagerStub() {
                    @Override
                    public String getServerUrl() {
                        return StorageBridge.getServerUrl();
                    }

                    @Override
                    public boolean stopServer() {
                        try {
                            return StorageBridge.stopServer();
                        } catch (InterruptedException ex) {
                            // An InterruptedException from StorageBridge.stopServer is turned into
                            // a false result instead of being thrown to the client.
                            return false;
                        }
                    }

                    @Override
                    public boolean startServer() {
                        return StorageBridge.isServerRunning();
                    }
                };
            }
            return environment;
        }
    }

    private static class ConfigHolder {
        static void clearConfig(AtomicReference<StorageSDKFileManager> ref) {
            ref.set(null);
        }

        /**
         * The null check avoids building a StorageBinder when one is already stored; compareAndSet
         * keeps the first stored value if another thread got there in between.
         */
        static void createConfig(AtomicReference<StorageSDKFileManager> ref, StorageSDKService service) {
            if (null == ref.get()) {
                ref.compareAndSet(null, new StorageBinder(service));
            }
        }
    }

    private static class SessionHolder {
        static void clearSession(AtomicReference<VolumeManager> ref) {
            ref.set(null);
        }

        /**
         * Each session method forwards to StorageBridge; the instance initializer copies owner
         * into a field so the calls can refresh that service's foreground state.
         */
        static void createSession(AtomicReference<VolumeManager> ref, StorageSDKService owner) {
            if (null == ref.get()) {
                ref.compareAndSet(null, new VolumeManager.VolumeManagerStub() {

                    private final StorageSDKService service;

                    {
                        this.service = owner;
                    }

                    @Override
                    public StorageError getVolume(String path) {
                        // Passes a fixed mode of 0 where queryVolume and findVolume pass the
                        // caller's mode; the bridge result is returned after the foreground
                        // refresh.
                        StorageError volume = StorageBridge.mount(path, 0);
                        service.refreshForeground();
                        return volume;
                    }

                    @Override
                    public StorageError queryVolume(String path, int mode) {
                        StorageError volume = StorageBridge.mount(path, mode);
                        service.refreshForeground();
                        return volume;
                    }

                    @Override
                    public StorageError findVolume(String path, int mode) {
                        StorageError volume = StorageBridge.mount(path, mode);
                        service.refreshForeground();
                        return volume;
                    }

                    @Override
                    public StorageError renameVolume(String path, String alias) {
                        // Unlike the mount calls, renaming does not refresh foreground state.
                        return StorageBridge.renameEntry(path, alias);
                    }

                    @Override
                    public void release(String path) {
                        // A null path is skipped instead of being passed to StorageBridge.repair.
                        if (path != null) {
                            StorageBridge.repair(path);
                        }
                    }

                    @Override
                    public void unmount(String path) {
                        // As in release, a null path is skipped without any call and without a
                        // foreground refresh.
                        if (path != null) {
                            StorageBridge.unmount(path);
                        }
                    }

                    @Override
                    public VolumeResult getAllVolumes(boolean primary) {
                        return StorageBridge.listDrives(primary);
                    }

                    @Override
                    public VolumeResult getPartitions(String path) {
                        return StorageBridge.getPartitions(path);
                    }

                    @Override
                    public StorageError getVolumeDescriptor(String path) {
                        return StorageBridge.checkPath(path);
                    }

                    @Override
                    public BytesResult createVolume(String source, ListOptions target) {
                        // Reading a file refreshes foreground state like the mount calls, then
                        // returns the bridge's result.
                        BytesResult volume = StorageBridge.readFile(source, target);
                        service.refreshForeground();
                        return volume;
                    }
                });
            }
        }
    }
}
