/*
 * Background loader that produces the VolumeTrialItem list for one trial type, taken from
 * factory.getType(), for the current user. onStartLoading() lazily creates the user source, the
 * item cache and a local broadcast receiver, then either redelivers held items or forces a load.
 * loadInBackground() refreshes the user and fetches; deliverResult() writes each result to the
 * cache before handing it on. Reloads come through onContentChanged() from a per-user factory
 * listener and from the trial type's local broadcast. onReset() tears both down.
 */
package trial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import signin.UserDataSource;
import signin.UserDataUtils;

import store.ItemStorage;
import store.ListenerRegistry;

import trial2.TrialCatalog;
import trial2.TrialRegistry;
import trial2.TrialType;
import trial2.VolumeTrialItem;

import volume.VolumeInfo.VolumeType;

import volume2.TrialNotifier;

public class TrialItemsLoader<UserData extends signin.UserData> extends androidx.loader.content.AsyncTaskLoader<List<VolumeTrialItem>> {
    private static final String ACTION_CHANGED = (TrialItemsLoader.class.getName() + ".ACTION_TRIAL_ITEMS_CHANGED");
    public static final Set<VolumeType> ALL_VOLUME_TYPES = EnumSet.of(VolumeType.VOLUME_NTFS, VolumeType.VOLUME_FAT, VolumeType.VOLUME_HFS, VolumeType.VOLUME_APFS, VolumeType.VOLUME_EXFAT);
    ItemStorage<VolumeType, VolumeTrialItem> cache;
    private final TrialCatalog<UserData, VolumeType, VolumeTrialItem> factory;
    /**
     * Last delivered list; null makes the next onStartLoading() load instead of redelivering.
     */
    private List<VolumeTrialItem> items;
    /**
     * Listener registered with the factory for the current user; kept so it can be removed when
     * the user changes or on reset.
     */
    private ListenerRegistry.Listener pendingListener;
    private BroadcastReceiver receiver = null;
    UserData user;
    UserDataSource<UserData> userSource;

    /**
     * Example: a type whose registry name is X yields
     * "trial.TrialItemsLoader.ACTION_TRIAL_ITEMS_CHANGED_X". Each trial type thus has its own
     * action, and loaders ignore changes to other types.
     */
    private static String actionFor(TrialType trialType) {
        return ACTION_CHANGED + "_" + TrialRegistry.getTypeName(trialType);
    }

    TrialItemsLoader(Context context, TrialCatalog<UserData, VolumeType, VolumeTrialItem> factory) {
        super(context);
        this.factory = factory;
    }

    private ListenerRegistry.Listener createListener() {
        return new ListenerRegistry.Listener() {
            @Override
            public void onChanged() {
                TrialItemsLoader.this.onContentChanged();
            }
        };
    }

    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TrialItemsLoader.this.onContentChanged();
            }
        };
    }

    private void clearPendingListener() {
        if (this.pendingListener != null) {
            this.factory.removeListener(getContext(), this.user, this.pendingListener);
            this.pendingListener = null;
        }
    }

    /**
     * A null context or type sends nothing; LocalBroadcastManager limits delivery to this process.
     */
    static void sendChangedBroadcast(Context context, TrialType trialType) {
        if (context != null && trialType != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(actionFor(trialType)));
        }
    }

    /**
     * Usable before onStartLoading() has run: it falls back to a fresh user source and cache from the factory
     * without keeping them in the fields.
     */
    void storeItems(Context context, List<VolumeTrialItem> items) {
        UserDataSource<UserData> userDataSource = this.userSource == null ? this.factory.createProvider() : this.userSource;
        ItemStorage<VolumeType, VolumeTrialItem> itemCache = this.cache == null ? this.factory.createStore() : this.cache;
        itemCache.store(context, userDataSource.loadUserResult(context).getUserData(), items);
    }

    void setUser(UserData newUser) {
        // Runs only when the user actually changes. The old listener is removed before user is
        // replaced, because removal is keyed on the old user. Dropping items makes the next start
        // load for the new user.
        if (!UserDataUtils.areEqual(newUser, this.user)) {
            this.items = null;
            clearPendingListener();
            this.user = newUser;
            ListenerRegistry.Listener listener = createListener();
            this.pendingListener = listener;
            this.factory.addListener(getContext(), newUser, listener);
        }
    }

    @Override
    public void deliverResult(List<VolumeTrialItem> data) {
        this.items = data;
        // Requires cache to be set, which onStartLoading() and fetchItems both ensure.
        this.cache.store(getContext(), this.user, data);
        // data must be non-null since it is iterated. Each active item triggers an expiry
        // notification on every delivery, redelivered copies included.
        for (VolumeTrialItem item : data) {
            if (item.isActive()) {
                TrialNotifier.notifyExpiring(getContext(), item.getVolumeType());
            }
        }
        super.deliverResult(data);
    }

    /**
     * The base version reads only from the cache; watch and local are ignored here and used by
     * subclasses.
     */
    protected List<VolumeTrialItem> fetchItems(Context context, UserData user, boolean watch, boolean local, Collection<VolumeType> volumeTypes) {
        if (this.cache == null) {
            this.cache = this.factory.createStore();
        }
        List<VolumeTrialItem> items = new ArrayList<>(volumeTypes.size());
        items.addAll(this.cache.fetch(context, user, volumeTypes));
        return items;
    }

    List<VolumeTrialItem> getItemsOrEmpty(Context context, boolean isLogin, boolean fetchAll, Collection<VolumeType> volumeTypes) {
        UserDataSource<UserData> userDataSource = this.userSource == null ? this.factory.createProvider() : this.userSource;
        UserData currentUser = userDataSource.loadUserResult(context).getUserData();
        List<VolumeTrialItem> emptyList = Collections.emptyList();
        // An empty list comes back only when fetchAll is set and the current user is empty.
        // Otherwise it fetches without watching, passing isLogin as the local flag. The empty list
        // is immutable.
        return (!fetchAll || !UserDataUtils.isUserEmpty(currentUser)) ? fetchItems(context, currentUser, false, isLogin, volumeTypes) : emptyList;
    }

    @Override
    public List<VolumeTrialItem> loadInBackground() {
        // Relies on userSource having been created by onStartLoading().
        setUser(this.userSource.loadUserResult(getContext()).getUserData());
        return fetchItems(getContext(), this.user, true, false, ALL_VOLUME_TYPES);
    }

    @Override
    public String toString() {
        return super.toString() + "; trial type is " + this.factory.getType().toString();
    }

    /**
     * Releases the user listener and the broadcast receiver and drops held items, so the next onStartLoading()
     * registers afresh and reloads.
     */
    @Override
    protected void onReset() {
        super.onReset();
        clearPendingListener();
        if (this.receiver != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.receiver);
            this.receiver = null;
        }
        this.items = null;
    }

    @Override
    protected void onStartLoading() {
        if (this.userSource == null) {
            this.userSource = this.factory.createProvider();
        }
        UserData currentUser = this.userSource.loadUserResult(getContext()).getUserData();
        if (this.cache == null) {
            this.cache = this.factory.createStore();
        }
        // Registered at most once until onReset() clears it, so repeated starts add no extra
        // receivers.
        if (this.receiver == null) {
            this.receiver = createReceiver();
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.receiver, new IntentFilter(actionFor(this.factory.getType())));
        }
        // An empty user gets cached items for all volume types directly, skipping setUser(), so no
        // user listener is registered and no background load runs.
        if (UserDataUtils.isUserEmpty(currentUser)) {
            deliverResult(this.cache.fetch(getContext(), currentUser, ALL_VOLUME_TYPES));
            return;
        }
        setUser(currentUser);
        // Held items are delivered again as a copy unless takeContentChanged() is true or nothing is held, in which
        // case forceLoad() is called.
        if (!takeContentChanged() && this.items != null) {
            deliverResult(new ArrayList<>(this.items));
        } else {
            forceLoad();
        }
    }
}
