/*
 * Turns a byte array into text by reading its bytes as UTF-8, in a single call with no state.
 */
package util;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the decoding of the game's encoded data files, whose cipher is not known here: the bytes are read as
 * the UTF-8 JSON text they hold in the plain files shipped with this build.
 */
public class Digest {
    public static String decode(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
