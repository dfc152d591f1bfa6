/*
 * Decodes binary packets, read big-endian through DataInputStream, into ScriptValue objects. fill
 * copies each packet into one fixed-size buffer and rewinds the stream, so it must run before
 * reading that packet. Every read method then consumes bytes in order from the shared position,
 * and readValue calls itself for array elements.
 */
package app.packet;

import app.render.ScriptValue;
import app.script.table.ObjectList;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class PacketReader {
    public byte[] buffer;
    public ResettableInputStream bufferStream;
    public DataInputStream input;
    
    /**
     * The capacity is fixed here; filling with a longer length makes System.arraycopy throw.
     */
    public PacketReader(int maxSize) {
        buffer = new byte[maxSize];
        bufferStream = new ResettableInputStream(buffer);
        input = new DataInputStream(bufferStream);
    }
    
    // Reads a type tag followed by its payload; unknown tags yield a null value.
    public ScriptValue readValue(ScriptValue value) throws IOException {
        byte type = readByte();
        switch(type) {
        case 1:
            value.setBoolean(readBoolean());
        break;
        case 2:
            value.setInt(readInt());
        break;
        case 7:
            value.setDecimal(readFloat());
        break;
        case 3:
            value.setString(readString());
        break;
        case 5:
            // Elements are appended to the value's existing array, each carrying its own tag, so
            // arrays can nest; a negative short count adds nothing.
            ObjectList array = value.getArray();
            short arrayLen = readShort();
            for (int i = 0; i < arrayLen; i++) {
                array.add(readValue(new ScriptValue()));
            }
        break;
        case 4:
            // Blob length is a 4-byte int prefix; readFully throws EOFException if fewer bytes
            // remain.
            byte[] bytes = new byte[readInt()];
            input.readFully(bytes);
            value.setObject(bytes);
        break;
        default:
            value.setNull();
        }
        return value;
    }
    
    public void fill(byte[] buff, int offset, int length) {
        System.arraycopy(buff, offset, buffer, 0, length);
        // Setting count stops reads at this packet's end instead of at stale bytes left by a
        // longer earlier packet.
        bufferStream.reload(length);
    }
    
    public boolean readBoolean() throws IOException {
        return input.readBoolean();
    }
    
    public byte readByte() throws IOException {
        return input.readByte();
    }
    
    public short readShort() throws IOException {
        return input.readShort();
    }
    
    public int readInt() throws IOException {
        return input.readInt();
    }
    
    public float readFloat() throws IOException {
        return input.readFloat();
    }
    
    public String readString() throws IOException {
        // Expects a 2-byte length followed by modified UTF-8.
        return input.readUTF();
    }
    
    public class ResettableInputStream extends ByteArrayInputStream {

        public ResettableInputStream(byte[] xbuff) {
            super(xbuff);
        }
        
        public void reload(int length) {
            this.count = length;
            this.pos = 0;
            this.mark = 0;
        }
    }
}
