/*
 * Base for product-specific trial stores backed by the LSL licensing client. It holds one
 * product's configuration and also acts as the LicenseSource its fetchers use: it builds items
 * through the item factory, lazily creates and caches a LicenseClient, and names the preferences
 * file. getCatalog and getStore each create a fresh fetcher through the abstract createFetcher,
 * and listener calls go to an ActivationNotifier keyed by product id. The static block keeps the
 * client's extra logging in step with PluginLog's debug flag, both at class load and on later
 * toggles.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import android.content.Context;

import model.ActivationMode;
import store.ItemStorage;
import store.ItemStorageImpl;
import store.ActivationNotifier;
import store.ListenerRegistry;
import controller.ActivationController;
import manager.TrialManager;
import store.TrialStorage;
import updater.TrialUpdater;
import util.AppStorage;
import shdd.android.components.licensing.LicenseClient;
import shdd.android.components.licensing.LslException;
import signin.BaseUserData;
import trial2.TrialItem;
import trial2.TrialItemFactory;
import trial2.TrialStore;
import trial2.TrialType;

import com.torvibex.tcplugins_ntfs_rp.PluginLog;

import java.io.File;
import java.io.Serializable;

/**
 * Trial store that activates and fetches licenses through the LSL.
 */
abstract public class ActivationProvider<UserData extends BaseUserData, Entity extends Serializable, Item extends TrialItem<Entity>>
        implements
        TrialStore<UserData, Entity, Item>,
        LicenseSource<Entity, Item> {

    static {
        LicenseClient.setExtraLogsEnabled(PluginLog.isEnabled());
        PluginLog.addListener(new PluginLog.DebugListener() {
            @Override
            public void onEnabledChanged(boolean enabled) {
                LicenseClient.setExtraLogsEnabled(enabled);
            }
        });
    }

    private final String endpoint;
    private final ActivationMode signer;
    final String publicKey;
    private final String storageDirName;
    /**
     * Null until getLslService first succeeds; after a failed creation it stays null, so the next
     * call tries again.
     */
    private LicenseClient activationManager = null;
    private final TrialItemFactory<Entity, Item> itemFactory;
    private final String productId;
    private final String prefsName;
    private final ActivationNotifier activationNotifier;
    private final TrialManager.Callbacks<Entity, Item> callbackFactory;
    private final TrialUpdater<UserData, Entity, Item> updater;

    protected ActivationProvider(String storageDirName, String endpoint, ActivationMode signer, String publicKey,
                                 TrialItemFactory<Entity, Item> itemFactory, String productId, String prefsName,
                                 TrialManager.Callbacks<Entity, Item> callbackFactory) {
        this.storageDirName = storageDirName;
        this.endpoint = endpoint;
        this.signer = signer;
        this.publicKey = publicKey;
        this.itemFactory = itemFactory;
        this.productId = productId;
        this.prefsName = prefsName;
        // Notifier and updater are built once per provider; the updater receives this provider as
        // its source and the callback's entity collection at construction time.
        this.activationNotifier = new ActivationNotifier(this.productId);
        this.callbackFactory = callbackFactory;
        this.updater = new TrialUpdater<>(this, callbackFactory.getEntities());
    }

    @Override
    public ItemStorage<Entity, Item> createStore() {
        return new ItemStorageImpl<>(itemFactory, productId);
    }

    @Override
    public TrialType getType() {
        return itemFactory.getType();
    }

    @Override
    public store.TrialStore<UserData, Entity, Item> getCatalog() {
        // A new controller, with a new fetcher, is built on each call.
        return new ActivationController<>(
                this,
                this.itemFactory,
                createFetcher(),
                productId,
                this,
                callbackFactory,
                0
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Item fetchLicense(Entity entity, Long unlockedUntil) {
        // unlockedUntil is passed through unchanged; ActivationFetcher supplies either -1, an
        // expiry in epoch milliseconds, or -1001L.
        return itemFactory.createTrialUntil(entity, unlockedUntil);
    }

    @Override
    public LicenseClient getLslService(Context context) {
        // The lazy creation has no locking of its own; ActivationFetcher calls this while holding
        // AppStorage.LOCK.
        if (activationManager == null) {
            try {
                final File activationStorage = new File(AppStorage.getStorageDir(context), this.storageDirName);
                if (!activationStorage.exists()) {
                    // If the directory cannot be created, no client is built and null is returned,
                    // which makes ActivationFetcher.activate throw IllegalArgumentException.
                    if (activationStorage.mkdirs()) {
                        this.activationManager = new LicenseClient(
                                activationStorage.getAbsolutePath(),
                                this.endpoint,
                                this.publicKey, this.signer, context);
                    }
                } else {
                    this.activationManager = new LicenseClient(
                            activationStorage.getAbsolutePath(),
                            this.endpoint,
                            this.publicKey, this.signer, context);
                }
            } catch (LslException e) {
                // A constructor failure is only logged; the caller receives null.
                PluginLog.logIfEnabled("LSL: can't crate activation manager", e);
            }
        }
        return this.activationManager;
    }

    @Override
    public TrialStorage<UserData, Entity, Item> getStore() {
        // Returns a new fetcher on each call rather than a cached one.
        return createFetcher();
    }

    @Override
    public void addListener(Context context, signin.UserData account, ListenerRegistry.Listener listener) {
        activationNotifier.addListener(context, account, listener);
    }

    @Override
    public void removeListener(Context context, signin.UserData account, ListenerRegistry.Listener listener) {
        activationNotifier.removeListener(context, account, listener);
    }

    @Override
    public String getProductName() {
        // Returns prefsName, not productId; fetchers use it as the SharedPreferences file name and
        // pass it to their loaders.
        return prefsName;
    }

    @Override
    public TrialUpdater<UserData, Entity, Item> getUpdater() {
        return updater;
    }

    protected abstract ActivationFetcher<UserData, Entity, Item> createFetcher();
}
