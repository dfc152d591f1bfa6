/*
 * Decodes tagged binary values from a fixed byte array into ScriptValue trees. NetChannel copies a
 * frame body in with append, which also rewinds the stream. readMessage then reads a type byte and
 * its payload through a DataInputStream, recursing for arrays. Array elements come from a static
 * ring of preallocated ScriptValues, so values from earlier messages are reused once the ring
 * wraps.
 */
package app.net;

import app.engine.MemoryManager;

import app.render.ScriptValue;

import app.script.table.ObjectList;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ReceiveBuffer {
    public static int poolIndex;
    /**
     * Shared by all buffers; a value handed out by acquire gets handed out again after 24576
     * further acquisitions.
     */
    public static ScriptValue[] pool = new ScriptValue[24576];
    public int messageId;
    public byte[] data;
    public ReceiveStream stream;
    public DataInputStream reader;

    static {
        MemoryManager.allocate(688128);
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new ScriptValue();
        }
    }

    public class ReceiveStream extends ByteArrayInputStream {
        public ReceiveStream(byte[] buf) {
            super(buf);
        }

        /**
         * Reuses the same backing array for the next message by setting the readable count and
         * rewinding position and mark, without copying.
         */
        public void setLength(int length) {
            this.count = length;
            this.pos = 0;
            this.mark = 0;
        }
    }

    public ReceiveBuffer(int size) {
        this.data = new byte[size];
        this.stream = new ReceiveStream(this.data);
        this.reader = new DataInputStream(this.stream);
    }

    // Hands out pooled values in a ring, wrapping back to the start
    public static ScriptValue acquire() {
        ScriptValue t = pool[poolIndex];
        poolIndex++;
        if (poolIndex >= pool.length) {
            poolIndex = 0;
        }
        return t;
    }

    public static void initialize() {
        System.out.println("ReceBuffer initialize");
    }

    /**
     * Tags: 0 null, 1 boolean, 2 int, 3 modified-UTF string, 4 int-length byte array, 5 array with
     * a signed short count, and 7 float; unknown tags become null. Array entries are appended to
     * the array value already holds, and a negative count reads none.
     */
    public ScriptValue readMessage(ScriptValue value) throws IOException {
        switch (readByte()) {
            case 0:
                value.setNull();
                break;
            case 1:
                value.setBoolean(readBoolean());
                break;
            case 2:
                value.setInt(readInt());
                break;
            case 3:
                value.setString(readUTF());
                break;
            case 4:
                byte[] bytes = new byte[readInt()];
                this.reader.readFully(bytes);
                value.setObject(bytes);
                break;
            case 5:
                ObjectList array = value.getArray();
                short length = readShort();
                for (int i = 0; i < length; i++) {
                    array.add(readMessage(acquire()));
                }
                break;
            case 7:
                value.setDecimal(readFloat());
                break;
            default:
                value.setNull();
                break;
        }
        return value;
    }

    public void setMessageId(int messageId2) {
        this.messageId = messageId2;
    }

    /**
     * Always copies to index 0, so the previous message is discarded; length must not exceed
     * data.length.
     */
    public void append(byte[] buf, int offset, int length) {
        System.arraycopy(buf, offset, this.data, 0, length);
        this.stream.setLength(length);
    }

    public boolean readBoolean() throws IOException {
        return this.reader.readBoolean();
    }

    public byte readByte() throws IOException {
        return this.reader.readByte();
    }

    public float readFloat() throws IOException {
        return this.reader.readFloat();
    }

    public int readInt() throws IOException {
        return this.reader.readInt();
    }

    public short readShort() throws IOException {
        return this.reader.readShort();
    }

    public String readUTF() throws IOException {
        return this.reader.readUTF();
    }

    public int getMessageId() {
        return this.messageId;
    }
}
