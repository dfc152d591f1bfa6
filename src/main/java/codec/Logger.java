/*
 * Both methods return the very array they are given, with no copy, so a caller changing the result
 * also changes the input.
 */
package codec;

/**
 * Stand-in for the body transform of the JSON-over-TCP messages (a compression or cipher not known here): bodies
 * pass as they are, which the loopback server of this build speaks.
 */
public abstract class Logger {
    public static byte[] encode(byte[] data) {
        return data;
    }

    /**
     * Null when the data can't be decoded.
     */
    public static byte[] decode(byte[] data) {
        return data;
    }
}
