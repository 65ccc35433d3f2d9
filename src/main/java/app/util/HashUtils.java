/*
 * Hashes a string with a salt prefix: the salt's UTF-8 bytes go into the SHA-256 digest first,
 * then the value's, and the 32-byte result becomes 64 lowercase hex characters.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Salted SHA-256 of a string, as lowercase hex. */
public class HashUtils {

    public static class HashException extends Exception {
        HashException(Throwable cause) {
            super(cause);
        }
    }

    public static String hash(String value, String salt) throws HashException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new HashException(e);
        }
    }
}
