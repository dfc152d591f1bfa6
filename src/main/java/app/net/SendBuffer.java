/*
 * Encodes ScriptValue trees into a growable byte stream with the same tags ReceiveBuffer decodes,
 * big-endian via DataOutputStream. NetChannel sets a message id, writes the value, and reads
 * getSize. copyTo then copies the bytes out and resets the count, so the next message starts at
 * zero. Each SendBuffer holds one message at a time, and nothing separates messages apart from
 * that reset.
 */
package app.net;

import app.render.ScriptValue;

import app.script.table.ObjectList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SendBuffer {
    public SendStream buffer;
    public int messageId;
    public DataOutputStream writer;

    public SendBuffer(int size) {
        this.buffer = new SendStream(size);
        this.writer = new DataOutputStream(this.buffer);
    }

    public int getSize() {
        return this.buffer.getCount();
    }

    public void writeFloat(float value) throws IOException {
        this.writer.writeFloat(value);
    }

    public void setMessageId(int messageId2) {
        this.messageId = messageId2;
    }

    /**
     * Each value is written as a tag byte followed by its payload. Arrays write a count and then
     * each element recursively. writeShort keeps only the low 16 bits of the count, so the decoder
     * reads it as a signed short. Unknown types are written as tag 0, which decodes as null.
     */
    public void writeMessage(ScriptValue value) throws IOException {
        switch (value.getType()) {
            case 1:
                writeByte(1);
                writeBoolean(value.isBooleanTrue());
                return;
            case 2:
                writeByte(2);
                writeInt(value.getInt());
                return;
            case 3:
                writeByte(3);
                writeString(value.getString());
                return;
            case 4:
                writeByte(4);
                byte[] bytes = (byte[]) value.getObject();
                writeInt(bytes.length);
                writeBytes(bytes);
                return;
            case 5:
                writeByte(5);
                ObjectList list = value.getArray();
                writeShort(list.size());
                for (int i = 0; i < list.size(); i++) {
                    writeMessage((ScriptValue) list.get(i));
                }
                return;
            case 7:
                writeByte(7);
                writeFloat(value.getDecimal());
                return;
            default:
                writeByte(0);
                return;
        }
    }

    /**
     * writeUTF stores a two-byte length followed by modified UTF-8, and throws
     * UTFDataFormatException when the encoding exceeds 65535 bytes.
     */
    public void writeString(String value) throws IOException {
        this.writer.writeUTF(value);
    }

    public void writeBoolean(boolean value) throws IOException {
        this.writer.writeBoolean(value);
    }

    public void writeBytes(byte[] value) throws IOException {
        this.writer.write(value);
    }

    /**
     * buf needs room for getSize bytes from offset; the reset keeps the grown backing array for
     * reuse.
     */
    public void copyTo(byte[] buf, int offset) {
        int c = this.buffer.getCount();
        System.arraycopy(this.buffer.getBuffer(), 0, buf, offset, c);
        this.buffer.reset();
    }

    public int getMessageId() {
        return this.messageId;
    }

    public void writeByte(int value) throws IOException {
        this.writer.writeByte(value);
    }

    public void writeInt(int value) throws IOException {
        this.writer.writeInt(value);
    }

    public void writeShort(int value) throws IOException {
        this.writer.writeShort(value);
    }

    public class SendStream extends ByteArrayOutputStream {
        public SendStream(int size) {
            super(size);
        }

        /**
         * Exposes the internal array directly; only the first getCount bytes belong to the current
         * message.
         */
        public byte[] getBuffer() {
            return this.buf;
        }

        public int getCount() {
            return this.count;
        }

        /**
         * Only zeroes the count, so capacity grown by earlier messages is kept.
         */
        @Override
        public void reset() {
            this.count = 0;
        }
    }
}
