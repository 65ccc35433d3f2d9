/*
 * A Google user whose id is the email and whose cached value is the token.
 */
package signin;

public class GoogleUserData extends CachedUserData {

    public GoogleUserData(String provider, String email, String token) {
        super(provider, email, token);
    }
}
