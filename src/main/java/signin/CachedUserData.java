/*
 * Each instance writes its value into one static table shared by all instances, keyed by provider
 * and then user id. A later object built with the same pair overwrites it, so getCachedValue on
 * the earlier object returns the newer value.
 */
package signin;

import java.util.HashMap;
import java.util.Map;

public class CachedUserData extends BaseUserData {

    private final String provider;

    // provider -> (user id -> cached value)
    private static final Map<String, Map<String, String>> CACHE = new HashMap<>();

    public CachedUserData(String provider, String userId, String cachedValue) {
        super(userId);
        this.provider = provider;
        // Both lookup and insert happen under one lock, so two constructors for the same provider
        // cannot create two inner maps.
        synchronized (CACHE) {
            Map<String, String> userMap = CACHE.get(provider);
            if (userMap == null) {
                userMap = new HashMap<>();
                CACHE.put(provider, userMap);
            }
            userMap.put(userId, cachedValue);
        }
    }

    public String getCachedValue() {
        synchronized (CACHE) {
            final Map<String, String> userMap = CACHE.get(provider);
            return userMap != null ? userMap.get(userId) : null;
        }
    }
}
