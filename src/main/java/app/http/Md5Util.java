/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 lowercase hex characters, or
 * null if hashing fails.
 */
package app.http;

import java.security.MessageDigest;

public abstract class Md5Util {
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] input = text.getBytes("UTF-8");
            byte[] hash = digest.digest(input);
            StringBuilder builder = new StringBuilder(32);
            int length = hash.length;
            for (int i = 0; ; i++) {
                if (i >= length) {
                    return builder.toString();
                }
                // Masking with 0xFF turns a signed byte into a value from 0 to 255, and values
                // below 16 get a leading zero. For example, byte 0x0A gives "0a" and byte -1
                // becomes 255, giving "ff".
                int value = 0xFF & hash[i];
                if (value < 16) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(value));
            }
        } catch (Exception e) {
            return null;
        }
    }
}
