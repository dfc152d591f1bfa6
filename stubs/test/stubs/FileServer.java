package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.Consumer;

/**
 * Stand-in for the game's HTTP file host on this machine: GET /NAME answers the file NAME of a
 * folder, with its Content-Length, and 404 when there is none. The query string is not used.
 */
public class FileServer implements AutoCloseable {
    /** Told one line per request: its path and the status answered. */
    public Consumer<String> log = line -> { };
    private final HttpServer server;

    /** Port 0 takes any free port. */
    public FileServer(File root, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath().substring(1));
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
            log.accept(exchange.getRequestURI().getPath() + (found ? " 200" : " 404"));
            if (!found) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
