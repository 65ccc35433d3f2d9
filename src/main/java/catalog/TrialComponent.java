/*
 * Declares the per-user change listeners and the updater that every trial catalog provides.
 */
package catalog;

import android.content.Context;

import signin.UserData;

import store.ListenerRegistry;

import updater.TrialUpdater;

/** Parts every trial catalog offers: change listeners per user and the periodic updater. */
public interface TrialComponent {

    /**
     * Listeners are tied to one user's account; removeListener takes the same context, account and
     * listener.
     */
    void addListener(Context context, UserData account, ListenerRegistry.Listener listener);

    void removeListener(Context context, UserData account, ListenerRegistry.Listener listener);

    /** Updater that refreshes the stored trials from their server. */
    TrialUpdater<?, ?, ?> getUpdater();
}
