/*
 * Frames script values into binary messages and exchanges them over a TCP or WebSocket transport.
 * sendRequest serialises a value through sendBuffer, puts an 8-byte header of message id and body
 * length in front, and hands the array to the connection. fetch calls readResponse, which loads
 * the next received frame into receiveBuffer (gunzipping it when needed), then decodes it into the
 * caller's value. When the transport constructor throws, connection stays null: sendRequest then
 * returns true without sending, and fetch yields an empty string.
 */
package app.net;

import app.TcpTransport;

import app.WebSocketClient;

import app.WsTransport;

import app.engine.EngineException;

import app.render.ScriptValue;

import app.script.table.ObjectList;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

public final class NetChannel {
    /**
     * Static, so all channels share it as the gunzip output; its 128 KiB size caps the unpacked
     * length readResponse accepts, and each gunzip overwrites it.
     */
    public static final byte[] scratch = new byte[131072];
    public SendBuffer sendBuffer;
    public ReceiveBuffer receiveBuffer;
    public WsTransport connection;

    /**
     * Reads four bytes as a big-endian signed int, e.g. 00 00 01 02 gives 258; masking each byte
     * with 255 stops sign extension from corrupting the higher bytes.
     */
    public static int readIntAt(byte[] input, int offset) {
        return (input[offset] & 255) << 24 | (input[offset + 1] & 255) << 16 | (input[offset + 2] & 255) << 8 | (input[offset + 3] & 255);
    }

    /**
     * Writes segment big-endian into four bytes starting at offset, the inverse of readIntAt.
     */
    public static void writeIntAt(byte[] value, int offset, int segment) {
        value[offset] = (byte) ((segment >>> 24) & 255);
        value[offset + 1] = (byte) ((segment >>> 16) & 255);
        value[offset + 2] = (byte) ((segment >>> 8) & 255);
        value[offset + 3] = (byte) (segment & 255);
    }

    /**
     * Inflates into scratch until read returns 0 or -1, which includes scratch being full, then
     * returns scratch itself rather than a trimmed copy, so callers take the real length from the
     * frame header. Any failure becomes an EngineException.
     */
    public static byte[] gunzip(byte[] payload, int offset) {
        try {
            GZIPInputStream inflater = new GZIPInputStream(new ByteArrayInputStream(payload, offset, payload.length));
            int length = 0;
            while (true) {
                int temp = inflater.read(scratch, length, scratch.length - length);
                if (temp <= 0) {
                    break;
                }
                length += temp;
            }
            inflater.close();
            return scratch;
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            throw new EngineException("Invaild message content");
        }
    }

    /**
     * The connection is opened before any use; if construction throws, connection stays null and
     * getStatus reports -1.
     */
    public NetChannel(String str, int i, int i2, int i3) {
        this.sendBuffer = new SendBuffer(16384);
        this.receiveBuffer = new ReceiveBuffer(131072);
        try {
            this.connection = new TcpTransport(str, i, i2, i3);
        } catch (Exception e) {
            this.connection = null;
        }
    }

    /**
     * Same buffers and null-connection fallback as the TCP constructor, but with a WebSocket
     * transport.
     */
    public NetChannel(String str, int i, int i2, int i3, boolean z, String str2) {
        this.sendBuffer = new SendBuffer(16384);
        this.receiveBuffer = new ReceiveBuffer(131072);
        try {
            this.connection = new WebSocketClient(str, i, i2, i3, z, str2);
        } catch (Exception e) {
            this.connection = null;
        }
    }

    /**
     * Both buffers are dropped, so send or fetch calls on a closed channel throw
     * NullPointerException.
     */
    public void close() {
        this.sendBuffer = null;
        this.receiveBuffer = null;
        if (this.connection != null) {
            this.connection.close();
        }
    }

    /**
     * Only array values (type 5) and empty values (type 0) write a body; other types leave the
     * buffer empty, so the frame goes out with length 0.
     */
    public final void sendMessage(int messageId, ScriptValue value) {
        try {
            this.sendBuffer.setMessageId(messageId);
            if (value.getType() == 5) {
                this.sendBuffer.writeMessage(value);
            } else if (value.getType() == 0) {
                // An empty value is sent as an empty array
                this.sendBuffer.writeByte(5);
                this.sendBuffer.writeShort(0);
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw new EngineException("Send message error " + value);
        }
    }

    public final void receiveMessage(ScriptValue value) {
        try {
            this.receiveBuffer.readMessage(value);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw new EngineException("Rece message error " + this.receiveBuffer.getMessageId());
        }
    }

    public int getStatus() {
        if (this.connection != null) {
            return this.connection.getState();
        }
        return -1;
    }

    /**
     * Outcomes: no connection or an empty frame sets an empty string, and no data sets null.
     * Otherwise value becomes an array starting with the int 1 and the message id, and
     * receiveMessage appends the decoded entries when the body is an array; any other body
     * replaces the value.
     */
    public void fetch(ScriptValue value) {
        if (this.connection == null) {
            value.setString("");
            return;
        }
        readResponse();
        if (this.receiveBuffer.getMessageId() == -1) {
            value.setNull();
            return;
        }
        if (this.receiveBuffer.getMessageId() == 0) {
            value.setString("");
            return;
        }
        ObjectList values = new ObjectList(4096);
        value.setArray(values);
        ScriptValue status = ReceiveBuffer.acquire();
        status.setInt(1);
        ScriptValue id = ReceiveBuffer.acquire();
        id.setInt(this.receiveBuffer.getMessageId());
        values.add(status);
        values.add(id);
        receiveMessage(value);
    }

    /**
     * Frame layout is a 4-byte id, a 4-byte body length, then the body, e.g. id 7 with a 3-byte
     * body gives an 11-byte array; copyTo also resets sendBuffer for the next request.
     */
    public boolean sendRequest(int messageId, ScriptValue value) {
        if (this.connection == null) {
            return true;
        }
        sendMessage(messageId, value);
        int messageSize = this.sendBuffer.getSize();
        byte[] payload = new byte[messageSize + 8];
        writeIntAt(payload, 0, this.sendBuffer.getMessageId());
        writeIntAt(payload, 4, messageSize);
        this.sendBuffer.copyTo(payload, 8);
        return this.connection.send(payload);
    }

    // Frame: message id, unpacked length (0 when not gzipped), then the body
    public final void readResponse() {
        byte[] data;
        // Id -1 marks no data and 0 marks an empty frame; fetch maps these to null and an empty
        // string.
        if (this.connection == null || (data = this.connection.receive()) == null) {
            this.receiveBuffer.setMessageId(-1);
            return;
        }
        if (data.length == 0) {
            this.receiveBuffer.setMessageId(0);
            return;
        }
        // A frame shorter than 8 bytes cannot hold both header ints.
        if (data.length < 8) {
            throw new EngineException("Invaild message content");
        }
        this.receiveBuffer.setMessageId(readIntAt(data, 0));
        int length = readIntAt(data, 4);
        // Both branches check the body size against receiveBuffer's 128 KiB array before append
        // copies into it.
        if (length == 0) {
            if (data.length - 8 > this.receiveBuffer.data.length) {
                throw new EngineException("Invaild message content");
            }
            this.receiveBuffer.append(data, 8, data.length - 8);
        } else {
            if (length < 0 || length > scratch.length || length > this.receiveBuffer.data.length) {
                throw new EngineException("Invaild message content");
            }
            this.receiveBuffer.append(gunzip(data, 8), 0, length);
        }
    }
}
