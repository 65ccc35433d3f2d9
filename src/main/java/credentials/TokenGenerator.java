package credentials;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Random;

/**
 * This class generates random tokens.
 */
public final class TokenGenerator {
    /**
     * SecureRandom makes tokens hard to predict; one instance is shared by all callers.
     */
    private final static Random random = new SecureRandom();

    /** Generate a new token.
     * @return 16 random bytes as URL-safe Base64 without padding or line breaks.*/
    public static String generateToken() {
        // 16 bytes encode to 22 Base64 characters without padding.
        byte data[] = new byte[16];
        random.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP);
    }

}
