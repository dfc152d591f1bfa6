/*
 * Supplies a new zero-capacity heap buffer on each call and holds no shared state.
 */
package app.util;

import java.nio.ByteBuffer;

public abstract class BufferUtil
{
    public static ByteBuffer emptyBuffer()
    {
        return ByteBuffer.allocate(0);
    }
}
