/*
 * Exercises NetChannel against stubs.GameServer over TCP and WebSocket. The cases are tagged
 * values in both directions, a large reply, pings on an idle link and a port with no listener.
 * Requests are built as a ScriptValue list by message and sent with sendRequest. Replies are read
 * as the scripts read them, by polling fetch until the value's type is no longer 3. Each test
 * waits for getStatus to reach 1 before it sends, and it reads -1 as a failed link.
 */
package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.ServerSocket;

import app.render.ScriptValue;
import app.script.table.ObjectList;
import stubs.GameServer;

public class NetChannelTest {

    /**
     * Wraps each argument as a ScriptValue chosen by its Java type. Integer, Float, Boolean and
     * byte[] each get their own setter. Anything else is cast to String, so any other type throws
     * ClassCastException.
     */
    static ScriptValue message(Object... items) {
        ObjectList list = new ObjectList();
        for (Object o : items) {
            ScriptValue v = new ScriptValue();
            if (o instanceof Integer) v.setInt((Integer) o);
            else if (o instanceof Float) v.setDecimal((Float) o);
            else if (o instanceof Boolean) v.setBoolean((Boolean) o);
            else if (o instanceof byte[]) v.setObject(o);
            else v.setString((String) o);
            list.add(v);
        }
        return new ScriptValue(list);
    }

    /** Polls fetch as the scripts do each frame, until a reply or a failure comes. */
    static ScriptValue awaitReply(NetChannel channel) throws InterruptedException {
        ScriptValue reply = new ScriptValue();
        // Up to 300 rounds of 10 ms, about 3 s; on timeout the type-3 value is returned and the
        // caller's asserts fail on it.
        for (int i = 0; i < 300; i++) {
            channel.fetch(reply);
            if (reply.getType() != 3) return reply;
            Thread.sleep(10);
        }
        return reply;
    }

    static ScriptValue item(ScriptValue array, int i) {
        return (ScriptValue) array.getArray().get(i);
    }

    @Test
    public void tcpRequestAndReplyKeepEveryTaggedValue() throws Exception {
        try (GameServer server = new GameServer()) {
            NetChannel channel = new NetChannel("127.0.0.1", server.getPort(), 5000, 1000);
            // Waits up to about 2 s for the connection to come up before sending.
            for (int i = 0; i < 200 && channel.getStatus() != 1; i++) Thread.sleep(10);
            assertTrue(channel.sendRequest(7, message(5, "hi", 2.5f, true)));

            ScriptValue reply = awaitReply(channel);
            // The reply echoes the request with two values in front. Index 0 holds 1 and index 1
            // the request id 7, then 5, "hi", 2.5 and true in the order sent, six values in all.
            assertEquals(6, reply.getArray().size());
            assertEquals(1, item(reply, 0).getInt());
            assertEquals(7, item(reply, 1).getInt());
            assertEquals(5, item(reply, 2).getInt());
            assertEquals("hi", item(reply, 3).getString());
            // A delta of 0 demands the float come back bit-exact, so it must travel as a float and
            // not as text.
            assertEquals(2.5f, item(reply, 4).getDecimal(), 0f);
            assertTrue(item(reply, 5).isBooleanTrue());
            channel.close();
        }
    }

    @Test
    public void aByteArrayComesBackWithTheValuesAfterIt() throws Exception {
        try (GameServer server = new GameServer()) {
            NetChannel channel = new NetChannel("127.0.0.1", server.getPort(), 5000, 1000);
            for (int i = 0; i < 200 && channel.getStatus() != 1; i++) Thread.sleep(10);
            channel.sendRequest(8, message(new byte[]{1, 2, 3}, "after"));
            ScriptValue reply = awaitReply(channel);
            // The array comes back with its own bytes, and the string after it still reads
            // "after", so the array's length travelled with it.
            assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) item(reply, 2).getObject());
            assertEquals("after", item(reply, 3).getString());
            channel.close();
        }
        // The scripts' own packed form (GameBridge.encodeValue and readPacked) keeps them too.
        app.packet.PacketWriter writer = new app.packet.PacketWriter(64);
        writer.writeValue(message(new byte[]{4, 5}, "after"));
        // The packed size is known only after writing, so the buffer is sized from writer.size()
        // and then filled with copyTo.
        byte[] packed = new byte[writer.size()];
        writer.copyTo(packed, 0);
        ScriptValue back = app.render.CodecUtil.decodeValue(packed);
        assertArrayEquals(new byte[]{4, 5}, (byte[]) item(back, 0).getObject());
        assertEquals("after", item(back, 1).getString());
    }

    @Test
    public void gzippedRepliesArePackedOutAndIdleLinksPing() throws Exception {
        try (GameServer server = new GameServer()) {
            // The last argument is 100 here, not the 1000 used elsewhere; after 300 ms of silence
            // following the reply, the server must have counted a ping.
            NetChannel channel = new NetChannel("127.0.0.1", server.getPort(), 5000, 100);
            for (int i = 0; i < 200 && channel.getStatus() != 1; i++) Thread.sleep(10);
            StringBuilder big = new StringBuilder();
            while (big.length() < 4000) big.append("long message ");
            channel.sendRequest(9, message(big.toString()));
            ScriptValue reply = awaitReply(channel);
            assertEquals(big.toString(), item(reply, 2).getString());
            Thread.sleep(300);
            assertTrue(server.pings > 0);
            channel.close();
        }
    }

    @Test
    public void aClosedServerGivesNullToTheScript() throws Exception {
        int port;
        // The socket is opened only to learn a free port and is closed at once, so the channel
        // then dials a port where nobody listens.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        NetChannel channel = new NetChannel("127.0.0.1", port, 500, 200);
        for (int i = 0; i < 200 && channel.getStatus() != -1; i++) Thread.sleep(10);
        assertEquals(-1, channel.getStatus());
        ScriptValue reply = new ScriptValue();
        channel.fetch(reply);
        // After the failed link, fetch yields type 0, the null the scripts see, and not the type 3
        // of a pending reply.
        assertEquals(0, reply.getType());
        channel.close();
    }

    @Test
    public void webSocketCarriesTheSameFrames() throws Exception {
        try (GameServer server = new GameServer()) {
            int port = server.startWebSocket();
            // This constructor takes two more arguments, false and the path "/", and dials the
            // port startWebSocket returned.
            NetChannel channel = new NetChannel("127.0.0.1", port, 5000, 1000, false, "/");
            for (int i = 0; i < 300 && channel.getStatus() != 1; i++) Thread.sleep(10);
            assertEquals(1, channel.getStatus());
            channel.sendRequest(3, message("over ws", 1.25f));
            ScriptValue reply = awaitReply(channel);
            // Over WebSocket the reply has the same layout: the request id at index 1 and the sent
            // values from index 2.
            assertEquals(3, item(reply, 1).getInt());
            assertEquals("over ws", item(reply, 2).getString());
            assertEquals(1.25f, item(reply, 3).getDecimal(), 0f);
            channel.close();
        }
    }
}
