/*
 * Sends a form-encoded POST over HTTP or HTTPS and returns the response body as one string.
 * postRequest forwards to postForm, which opens the connection, gives HTTPS connections a TLS
 * socket factory from createSslContext and a hostname check, writes the bytes, then reads either
 * the normal or the error stream. A malformed URL or any I/O failure is logged and yields an empty
 * string, so callers cannot tell a failed request from an empty body.
 */
package app.crash;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends form-encoded POST requests.
 */
public abstract class HttpHandler {

    /**
     * Delegates each check to the platform default verifier, so host matching is the same as for a
     * connection with no custom verifier.
     */
    public static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Returns null when TLS setup throws; postForm then leaves the connection's default socket
     * factory and verifier in place.
     */
    public static SSLContext createSslContext() {
        SSLContext sslContext = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // default trust managers validate the server certificate chain
            sc.init(null, null, new SecureRandom());
            sslContext = sc;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    public static String postRequest(String targetUrl, String postData, String charset, int timeOut) {
        String body = postForm(targetUrl, postData, timeOut);
        return body;
    }

    public static String postForm(String targetUrl, String postData, int timeOut) {
        // Content-Length is taken from this byte array, so it matches what is written even when
        // characters take more than one byte.
        byte[] bytes = postData.getBytes();
        String body = "";
        try {
            HttpURLConnection urlConn = (HttpURLConnection) new URL(targetUrl).openConnection();
            urlConn.setRequestMethod("POST");
            if (urlConn instanceof HttpsURLConnection) {
                SSLContext sc = createSslContext();
                if (sc != null) {
                    SSLSocketFactory sslFactory = sc.getSocketFactory();
                    ((HttpsURLConnection) urlConn).setSSLSocketFactory(sslFactory);
                    ((HttpsURLConnection) urlConn).setHostnameVerifier(hostnameVerifier);
                }
            }
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            // Both timeouts are in milliseconds and share one value; 0 means wait without limit.
            urlConn.setConnectTimeout(timeOut);
            urlConn.setReadTimeout(timeOut);
            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("Connection", "Keep-Alive");
            urlConn.setRequestProperty("Charset", "UTF-8");
            urlConn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.connect();
            OutputStream os = urlConn.getOutputStream();
            os.write(bytes);
            os.close();
            // fall back to the error stream when the server answers with an error status
            InputStreamReader reader;
            try {
                reader = new InputStreamReader(urlConn.getInputStream(), "UTF-8");
            } catch (IOException e) {
                // getErrorStream gives the body of an error-status response; when there is none,
                // the original IOException goes to the outer handler and body stays empty.
                InputStream errorStream = urlConn.getErrorStream();
                if (errorStream == null) {
                    throw e;
                }
                reader = new InputStreamReader(errorStream, "UTF-8");
            }
            BufferedReader in = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops line terminators, so a multi-line response comes back joined with no
            // newlines.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            body = sb.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.i("HttpHandler", "e an error occured, because " + e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("HttpHandler", "ioe an error occured, because " + e.toString());
        }
        Log.i("HttpHandler", body);
        return body;
    }

}
