/*
 * Turns a value into Base64 of its UTF-8 bytes and back, with no line breaks, so the stored text
 * is a single line.
 */
package util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reversible encoding of values kept in preferences, so they are not stored as plain text. It is no
 * protection against a reader who knows the encoding.
 */
public class StringCipher {

    public static String encrypt(String value) throws Exception {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decrypt(String value) throws Exception {
        // Expects NO_WRAP Base64 as encrypt writes it; the round trip returns the original string.
        return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
