/*
 * Encrypts and decrypts strings with DES under a key made from a string's bytes, and carries the
 * ciphertext as Base64 text produced by its own encoder and decoder. encryptString turns text into
 * bytes, encrypts them and Base64-encodes the result; decryptString reverses those steps.
 * signRequest chains both to rewrite a JSON payload's timestamp. The static ALPHABET and
 * DECODE_TABLE drive both Base64 directions, with optional CRLF breaks every 76 characters.
 */
package app.packet;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class DesBase64Codec implements Serializable {
    
    /**
     * DESKeySpec uses the first 8 of these bytes and throws InvalidKeyException on every encrypt
     * or decrypt call if fewer than 8 are present.
     */
    public byte[] key;
    
    public DesBase64Codec(String key) {
        // getBytes uses the platform default charset, so the key bytes depend on it.
        this.key = key.getBytes();
    }
    
    /**
     * Every 3 input bytes become 4 characters, and a final 1 or 2 bytes are padded with '=' to a
     * full group; null or empty input yields an empty string.
     */
    public static String encodeBytes(byte[] b, boolean lineSeparators) {
        int len = b != null ? b.length : 0;
        if (len == 0)
            return new String();
        // Rounds up to whole 4-character groups, so 4 bytes give ((4-1)/3+1)*4 = 8 characters.
        int encodedLength = ((len - 1) / 3 + 1) << 2;
        // room for a CRLF after every 76 output characters when requested
        byte[] outBuff = new byte[encodedLength + (lineSeparators ? (encodedLength - 1) / 76 << 1 : 0)];
        int d = 0;
        int e = 0;
        // The main loop runs only while three whole bytes remain; for 4 bytes it runs once at d=0
        // and leaves one byte for the tail.
        int len2 = len - 2;
        int lineLength = 0;
        for (; d < len2; d += 3) {
            // Packs three bytes into a 24-bit value; the & 0xff masks keep negative bytes from
            // sign-extending over the higher bits.
            int i = (b[d] & 0xff) << 16 | (b[d + 1] & 0xff) << 8 | b[d + 2] & 0xff;
            outBuff[e++] = (byte)ALPHABET[i >>> 18 & 0x3f];
            outBuff[e++] = (byte)ALPHABET[i >>> 12 & 0x3f];
            outBuff[e++] = (byte)ALPHABET[i >>> 6 & 0x3f];
            outBuff[e++] = (byte)ALPHABET[i & 0x3f];
            lineLength++;
            // 19 groups make 76 characters, and the e check skips a CRLF at the very end of the
            // output; 57 bytes fill exactly 76 characters with no break, matching the size
            // computed above.
            if (lineSeparators && lineLength == 19 && e < outBuff.length - 2) {
                outBuff[e++] = 13;
                outBuff[e++] = 10;
                lineLength = 0;
            }
        }

        int left = len - d;
        if (left > 0) {
            // One leftover byte sits in bits 17..10 with zeros below it; with two, the second byte
            // fills bits 9..2, so the 18 bits split into three 6-bit indices.
            int i = (b[d] & 0xff) << 10 | (left != 2 ? 0 : (b[d + 1] & 0xff) << 2);
            outBuff[e++] = (byte)ALPHABET[i >> 12];
            outBuff[e++] = (byte)ALPHABET[i >>> 6 & 0x3f];
            // 61 is '=': one leftover byte gives two characters plus two '=', and two bytes give
            // three characters plus one '='.
            outBuff[e++] = left != 2 ? 61 : (byte)ALPHABET[i & 0x3f];
            outBuff[e++] = 61;
        }
        return new String(outBuff);
    }

    // Decrypts the payload, sets "timestamp" to the current Unix time and encrypts it again.
    public static String signRequest(String text) {
        // Any failure in decrypting, parsing or encrypting is printed to System.out, and the
        // method then returns null instead of throwing.
        try {
            DesBase64Codec desBase64 = new DesBase64Codec("DES_KEY_PLACEHOLDER");
            String decrypt = desBase64.decryptString(text);
            JsonObject map = (JsonObject) new Gson().fromJson(decrypt, JsonObject.class);
            // The value is in seconds since the epoch, and addProperty replaces any existing
            // timestamp property.
            map.addProperty("timestamp", System.currentTimeMillis() / 1000L);
            return desBase64.encryptString(map.toString());
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return null;
    }
    
    /**
     * Null input returns null rather than the empty string that encodeBytes returns.
     */
    public static String encodeBase64(byte[] source) {
        if (source == null)
            return null;
        else
            return encodeBytes(source, false);
    }
    
    public static byte[] decodeBase64(String s) {
        if (s == null)
            return null;
        else
            return decodeBytes(s);
    }
    
    /**
     * Expects the layout encodeBytes produces: characters in groups of four, optional '=' padding
     * and, when line breaks are used, a CRLF after every 76 characters.
     */
    public static byte[] decodeBytes(String str) {
        int slen = str.length();
        int pad = 0;
        if (str.charAt(slen - 1) == '=')
            pad = str.charAt(slen - 2) != '=' ? 1 : 2;
        int len = 0;
        int linebreak = 0;
        // input with a CR at position 76 carries a CRLF after every 76 characters
        if (slen > 76) {
            // Takes the number of CRLF pairs as slen/78, assuming full 78-character lines, and
            // doubles it to get the characters to exclude.
            linebreak = (str.charAt(76) != '\r' ? 0 : slen / 78) << 1;
        }
        // Six bits per character, minus padding; 8 characters ending in '==' give 48/8 - 2 = 4
        // bytes.
        int dlen = ((slen - linebreak) * 6 >> 3) - pad;
        byte[] dst = new byte[dlen];
        int d = 0;
        int s = 0;
        // Only whole 3-byte groups are decoded in the loop; dlen 4 gives 3, leaving one byte for
        // the tail.
        int len3 = dlen / 3 * 3;
        for (; d < len3;) {
            int i = DECODE_TABLE[str.charAt(s++)] << 18 | DECODE_TABLE[str.charAt(s++)] << 12 | DECODE_TABLE[str.charAt(s++)] << 6 | DECODE_TABLE[str.charAt(s++)];
            dst[d++] = (byte)(i >> 16);
            dst[d++] = (byte)(i >> 8);
            dst[d++] = (byte)i;
            if (linebreak > 0)
                if (++len == 19) {
                    len = 0;
                    // After 19 groups, which is 76 characters, the CRLF pair is skipped.
                    s += 2;
                }
        }
        if (d < dlen) {
            int i = 0;
            // Places the remaining non-pad characters into successive 6-bit slots from bit 18
            // down; two characters fill bits 23..12.
            for (int j = 0; s <= slen - 1 - pad; j++) {
                i |= DECODE_TABLE[str.charAt(s++)] << 18 - j * 6;
            }

            // Emits the 1 or 2 leftover bytes from the top of the 24-bit value, bits 23..16 and
            // then 15..8.
            for (int r = 16; d < dlen;) {
                dst[d++] = (byte)(i >> r);
                r -= 8;
            }

        }
        return dst;
    }

    public String encryptString(String plainText) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Default-charset bytes, which the new String call in decryptString turns back into text.
        byte[] originalText = plainText.getBytes();
        byte[] encodedText = encryptBytes(originalText);
        return encodeBase64(encodedText);
    }   

    /**
     * Rebuilds the key and cipher on every call; "DES" without a mode or padding takes the
     * provider's default transformation, and decryptBytes uses the same name so both sides agree.
     */
    public final byte[] encryptBytes(byte[] plainBytes) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecureRandom secureRandom = new SecureRandom();
        DESKeySpec desKeySpec = new DESKeySpec(key);
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, secureRandom);
        return cipher.doFinal(plainBytes);
    }

    public String decryptString(String encodedText) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encryptedText = decodeBase64(encodedText);
        byte[] originalText = decryptBytes(encryptedText);
        return new String(originalText);
    }  
    
    /**
     * Mirrors encryptBytes in DECRYPT_MODE; the round trip works only with the same key bytes and
     * algorithm name.
     */
    public final byte[] decryptBytes(byte[] encryptedBytes) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecureRandom secureRandom = new SecureRandom();
        DESKeySpec desKeySpec = new DESKeySpec(key);
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, secureRandom);
        return cipher.doFinal(encryptedBytes);
    }

    public static final char ALPHABET[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Maps a character code to its 6-bit value, with -1 for characters outside ALPHABET;
     * decodeBytes uses these values directly, so its input is expected to hold only alphabet
     * characters, '=' and the skipped CRLFs.
     */
    public static final int DECODE_TABLE[] = new int[256];

    static { 
        Arrays.fill(DECODE_TABLE, -1);
        int i = 0; for(int iS = ALPHABET.length; i < iS; i++) DECODE_TABLE[ALPHABET[i]] = i;
        // '=' (code 61) maps to 0, so padding adds no bits.
        DECODE_TABLE[61] = 0;
    }
}
