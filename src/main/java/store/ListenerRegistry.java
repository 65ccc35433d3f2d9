/*
 * Holds the callback type that ActivationNotifier calls on the main thread after a user's stored
 * items change.
 */
package store;

/** Listeners told when the stored trial items of a user change. */
public interface ListenerRegistry {

    interface Listener {
        void onChanged();
    }
}
