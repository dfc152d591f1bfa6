/*
 * Writes primitives and ScriptValues into a growing byte buffer through DataOutputStream, in
 * big-endian order. writeValue writes a one-byte type tag and then the payload, recursing into
 * arrays. copyTo then moves the collected bytes into the caller's array and empties the buffer for
 * the next packet. The inner stream exposes its internal array and count, so copying needs no
 * extra copy through toByteArray.
 */
package app.packet;

import app.render.ScriptValue;
import app.script.table.ObjectList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketWriter {

    public ExposedByteArrayOutputStream buffer;
    public DataOutputStream output;
    
    public PacketWriter(int initialSize) {
        buffer = new ExposedByteArrayOutputStream(initialSize);
        output = new DataOutputStream(buffer);
    }
    
    public void writeFloat(float value) throws IOException {
        output.writeFloat(value);
    }
    
    public void writeValue(ScriptValue value) throws IOException {
        // Each case writes its tag byte first, and the tag decides how many bytes follow.
        switch(value.getType()) {
        case 1: /*boolean*/
            writeByte(1);
            writeBoolean(value.isBooleanTrue());
        break;
        case 7: /*decimal*/
            writeByte(7);
            writeFloat(value.getDecimal());
        break;
        case 2: /*integer*/
            writeByte(2);
            writeInt(value.getInt());
        break;
        case 3: /*string*/
            writeByte(3);
            writeString(value.getString());
        break;
        case 5: /*array*/
            writeByte(5);
            ObjectList array = value.getArray();
            // The array length goes out as a short, followed by the elements, each with its own
            // tag.
            writeShort(array.size());
            for (int i = 0; i < array.size(); i++) {
                writeValue((ScriptValue) array.get(i));
            }
        break;
        case 4: /*object*/
            // Object values must hold a byte[]; they are written as the tag, a 4-byte length and
            // then the raw bytes.
            writeByte(4);
            byte[] bytes = (byte[])value.getObject();
            writeInt(bytes.length);
            writeBytes(bytes);
        break;
        default: /*null*/
            // Any other type, including null, is written as the single tag byte 0 with no payload.
            writeByte(0);
        }
    }
    
    public void writeString(String value) throws IOException {
        // writeUTF throws UTFDataFormatException if the encoded string exceeds 65535 bytes.
        output.writeUTF(value);
    }
    
    public void writeBoolean(boolean value) throws IOException {
        output.writeBoolean(value);
    }
    
    public void writeBytes(byte[] bytes) throws IOException {
        output.write(bytes);
    }
    
    /**
     * out must have room for size() bytes from offset; afterwards the count is zero, so the next
     * packet starts empty while the old array is kept for reuse.
     */
    public void copyTo(byte[] out, int offset) {
        int len = buffer.getCount();
        System.arraycopy(buffer.getBuffer(), 0, out, offset, len);
        buffer.reset();
    }
    
    public int size() {
        return buffer.getCount();
    }
    
    public void writeByte(int value) throws IOException {
        output.writeByte(value);
    }
    
    public void writeShort(int value) throws IOException {
        output.writeShort(value);
    }
    
    public void writeInt(int value) throws IOException {
        output.writeInt(value);
    }
    
    public class ExposedByteArrayOutputStream extends ByteArrayOutputStream {

        public ExposedByteArrayOutputStream(int initialSize) {
            super(initialSize);
        }
        
        /**
         * Returns the live internal array, not a copy; only the first getCount() bytes are valid.
         */
        public byte[] getBuffer() {
            return buf;
        }

        public int getCount() {
            return count;
        }

        @Override
        public void reset() {
            // Only the count is cleared; the array keeps its capacity and old contents, which
            // later writes overwrite.
            count = 0;
        }

    }
}
