package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for the crash collector and the analytics log server on this machine (the string
 * settings URL_listenCrash, URL_log_common and URL_log_active point at it): it keeps the form
 * posts the crash reporter sends (data = Base64 of a JSON array) decoded and answers {"ret":0};
 * any other post (the reporter's own errors, analytics events) is kept by path with its body.
 */
public class CrashCollector implements AutoCloseable {
    public final List<String> received = new ArrayList<>();
    /** The other posts, as "PATH BODY": the reporter's own errors ({"et": trace}) and analytics events. */
    public final List<String> posts = new ArrayList<>();
    private final HttpServer server;

    public CrashCollector(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String reply = "{\"ret\":1}";
            if (body.startsWith("data=")) {
                String base64 = URLDecoder.decode(body.substring(5), StandardCharsets.UTF_8.name());
                synchronized (received) {
                    received.add(new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8));
                }
                reply = "{\"ret\":0}";
            } else {
                synchronized (posts) {
                    posts.add(exchange.getRequestURI().getPath() + " " + body);
                }
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
