/*
 * Wraps native encryption and decryption with Base64 text encoding, and computes SHA-256 hex and
 * SHA-1 Base64 digests. encrypt turns the string into bytes, passes them to the native encryptor
 * and Base64-encodes the result, and decrypt undoes those steps in reverse order. sha256Hex hashes
 * the UTF-8 bytes and formats them through toHex. Blank or null input, a null native result and a
 * caught digest failure all give null rather than an exception.
 */
package com.valtenor.sdk;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Security utility methods
 */
class SecurityUtils {
    /**
     * A fixed UTF-8 charset makes sha256Hex produce the same digest for a string whatever the
     * device's default charset is.
     */
    private static Charset utf8Charset = Charset.forName("UTF-8");

    public native static Object nativeCompositor(byte sensitivity, int action, byte accuracy, byte i, int m, int m2, int m3, int m4);

    public native static Object nativeConverter(Object b, Object b2);

    private static native byte[] nativeEncrypt(byte[] unEncrypted);

    private static native byte[] nativeDecrypt(byte[] encrypted);

    public native static byte[] nativeTransform(byte[] baseString, byte[] keyString, byte[] saltString);

    /**
     * Encrypts the plain text using a native encryption method.
     *
     * @param plainText Text to encrypt.
     * @return Encrypted string.
     */
    public static String encrypt(String plainText) {
        String encrypted = null;
        byte[] encryptedRaw;

        // Blank input returns null before the native encryptor is called.
        if (StringUtils.isBlank(plainText)) {
            return null;
        }

        // getBytes() here and new String() in decrypt both use the platform default charset, so a
        // round trip on one device gives back the same text.
        if ((encryptedRaw = nativeEncrypt(plainText.getBytes())) != null) {
            // DEFAULT inserts line breaks into long output; decrypt decodes with the same flag,
            // which accepts them.
            encrypted = Base64.encodeToString(encryptedRaw, Base64.DEFAULT);
        }

        return encrypted;
    }

    /**
     * Decrypts the Base64-encoded text using a native decryption method.
     *
     * @param encryptedText Text to decrypt.
     *
     * @return Decrypted string.
     */

    public static String decrypt(String encryptedText) {
        String decrypted = null;
        byte[] decryptedRaw;

        if (StringUtils.isBlank(encryptedText)) {
            return null;
        }

        // Base64.decode throws IllegalArgumentException on malformed input, and nothing here
        // catches it, so it reaches the caller.
        if ((decryptedRaw = nativeDecrypt(Base64.decode(encryptedText, Base64.DEFAULT))) != null) {
            decrypted = new String(decryptedRaw);
        }

        return decrypted;
    }

    public static String sha256Hex(String string) {

        if (string == null) {
            return null;
        }

        try {
            // Any exception from getInstance or digest is swallowed, and the method falls through
            // to return null.
            byte[] shaDigest = MessageDigest.getInstance("SHA-256").digest(string.getBytes(utf8Charset));
            return toHex(shaDigest);
        } catch (Exception ignored) {
        }

        return null;
    }

    final private static char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) {

        if (bytes == null || bytes.length <= 0) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (byte aByte : bytes) {
            // Masking before the shift keeps the index in 0..15 even for negative bytes; for 0xAF,
            // (0xAF & 0xF0) >> 4 = 10 gives 'A' and 0xAF & 0x0F = 15 gives 'F', so "AF".
            stringBuilder.append(hexDigits[(aByte & 0xF0) >> 4]);
            stringBuilder.append(hexDigits[(aByte & 0x0F)]);
        }

        return stringBuilder.length() > 0 ? stringBuilder.toString() : null;
    }

    public static String sha1Base64(byte[] bytes) {

        if (bytes == null) {
            return null;
        }

        try {
            byte[] hashBytes = MessageDigest.getInstance("SHA-1").digest(bytes);
            // NO_WRAP keeps the digest on one line, unlike the wrapped output of encrypt.
            return Base64.encodeToString(hashBytes, Base64.NO_WRAP);
        } catch (Exception ignored) {
        }

        return null;
    }
}
