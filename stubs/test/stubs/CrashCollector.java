package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the crash collector and the analytics log server on this machine (the string
 * settings URL_listenCrash, URL_log_common and URL_log_active point at it): it keeps the form
 * posts the crash reporter sends (data = Base64 of a JSON array) decoded and answers {"ret":0};
 * any other post (the reporter's own errors, analytics events) is kept by path with its body.
 * It also stands for the activation and pay report server (URL_tapApi): a post to /tapApi is
 * answered {"err_no":"0"} when its JSON carries an install_id, else {"err_no":"1"}.
 */
public class CrashCollector implements AutoCloseable {
    public final List<String> received = new ArrayList<>();
    /** The other posts, as "PATH BODY": the reporter's own errors ({"et": trace}) and analytics events. */
    public final List<String> posts = new ArrayList<>();
    /** Told one line per request: the path, and for a crash report its kind and first line. */
    public Consumer<String> log = line -> { };
    private final HttpServer server;

    public CrashCollector(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String path = exchange.getRequestURI().getPath();
            String reply = "{\"ret\":1}";
            if (body.startsWith("data=")) {
                String base64 = URLDecoder.decode(body.substring(5), StandardCharsets.UTF_8.name());
                String report = new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
                synchronized (received) {
                    received.add(report);
                }
                JsonObject data = JsonParser.parseString(report).getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("data");
                log.accept(path + " crash of kind " + data.get("ty").getAsString() + ": " + data.get("et").getAsString().split("\n", 2)[0]);
                reply = "{\"ret\":0}";
            } else {
                synchronized (posts) {
                    posts.add(path + " " + body);
                }
                boolean activation = path.equals("/tapApi");
                if (activation) reply = "{\"err_no\":\"" + (hasInstallId(body) ? 0 : 1) + "\"}";
                log.accept(exchange.getRequestURI() + (activation ? " answered " + reply : ""));
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    static boolean hasInstallId(String body) {
        try {
            JsonElement id = JsonParser.parseString(body).getAsJsonObject().get("install_id");
            return id != null && !id.getAsString().isEmpty();
        } catch (RuntimeException notAnObject) {
            return false;
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
