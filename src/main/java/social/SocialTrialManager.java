/*
 * Connects the generic trial machinery to the licence server for Facebook accounts. The same
 * PRODUCT_ID is given to the repository, the item storage, the activation notifier and the
 * controller. getFactory wraps a repository in the forbidden-entity check and serves both getStore
 * and the controller that getCatalog builds. getCatalog, createStore, createProvider and
 * getRepository build new objects on every call, while the notifier and updater are created once
 * per manager.
 */
package social;

import android.content.Context;
import android.provider.Settings;

import app.license.FacebookAuthStringProvider;
import app.license.LicenseRepository;
import app.license.SkuResolver;

import controller.ActivationController;

import login.FacebookAccount;
import login.FacebookLoginHandler;

import manager.TrialManager;

import signin.UserData;
import signin.UserDataSource;

import store.ActivationNotifier;
import store.ItemStorage;
import store.ItemStorageImpl;
import store.ListenerRegistry;
import store.TrialStorage;

import trial2.TrialFactory;
import trial2.TrialRegistry;
import trial2.TrialStore;
import trial2.TrialType;
import trial2.VolumeTrialItem;

import updater.TrialUpdater;

import volume.VolumeInfo;

import java.util.Collection;
import java.util.List;

/**
 * Catalog of the volume trials granted through a Facebook account by the licence server
 * ({@link LicenseRepository}). No trial is offered for the entities the callbacks flag.
 */
public class SocialTrialManager implements TrialStore<FacebookAccount, VolumeInfo.VolumeType, VolumeTrialItem> {

    private static final String PRODUCT_ID = "facebook_trial_prefs";

    private final TrialManager.Callbacks<VolumeInfo.VolumeType, VolumeTrialItem> callbacks;
    private final VolumeTrialItem.VolumeTrialItemFactory itemFactory;
    private final ActivationNotifier notifier = new ActivationNotifier(PRODUCT_ID);
    private final TrialUpdater<FacebookAccount, VolumeInfo.VolumeType, VolumeTrialItem> updater;

    public SocialTrialManager(TrialManager.Callbacks<VolumeInfo.VolumeType, VolumeTrialItem> callbacks) {
        this.callbacks = callbacks;
        // Items are typed FACEBOOK and take their durations from TrialRegistry.volumeDurations.
        this.itemFactory = new VolumeTrialItem.VolumeTrialItemFactory(TrialType.FACEBOOK, TrialRegistry.volumeDurations);
        // The updater receives the entity set once, at construction.
        this.updater = new TrialUpdater<>(this, callbacks.getEntities());
    }

    /** A client of the licence server; its session stays in the product's preferences. */
    private LicenseRepository<FacebookAccount, VolumeInfo.VolumeType, VolumeTrialItem> getRepository() {
        // A new repository on every call, so no in-memory state is shared between calls.
        return new LicenseRepository<>(itemFactory, PRODUCT_ID, new FacebookAuthStringProvider<FacebookAccount>(),
                new SkuResolver<VolumeInfo.VolumeType>() {
                    @Override
                    public String getDeviceId(Context context) {
                        // The device id is the system's ANDROID_ID setting as this app sees it.
                        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }

                    // the products are the volume trials' product codes
                    @Override
                    public String getSku(VolumeInfo.VolumeType entity) {
                        // Skus reuse TrialRegistry.googleTrial's product code for the same volume
                        // type.
                        return TrialRegistry.googleTrial.getProductCode(entity);
                    }

                    // the server's product numbers are not known to this client: its entries are skipped
                    @Override
                    public VolumeInfo.VolumeType getEntity(long matter) {
                        return null;
                    }
                });
    }

    /** The repository, refusing the entities this trial is not offered for. */
    private TrialFactory<FacebookAccount, VolumeInfo.VolumeType, VolumeTrialItem> getFactory() {
        return new TrialFactory<FacebookAccount, VolumeInfo.VolumeType, VolumeTrialItem>() {
            private void check(VolumeInfo.VolumeType entity) {
                // Checked before any server call, so creating a trial for a forbidden entity never
                // reaches the repository; fetchItems is not checked.
                if (callbacks.isForbiddenEntity(entity)) {
                    // Through ActivationController this exception reaches the listener's
                    // onTrialError.
                    throw new IllegalArgumentException("No Facebook trial for " + entity);
                }
            }

            @Override
            public VolumeTrialItem createTrial(Context ctx, FacebookAccount user, VolumeInfo.VolumeType entity) throws Exception {
                check(entity);
                return getRepository().createTrial(ctx, user, entity);
            }

            @Override
            public VolumeTrialItem createTrialWithDuration(Context ctx, FacebookAccount user, VolumeInfo.VolumeType entity, int durationMinutes, boolean replace) throws Exception {
                check(entity);
                return getRepository().createTrialWithDuration(ctx, user, entity, durationMinutes, replace);
            }

            @Override
            public List<VolumeTrialItem> fetchItems(Context context, FacebookAccount user, Collection<VolumeInfo.VolumeType> entities) {
                return getRepository().fetchItems(context, user, entities);
            }
        };
    }

    @Override
    public UserDataSource<FacebookAccount> createProvider() {
        // A new login handler on every call.
        return new FacebookLoginHandler("FACEBOOK");
    }

    @Override
    public TrialType getType() {
        return TrialType.FACEBOOK;
    }

    @Override
    public ItemStorage<VolumeInfo.VolumeType, VolumeTrialItem> createStore() {
        // A new storage object on every call, always built with the same item factory and
        // PRODUCT_ID.
        return new ItemStorageImpl<>(itemFactory, PRODUCT_ID);
    }

    @Override
    public store.TrialStore<FacebookAccount, VolumeInfo.VolumeType, VolumeTrialItem> getCatalog() {
        // A new controller on every call: a listener set on one is not seen by another, though all
        // share the static executor. This manager serves as both the item source and the user
        // source.
        return new ActivationController<>(this, itemFactory, getFactory(), PRODUCT_ID, this, callbacks, 0);
    }

    @Override
    public TrialStorage<FacebookAccount, VolumeInfo.VolumeType, VolumeTrialItem> getStore() {
        // The same checked factory the controller uses, so direct calls also get the
        // forbidden-entity check.
        return getFactory();
    }

    @Override
    public void addListener(Context context, UserData account, ListenerRegistry.Listener listener) {
        // Both add and remove go to the one notifier created with this manager.
        notifier.addListener(context, account, listener);
    }

    @Override
    public void removeListener(Context context, UserData account, ListenerRegistry.Listener listener) {
        notifier.removeListener(context, account, listener);
    }

    @Override
    public TrialUpdater<FacebookAccount, VolumeInfo.VolumeType, VolumeTrialItem> getUpdater() {
        // Returns the same updater on every call.
        return updater;
    }
}
