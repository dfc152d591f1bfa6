package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The socket side the TCP server stand-ins share: a free port on loopback, each client served on a
 * daemon thread of its own, until close.
 */
public abstract class LoopbackServer implements AutoCloseable {
    public final ServerSocket socket;

    protected LoopbackServer() throws IOException {
        socket = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    Thread session = new Thread(() -> serve(client));
                    session.setDaemon(true);
                    session.start();
                }
            } catch (IOException closed) {
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Serves one client until it or the server goes away. */
    abstract void serve(Socket client);

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
