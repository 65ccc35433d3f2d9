/*
 * Wraps one user id and derives emptiness, a hashed cache key and value equality from it; a null
 * id equals only another null id and hashes to 0.
 */
package signin;

import android.text.TextUtils;

public class BaseUserData implements UserData {

    protected final String userId;

    public BaseUserData(String userId) {
        this.userId = userId;
    }

    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(userId);
    }

    @Override
    public String getKey() {
        return UserDataUtils.toCacheKey(userId);
    }

    public static String getRawKey(BaseUserData userData) {
        // Gives the unhashed id that getKey would pass to toCacheKey; a null argument yields null.
        return userData != null ? userData.userId : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseUserData ? (userId != null ? userId.equals(((BaseUserData) o).userId)
                : ((BaseUserData) o).userId == null) : false;
    }

    @Override
    public int hashCode() {
        return userId != null ? userId.hashCode() : 0;
    }

}
