package stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the game server on this machine, over TCP and over WebSocket (binary messages),
 * with the client's framing: a request is [message id][length][tagged value]; an id of 0 with no
 * body is a ping, answered by a ping. Every other request is answered with its own message id and
 * its own value (an array) as the reply body, so what comes back is computed from what went out.
 * Bodies over 1 KiB go back gzipped, with the unpacked length in the reply's flag word; smaller
 * ones carry 0 there.
 */
public class GameServer extends LoopbackServer {
    public volatile int pings;
    private WebSocketServer webSocket;

    public GameServer() throws IOException {
    }

    /** Starts the WebSocket side on a free port and returns it. */
    public int startWebSocket() throws IOException {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        webSocket = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {
            @Override
            public void onMessage(WebSocket conn, ByteBuffer message) {
                try {
                    DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(message.array(),
                            message.arrayOffset() + message.position(), message.remaining()));
                    while (in.available() >= 8) {
                        int id = in.readInt();
                        byte[] body = new byte[in.readInt()];
                        in.readFully(body);
                        conn.send(answer(id, body));
                    }
                } catch (IOException e) {
                    conn.close();
                }
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        webSocket.start();
        return port;
    }

    /** The reply frame for one request. */
    byte[] answer(int id, byte[] body) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frame);
        if (id == 0) {
            pings++;
            out.writeInt(0);
            out.writeInt(0);
        } else if (body.length > 1024) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(packed)) {
                gz.write(body);
            }
            out.writeInt(id);
            out.writeInt(4 + packed.size());
            out.writeInt(body.length);
            packed.writeTo(out);
        } else {
            out.writeInt(id);
            out.writeInt(4 + body.length);
            out.writeInt(0);
            out.write(body);
        }
        return frame.toByteArray();
    }

    void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int id = in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                s.getOutputStream().write(answer(id, body));
                s.getOutputStream().flush();
            }
        } catch (IOException ended) {
        }
    }

    @Override
    public void close() throws Exception {
        super.close();
        if (webSocket != null) webSocket.stop(1000);
    }
}
