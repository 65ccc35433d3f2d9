package license;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * LicenseVerifier.java: Verify license information given by the license server.
 */
public class LicenseVerifier {

    /** Base32 alphabet */
    private static final byte[] alphabet = {};
    /** Signature verification key (Base64 encoded) */
    private static final char[] signatureKey = {};
    /** Encryption key (Base64 encoded) */
    private static final char[] encryptionKey = {};

    /** Per-thread cache for signature verification */
    private static final ThreadLocal<Signature> signatureCache = new ThreadLocal<Signature>();
    /** Per-thread cache for digest verification */
    private static final ThreadLocal<Cipher> cipherCache = new ThreadLocal<Cipher>();
    /** Per-thread cache for digest verification */
    private static final ThreadLocal<MessageDigest> digestCache = new ThreadLocal<MessageDigest>();

    /**
     * Verify license signature.
     * @param data signed server response content
     * @param signature Base64 encoded signature given by the server
     *                  (to authenticate server response content)
     * @return true if the signature is valid for the given data
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public static boolean verifySignature(String data, String signature)
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException {

        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature))
            return false;

        Signature engine = signatureCache.get();

        if (engine == null)
            signatureCache.set(engine = createSignature(LicenseVerifier.signatureKey));

        try {
            engine.update(data.getBytes());
            return engine.verify(Base64.decode(signature, Base64.NO_WRAP));
        } catch (Exception e) {
            signatureCache.remove();
            throw e;
        }
    }

    /**
     * Verify license digest.
     * @param encryptedDigest encrypted information given by the server
     *                        (to authenticate server response content)
     * @param data content given by the server
     * @return true if encrypted information matches given data
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public static boolean verifyDigest(String encryptedDigest, String data)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
                   IllegalBlockSizeException, BadPaddingException {

        if (TextUtils.isEmpty(encryptedDigest) || TextUtils.isEmpty(data))
            return ((encryptedDigest == null) && (data == null)); // equal.

        byte[] expectedDigest = decodeBase32(encryptedDigest.getBytes(), 15);

        Cipher cipher = cipherCache.get();
        MessageDigest digest = digestCache.get();

        if (cipher == null)
            cipherCache.set(cipher = LicenseVerifier.createCipher(LicenseVerifier.encryptionKey));

        if (digest == null)
            digestCache.set(digest = LicenseVerifier.createDigest());

        try {
            expectedDigest = stripLeadingZeros(cipher.doFinal(expectedDigest));
        } catch (Exception e) {
            cipherCache.remove();
            throw e;
        }

        try {
            byte[] providedDigest = stripLeadingZeros(digest.digest(data.getBytes()));
            providedDigest = Arrays.copyOf(providedDigest, expectedDigest.length);
            return MessageDigest.isEqual(expectedDigest, providedDigest);
        } catch (Exception e) {
            digestCache.remove();
            throw e;
        }
    }

    /**
     * Parse RSA PublicKey from char array
     * @param publicKey base64 encoded RSA key
     * @return public key
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    private static PublicKey parsePublicKey(char[] publicKey)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        String publicKeyString = new String(publicKey);
        byte[] publicKeyBase64 = Base64.decode(publicKeyString, Base64.DEFAULT);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKeyBase64);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(spec);
    }

    /**
     * Create signature initialized for verification
     * @param key base64 encoded RSA key
     * @return new signature
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws InvalidKeyException
     */
    private static Signature createSignature(char[] key)
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {

        Signature signature = Signature.getInstance("");
        signature.initVerify(parsePublicKey(key));
        return signature;
    }

    /**
     * Create cipher initialized for decryption
     * @param publicKey base64 encoded RSA key
     * @return new cipher
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     */
    private static Cipher createCipher(char[] publicKey)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance("RSA/NONE/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, parsePublicKey(publicKey));
        return cipher;
    }

    /**
     * Create message digest
     * @return new digest
     * @throws NoSuchAlgorithmException
     */
    private static MessageDigest createDigest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("");
    }

    /**
     * Strip leading zero bytes from a byte array
     * @param array the byte array
     * @return the stripped byte array
     */
    private static byte[] stripLeadingZeros(byte[] array) {
        int i = 0;
        while (array[i] == 0)
            ++i;

        return Arrays.copyOfRange(array, i, array.length);
    }

    /**
     * Byte array accessor which also allows access to the position one past
     * the end of the array; that byte is kept separately.
     */
    private static class ByteWindow {

        /** byte stored one past the end of the array (initialized to 0x00) */
        private byte overflow = 0x00;
        /** underlying data */
        private final byte[] data;

        /**
         * Set underlying array as internal data store
         * @param data the underlying array
         */
        ByteWindow(byte[] data) {
            this.data = data;
        }

        /**
         * Get byte from array, if element not in bounds, get overflow.
         * @param index array index (&gt;= 0), may be array.length for overflow
         * @return resp. array element
         */
        byte getByte(int index) {
            if (index < 0)
                throw new IndexOutOfBoundsException();

            if (index < data.length)
                return data[index];

            if (index != data.length)
                throw new IndexOutOfBoundsException();

            return overflow;
        }

        /**
         * Set byte from array, if element not in bounds, set overflow.
         * @param index array index (&gt;= 0), may be array.length for overflow
         * @param b value
         */
        void setByte(int index, byte b) {
            if (index < 0)
                throw new IndexOutOfBoundsException();

            if (index < data.length) {
                data[index] = b;
                return;
            }

            if (index != data.length)
                throw new IndexOutOfBoundsException();

            overflow = b;
        }
    }

    /**
     * Decode Base32 encoded data: each character contributes 5 bits,
     * packed from the lowest bit of the output upwards.
     * @param data input
     * @param length length of output (input must be at least as long)
     * @return output
     * @throws IllegalStateException if input is too short or contains a character outside the alphabet
     */
    private static byte[] decodeBase32(final byte[] data, final int length)
            throws IllegalStateException {

        int inputLength = data.length;

        if (inputLength < length)
            throw new IllegalStateException();

        byte[] output = new byte[length];
        ByteWindow window = new ByteWindow(output);

        for (int i = 0; i < inputLength; ++i) {

            int shiftedBits = 5 * i; // bit position of next character
            int j = shiftedBits / 8;

            int alphabetIndex = indexInAlphabet(data[i]);
            if (alphabetIndex < 0)
                throw new IllegalStateException();

            int value = (alphabetIndex << (shiftedBits % 8)) | ((window.getByte(j + 1) << 8) | window.getByte(j));

            window.setByte(j, (byte) value);
            window.setByte(j + 1, (byte) (value >>> 8));
        }

        return output;
    }

    /**
     * Find Base32's alphabet index for given character
     * @param base32char Base32 character
     * @return resp. alphabet index if found, -1 otherwise
     */
    private static int indexInAlphabet(byte base32char) {

        for (int i = 0; i < alphabet.length; ++i)
            if (base32char == alphabet[i])
                return i;

        return -1;
    }

    /**
     * Are given strings equal ignoring case, with all other characters unified?
     * @param s1 first string
     * @param s2 second string
     * @return true if normalized strings match
     */
    public static boolean equalsNormalized(String s1, String s2) {
        return TextUtils.equals(normalize(s1), normalize(s2));
    }

    /**
     * Normalize string by unifying case of letters
     * and substituting special/iconographic characters
     * @param string input
     * @return normalized string where each input character is represented by
     *         exactly one output character
     */
    static String normalize(String string) {

        int length = string.length();
        StringBuilder builder = new StringBuilder(length);
        char chr;

        for (int i = 0; i < length; ++i) {
            chr = string.charAt(i);

            if (((chr >= '0') && (chr <= '9')) || ((chr >= 'A') && (chr <= 'Z'))) {
                builder.append(chr);
                continue;
            }

            if ((chr >= 'a') && (chr <= 'z')) {
                builder.append(Character.toUpperCase(chr));
                continue;
            }

            builder.append('-'); // substitute special characters
        }

        return builder.toString();
    }
}
