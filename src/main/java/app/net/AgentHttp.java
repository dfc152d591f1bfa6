/*
 * Does blocking HTTP through a lazily made shared instance; fetchText, fetchTextWithData and
 * sendSysact all go through request. request GETs when there is no body and otherwise POSTs the
 * body as JSON. It turns every failure or non-2xx status into null rather than throwing.
 */
package app.net;

import com.belvivo.kibistore.KibiApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import json.Attributes;
import resources.StringIds;

/**
 * HTTP for the hub's scripts: page data by GET or POST, and the system-action reports, which go to the log server
 * named by the string URL_log_common.
 */
public class AgentHttp {
    /**
     * Applied separately to connecting and to each read wait, so a slow reply can take longer than
     * this overall.
     */
    public static final int TIMEOUT_MS = 10_000;
    public static AgentHttp instance;

    public static synchronized AgentHttp getInstance() {
        if (instance == null) instance = new AgentHttp();
        return instance;
    }

    /**
     * The body of a GET, or null when the request fails.
     */
    public String fetchText(String url) {
        return request(url, null);
    }

    /**
     * The body of a POST of data, or null when the request fails.
     */
    public String fetchTextWithData(String url, String data) {
        return request(url, data);
    }

    public void sendSysact(int level, Attributes data, String page) {
        Attributes report = new Attributes();
        report.put("level", level);
        report.put("page", page);
        report.put("data", data);
        // The reply is discarded; appState.context must be set, since the log URL comes from its
        // resources.
        request(KibiApplication.appState.context.getString(StringIds.URL_log_common), report.toJSONString());
    }

    public String request(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // The body is labelled as JSON whatever it holds, including the data passed to
                // fetchTextWithData.
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Integer division keeps only the status class: 204 gives 2 and passes, while 404
            // gives 4 and returns null.
            if (conn.getResponseCode() / 100 != 2) return null;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                // Decoded as UTF-8 regardless of any charset the server declares.
                return buf.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early null return.
            if (conn != null) conn.disconnect();
        }
    }
}
