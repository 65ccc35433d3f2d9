/*
 * Adapts a TrialFactory to the asynchronous TrialStore interface. startTrial and prolongTrial
 * differ only in the replace flag given to createTrialWithDuration. The result is written to a
 * fresh item storage from the source, then posted to the main thread, where the listener set at
 * that moment gets either the item or the error. continueTrial only refreshes storage and reports
 * nothing, and getTrials reads storage synchronously on the caller's thread. All instances share
 * one static single-thread executor, so background work from every catalog runs one task at a time
 * in submission order.
 */
package controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import catalog.ItemCatalog;

import manager.TrialManager;

import signin.UserData;
import signin.UserDataSource;
import signin.UserDataUtils;

import store.ItemStorage;
import store.TrialStore;

import trial2.TrialFactory;
import trial2.TrialItem;
import trial2.TrialItemFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the trial operations of one catalog on a background thread: asks the trial factory (the
 * licence client) for the trial, keeps the answer in the catalog's item storage and hands it, or
 * the error, to the listener on the main thread.
 */
public class ActivationController<User extends UserData, Entity extends Serializable, Item extends TrialItem<Entity>>
        implements TrialStore<User, Entity, Item> {

    /**
     * Static, so every controller queues on the same thread, and a slow licence call holds back
     * all the others.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final ItemCatalog.Source<Entity, Item> store;
    private final TrialItemFactory<Entity, Item> itemFactory;
    private final TrialFactory<User, Entity, Item> fetcher;
    private final UserDataSource.SourceFactory<User> source;
    private final TrialManager.Callbacks<Entity, Item> callbacks;
    /**
     * Results are always handed over on the main looper, whatever thread started the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read when the posted runnable runs, not when the work starts, so replacing or clearing it in
     * between redirects or drops the result.
     */
    private Listener<Item> listener;

    /**
     * @param productId names the catalog's stored items; the storage made by {@code store} uses it
     * @param reserved  0 from every caller
     */
    public ActivationController(ItemCatalog.Source<Entity, Item> store, TrialItemFactory<Entity, Item> itemFactory,
                                TrialFactory<User, Entity, Item> fetcher, String productId,
                                UserDataSource.SourceFactory<User> source,
                                TrialManager.Callbacks<Entity, Item> callbacks, int reserved) {
        this.store = store;
        this.itemFactory = itemFactory;
        this.fetcher = fetcher;
        this.source = source;
        this.callbacks = callbacks;
    }

    @Override
    public void setListener(Listener<Item> listener) {
        this.listener = listener;
    }

    private void deliver(final Item item, final Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Listener<Item> target = listener;
                // With no listener the result is dropped, although keep has already stored the
                // item.
                if (target == null) {
                    return;
                }
                if (error != null) {
                    // An error carries the item factory's type in place of an item.
                    target.onTrialError(itemFactory.getType(), error);
                } else {
                    target.onTrialLoaded(item);
                }
            }
        });
    }

    /**
     * A null item leaves storage untouched; otherwise the single item goes to a newly created
     * storage from the source.
     */
    private void keep(Context context, User user, Item item) {
        if (item != null) {
            store.createStore().store(context, user, Collections.singletonList(item));
        }
    }

    private void activate(final Context context, final User user, final Entity entity, final boolean replace) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The duration comes from the item factory for this entity; replace is false
                    // for startTrial and true for prolongTrial.
                    Item item = fetcher.createTrialWithDuration(context, user, entity, itemFactory.getDuration(entity), replace);
                    if (item == null) {
                        // A null answer becomes an error, so the listener always gets either an
                        // item or an exception.
                        throw new IllegalStateException("No trial for " + entity);
                    }
                    // The item is stored before delivery; if storing throws, the listener gets
                    // that exception instead of the item.
                    keep(context, user, item);
                    deliver(item, null);
                } catch (Exception e) {
                    deliver(null, e);
                }
            }
        });
    }

    @Override
    public void startTrial(Context context, User user, Entity entity) {
        activate(context, user, entity, false);
    }

    @Override
    public void prolongTrial(Context context, User user, Entity entity) {
        activate(context, user, entity, true);
    }

    /** Refreshes the stored item of a running trial; the caller reports the item itself. */
    @Override
    public void continueTrial(final Context context, final User user, final Entity entity) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // keep ignores a null result, so in that case the stored item also stays as it
                    // is.
                    keep(context, user, fetcher.createTrial(context, user, entity));
                } catch (Exception ignored) {
                    // the stored item stays as it is
                }
            }
        });
    }

    @Override
    public List<Item> getTrials(Context context) {
        // The user is loaded, and storage read, on the calling thread.
        final User user = source.createProvider().loadUserResult(context).getUserData();
        final List<Item> trials = new ArrayList<>();
        // With no signed-in user the result is an empty list, not an error.
        if (UserDataUtils.isUserEmpty(user)) {
            return trials;
        }
        // Only the callbacks' entities are fetched, and inactive items are left out.
        for (Item item : store.createStore().fetch(context, user, callbacks.getEntities())) {
            if (item.isActive()) {
                trials.add(item);
            }
        }
        return trials;
    }
}
