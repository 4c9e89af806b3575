/*
 * Hashes a string to a lowercase hex MD5 digest, and falls back to the decimal String.hashCode
 * when MD5 is unavailable.
 */
package app.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    public static String md5(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of non-ASCII text depends
            // on it.
            digest.update(input.getBytes());
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return String.valueOf(input.hashCode());
    }

    public static String toHex(byte[] buffer) {
        StringBuilder builder = new StringBuilder();
        for (byte b : buffer) {
            String hex = Integer.toHexString(b & 0xFF);
            // Masking with 0xFF turns a negative byte like -1 into 255 ("ff"), and padding makes
            // 0x0A "0a", so each byte always gives two characters.
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }
}
