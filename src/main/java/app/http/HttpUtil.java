/*
 * Blocking HTTP helpers built on URLConnection. post sends an optional body and reports whether
 * the server answered 200; get appends a query string and returns the response text. Both set
 * headers and timeouts through applyHeaders before calling connect(), because request properties
 * can only be set before the connection is made.
 */
package app.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public abstract class HttpUtil {
    /**
     * Sends GET when the body is null and POST with the body otherwise. Returns true only for HTTP
     * 200, and false for any other status, a malformed URL or an I/O error. The body is encoded
     * with the platform default charset.
     */
    public static boolean post(String url, final String bodyContent) {
        boolean b = false;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            applyHeaders(conn, null);
            conn.setRequestMethod(bodyContent == null ? "GET" : "POST");
            conn.setDoOutput(bodyContent != null);
            conn.connect();
            if (bodyContent != null) {
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bodyContent.getBytes());
                }
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                b = true;
            }
        } catch (MalformedURLException ignored) {
        } catch (IOException ignored) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return b;
    }

    /**
     * A non-empty body becomes the query string: url "u" with body "a=1" gives "u?a=1". Response
     * lines are joined without separators. Any failure, including an error status that makes
     * getInputStream throw, returns whatever text was read so far, usually the empty string.
     */
    public static String get(String url, String body, String token) {
        String ret = "";
        BufferedReader br = null;
        try {
            if (body != null && !body.isEmpty()) {
                url += "?" + body;
            }

            URL uri = new URL(url);
            URLConnection conn = uri.openConnection();
            applyHeaders(conn, token);
            conn.connect();
            br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String str;
            while ((str = br.readLine()) != null) {
                ret += str;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Timeouts are in milliseconds: 20 s to connect and 10 s per read. The token header is added
     * only when a token is given.
     */
    public static void applyHeaders(URLConnection conn, final String token) {
        conn.setRequestProperty("accept", "*/*");
        conn.setConnectTimeout(20 * 1000);
        conn.setReadTimeout(10 * 1000);
        conn.setRequestProperty("Content-type", "application/json");
        if (token != null) {
            conn.setRequestProperty("token", token);
        }
    }

    /**
     * Passes every check to the platform default verifier, so it accepts exactly what the default
     * would accept.
     */
    public static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
}
