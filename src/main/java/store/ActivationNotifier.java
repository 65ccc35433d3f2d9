/*
 * Keeps listeners in one process-wide map keyed by product and user, so a notifier made for a
 * product and the static notifyChanged meet at the same list; storage calls notifyChanged after a
 * write. addListener and removeListener edit that list under the map's lock. notifyChanged copies
 * the list and posts the calls to the main looper.
 */
package store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import signin.UserData;
import signin.UserDataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells the listeners of one product when a user's stored trial items change. Listeners are called
 * on the main thread.
 */
public class ActivationNotifier implements ListenerRegistry {

    /**
     * Static, so registrations made through any instance for the same product and user share one
     * list. Every access holds this map's monitor.
     */
    private static final Map<String, List<Listener>> listeners = new HashMap<>();

    private final String productId;

    public ActivationNotifier(String productId) {
        this.productId = productId;
    }

    /**
     * The key is the product id, a slash, then whatever UserDataUtils.keyOf gives for the user.
     * Two UserData objects with the same key therefore share listeners.
     */
    private static String keyOf(String productId, UserData user) {
        return productId + "/" + UserDataUtils.keyOf(user);
    }

    public void addListener(Context context, UserData user, Listener listener) {
        synchronized (listeners) {
            String key = keyOf(productId, user);
            List<Listener> list = listeners.get(key);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(key, list);
            }
            // A listener added twice is held twice and called twice; each removeListener call
            // drops one occurrence.
            list.add(listener);
        }
    }

    public void removeListener(Context context, UserData user, Listener listener) {
        synchronized (listeners) {
            List<Listener> list = listeners.get(keyOf(productId, user));
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    public static void notifyChanged(String productId, UserData user) {
        final List<Listener> targets;
        synchronized (listeners) {
            List<Listener> list = listeners.get(keyOf(productId, user));
            // The copy is taken under the lock, so the main-thread loop never walks a list that
            // add or remove is changing. A listener removed after this point is still called this
            // once.
            targets = list != null ? new ArrayList<>(list) : new ArrayList<Listener>();
        }
        // Nothing is posted when no one listens.
        if (targets.isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : targets) {
                    listener.onChanged();
                }
            }
        });
    }
}
