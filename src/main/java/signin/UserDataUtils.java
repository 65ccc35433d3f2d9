/*
 * Null-tolerant helpers for UserData covering equality, emptiness and cache keys; a null user gets
 * the same key as an empty id.
 */
package signin;

import android.text.TextUtils;

import app.util.HashUtils;

public class UserDataUtils {

    public static boolean areEqual(UserData userData1, UserData userData2) {
        return userData1 != null ? userData1.equals(userData2) : userData2 == null;
    }

    public static String keyOf(UserData userData) {
        return userData != null ? userData.getKey() : toCacheKey(null);
    }

    public static String toCacheKey(String userId) {
        // Null or empty ids become "default" and others are lowercased, so "Bob@X" and "bob@x"
        // share a key. If hashing throws, the decimal String.hashCode of the raw key is used.
        final String rawKey = TextUtils.isEmpty(userId) ? "default" : userId.toLowerCase();

        try {
            return HashUtils.hash(rawKey, "CACHE_KEY_SALT_PLACEHOLDER");
        } catch (HashUtils.HashException e) {
            return Integer.toString(rawKey.hashCode());
        }
    }

    public static boolean isUserEmpty(UserData userData) {
        return userData != null ? userData.isEmpty() : true;
    }

}
