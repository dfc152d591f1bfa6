/*
 * HTTP helpers over OkHttp. The array-returning methods give the body text and a JSON string of
 * the response headers, or null on failure. Clients come from getDefaultClient, which builds one
 * process-wide client lazily, or from getClientFor, which caches clients per timeout through
 * createClient. postForString instead builds a new client per call, with interceptors that add
 * request headers and unpack gzip bodies. readStream turns a body into text, and the GET helpers
 * then strip tabs and line breaks so each body comes back as one line.
 */
package app.support.log;

import android.os.Build;
import android.text.TextUtils;

import json.Attributes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.GzipSource;
import okio.Okio;

public abstract class HttpUtil {
    /**
     * getDefaultClient uses this in place of a requested timeout of exactly 3000 ms.
     */
    public static int defaultTimeoutMs = 5_000;

    /**
     * Built once under the class lock and then shared. Because the field is volatile, the unlocked
     * first check in getDefaultClient sees a fully built client.
     */
    public static volatile OkHttpClient sharedClient;
    /**
     * Keyed by timeout in milliseconds, so every request with the same timeout shares one client
     * and its connection pool.
     */
    public static final Map<Integer, OkHttpClient> clientCache = new ConcurrentHashMap<>();

    public static String readStream(InputStream is) {
        // With no charset given, the reader decodes using the platform default rather than the
        // charset the response declares.
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuilder retBuffer = new StringBuilder();
        String line;
        try {
            // Each line gets a trailing \r, so "a\nb" becomes "a\rb\r". Callers that then strip \r
            // join the lines with nothing between them.
            while ((line = in.readLine()) != null)
                retBuffer.append(line + "\r");
        } catch (IOException e) {
            // A read error returns the text gathered so far instead of failing.
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed whether or not reading succeeded, so callers cannot read it
                // again.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return retBuffer.toString();
    }

    public static boolean isNotNull(Object object) {
        return object != null;
    }

    // gets the body string and headers
    public static String[] fetchBodyAndHeaders(String urlString, String procedureName, int timeoutMs, Map<String, String> header) {
        try {
            Request.Builder builder = new Request.Builder();
            Request request = builder.url(urlString).build();

            // When headers are given, a second request is built from scratch with the same URL and
            // replaces the bare one above.
            if (header != null && header.size() > 0) {
                Request.Builder builder2 = new Request.Builder();

                Collection<String> keys = header.keySet();
                List<String> keyList = new ArrayList<>(keys);

                // keyList copies the key set so the keys can be read by index; it has the same
                // size as keys.
                for (int i = 0; i < keys.size(); i++) {
                    builder2.addHeader(keyList.get(i), header.get(keyList.get(i)));
                }
                builder2.url(urlString);

                request = builder2.build();
            }

            // The timeout only takes effect if no shared client exists yet.
            OkHttpClient client = getDefaultClient(timeoutMs);
            Response response = client.newCall(request).execute();

            // Only a 2xx response with a body produces a result; anything else falls through to
            // the final null.
            if (response != null && response.isSuccessful() && isNotNull(response.body())) {
                try {
                    Headers responseHeaders = response.headers();
                    // Header names become JSON keys, so a header repeated in the response keeps
                    // only its last value.
                    JSONObject headerMap = new JSONObject();
                    for (int i = 0; i < responseHeaders.size(); i++) {
                        String name = responseHeaders.name(i);
                        String value = responseHeaders.value(i);
                        headerMap.put(name, value);
                    }
                    // Tabs and line breaks are all removed, so a body "a\n\tb" comes back as "ab".
                    return new String[]{
                            readStream(response.body().byteStream()).replace("\t", "").replace("\r", "").replace("\n", ""),
                            headerMap.toString()
                    };
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String[] executeRequest(String url, String method, int timeoutMs, Map<String, String> headers, boolean insecure) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Request request = builder.build();

        try {
            // When insecure is true, a fresh client comes from createInsecureClient; otherwise the
            // cached client for this timeout is reused.
            OkHttpClient client = getClientFor(timeoutMs, insecure);
            // try-with-resources closes the response, and its body with it, after the body has
            // been read into a string.
            try (Response response = client.newCall(request).execute()) {
                if (response == null || !response.isSuccessful() || response.body() == null) {
                    AppLogger.logWarn("Storefront", "请求失败，状态码: " + (response != null ? response.code() : "未知"));
                    return null;
                }
                try {
                    Headers responseHeaders = response.headers();
                    JSONObject headerMap = new JSONObject();
                    for (int i = 0; i < responseHeaders.size(); i++) {
                        String name = responseHeaders.name(i);
                        String value = responseHeaders.value(i);
                        headerMap.put(name, value);
                    }
                    String body = readStream(response.body().byteStream())
                            .replace("\t", "")
                            .replace("\r", "")
                            .replace("\n", "");

                    return new String[]{body, headerMap.toString()};
                } catch (Exception e) {
                    AppLogger.logErrorWithTag("Storefront","解析响应失败: " + e.getMessage());
                    e.printStackTrace();
                    return null;
                }
            }
        } catch (IOException e) {
            AppLogger.logErrorWithTag("Storefront", "HTTP请求异常: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            AppLogger.logErrorWithTag("Storefront", "未知异常: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * POSTs body as a form with the headers; returns {body, headers JSON} like fetchBodyAndHeaders, or null.
     */
    public static String[] postForm(String url, String body, int timeoutMs, Map<String, String> headers) {
        // The body string is sent as it is, so the caller must already have encoded it as
        // key=value pairs joined by &.
        Request.Builder builder = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), body));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        // Uses the cached client for this timeout from getClientFor.
        try (Response response = getClientFor(timeoutMs, false).newCall(builder.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            JSONObject headerMap = new JSONObject();
            for (int i = 0; i < response.headers().size(); i++) {
                headerMap.put(response.headers().name(i), response.headers().value(i));
            }
            // string() reads the body whole, so unlike the GET helpers its line breaks are kept.
            return new String[]{response.body().string(), headerMap.toString()};
        } catch (Exception e) {
            AppLogger.logErrorWithTag("Storefront", "HTTP请求异常: " + e.getMessage());
            return null;
        }
    }

    public static OkHttpClient createInsecureClient(int timeoutMs) {
        try {
            // A new client is built on each call, with one timeout for connect, read and write,
            // and it is never cached.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);

            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException("创建不安全的OkHttpClient失败", e);
        }
    }

    public static String postForString(String url, String jsonBody, Map<String, String> headers) {
        // 创建使用系统默认证书校验的SSLSocketFactory
        SSLSocketFactory sslSocketFactory = createDefaultSocketFactory();

        // 创建客户端实例
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory)
                .hostnameVerifier(HttpUtil::verifyAllHosts)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        return addHeadersInterceptor(headers, chain);
                    }
                })
                .addInterceptor(new GzipResponseInterceptor())
                .build();

        // 构建请求体
        RequestBody requestBody = RequestBody.create((MediaType) null, jsonBody);

        // 构建请求
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        // 执行请求并读取响应
        try (Response response = client.newCall(request).execute()) {
            if (response == null || !response.isSuccessful() || !isNotNull(response.body())) {
                return null;
            }
            try {
                Headers respHeaders = response.headers();
                Attributes jo = new Attributes();
                for (int i = 0; i < respHeaders.size(); i++) {
                    String name = respHeaders.name(i);
                    String value = respHeaders.value(i);
                    jo.put(name, value);
                }
                // Only the body text is returned. A failure while reading it reaches the outer
                // handler and yields null.
                return response.body().string();
            } catch (Exception e) {
                throw  e;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 创建使用系统默认证书校验的SSLSocketFactory
    public static SSLSocketFactory createDefaultSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults.
            sslContext.init(null, null, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // Returns null if TLS is unavailable or initialisation fails.
            return null;
        }
    }

    // 信任所有证书的TrustManager
    public static class TrustAllCertManager implements X509TrustManager {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }

    // 拒绝所有主机名的HostnameVerifier
    public static class RejectAllHostnameVerifier implements HostnameVerifier {
        @Override public boolean verify(String hostname, SSLSession session) { return false; }
    }

    // Adds the given headers to the outgoing request before proceeding.
    public static Response addHeadersInterceptor(Map<String, String> headers, Interceptor.Chain chain) throws IOException {
        // Starts from the request already in the chain, so its URL, method and body are kept and
        // the headers are appended.
        Request.Builder builder = chain.request().newBuilder();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return chain.proceed(builder.build());
    }

    public static OkHttpClient getDefaultClient(int timeoutMs) {
        int fallbackTimeout = timeoutMs;
        // String.valueOf of an int is never empty, so only a request of exactly 3000 ms is
        // replaced, by defaultTimeoutMs.
        if (TextUtils.isEmpty(String.valueOf(fallbackTimeout)) || fallbackTimeout == 3_000) {
            fallbackTimeout = defaultTimeoutMs;
        }
        // Double-checked locking: the first caller builds the client with its own timeout, and
        // every later call gets that client whatever it asks for. A first call with 10000 fixes 10
        // s for everyone, while a first call with 3000 fixes 5000.
        if (sharedClient == null) {
            synchronized (HttpUtil.class) {
                if (sharedClient == null) {
                    sharedClient = new OkHttpClient().newBuilder()
                            .connectTimeout(fallbackTimeout, TimeUnit.MILLISECONDS)
                            .readTimeout(fallbackTimeout, TimeUnit.MILLISECONDS)
                            .writeTimeout(fallbackTimeout, TimeUnit.MILLISECONDS).build();
                }
            }
        }
        return sharedClient;
    }

    // Returns a client; clients that check certificates are cached per timeout.
    public static OkHttpClient getClientFor(int timeoutMs, boolean insecure) {
        // A zero or negative timeout falls back to 5000 ms, so getClientFor(0, false) and
        // getClientFor(5000, false) share one cached client.
        int t = timeoutMs <= 0 ? 5_000 : timeoutMs;
        if (insecure) {
            return createInsecureClient(t);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // computeIfAbsent is only used on API 24 (N) and above. It builds at most one
                // client per timeout, and the lambda's key equals t.
                return clientCache.computeIfAbsent(t, key -> createClient(t, key));
            } else {
                // On older releases two threads may each build a client, but putIfAbsent keeps the
                // first one and both threads read that one back from the map.
                OkHttpClient cached = clientCache.get(t);
                if (cached == null) {
                    clientCache.putIfAbsent(t, createClient(t, t));
                    cached = clientCache.get(t);
                }
                return cached;
            }
        }
    }

    public static OkHttpClient createClient(int timeoutMs, Integer key) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        // Each cached client keeps up to 5 idle connections alive for 5 minutes.
        builder.connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES));
        return builder.build();
    }

    public static boolean verifyAllHosts(String hostname, SSLSession session) {
        // Passes the hostname and session straight to the platform default HttpsURLConnection
        // verifier.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    public static class GzipResponseInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Response originalResponse = chain.proceed(chain.request());

            // A response not marked as gzip passes through untouched.
            if (!"gzip".equalsIgnoreCase(originalResponse.header("Content-Encoding"))) {
                return originalResponse;
            }

            ResponseBody originalBody = originalResponse.body();
            if (originalBody == null) {
                return originalResponse;
            }

            // The whole body is inflated and read into memory as UTF-8 text, then wrapped in a new
            // body with the original content type.
            String gzipped = Okio.buffer(new GzipSource(originalBody.source())).readUtf8();
            ResponseBody decompressedBody = ResponseBody.create(originalBody.contentType(), gzipped);
            return originalResponse.newBuilder().body(decompressedBody).build();
        }
    }
}
