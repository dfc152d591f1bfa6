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

import s2.b0_2;
import s2.c0_2;
import s2.d0_2;
import s2.e0_2;
import s2.u_2;
import s2.w_2;
import s2.z_2;

import u2.n_2;

public abstract class HttpUtil {
    public static int defaultTimeoutMs = 5_000;

    public static volatile z_2 sharedClient;
    public static final Map<Integer, z_2> clientCache = new ConcurrentHashMap<>();

    /**
     * Each line gets "\r" in place of its terminator. A read error is printed and the text read so
     * far is returned. The stream is closed on every path.
     */
    public static String readStream(InputStream is) {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuilder retBuffer = new StringBuilder();
        String line;
        try {
            while ((line = in.readLine()) != null)
                retBuffer.append(line + "\r");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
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
            b0_2.a_2 builder = new b0_2.a_2();
            b0_2 request = builder.p(urlString).b();

            // With headers, the request is rebuilt from scratch with the same URL.
            if (header != null && header.size() > 0) {
                b0_2.a_2 builder2 = new b0_2.a_2();

                Collection<String> keys = header.keySet();
                List<String> keyList = new ArrayList<>(keys);

                for (int i = 0; i < keys.size(); i++) {
                    builder2.a(keyList.get(i), header.get(keyList.get(i)));
                }
                builder2.p(urlString);

                request = builder2.b();
            }

            // The timeout only counts when the shared client is first created; later calls reuse
            // that client.
            z_2 client = getDefaultClient(timeoutMs);
            d0_2 response = client.a(request).execute();

            if (response != null && response.x() && isNotNull(response.a())) {
                try {
                    u_2 responseHeaders = response.u();
                    JSONObject headerMap = new JSONObject();
                    for (int i = 0; i < responseHeaders.size(); i++) {
                        String name = responseHeaders.b(i);
                        String value = responseHeaders.e(i);
                        // A repeated header name keeps only its last value.
                        headerMap.put(name, value);
                    }
                    // Tabs, carriage returns and newlines are all stripped, so the body comes back
                    // as one line.
                    return new String[]{
                            readStream(response.a().byteStream()).replace("\t", "").replace("\r", "").replace("\n", ""),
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

    /**
     * Returns {body, headers JSON} like fetchBodyAndHeaders, or null after logging the failure.
     */
    public static String[] executeRequest(String url, String method, int timeoutMs, Map<String, String> headers, boolean insecure) {
        b0_2.a_2 builder = new b0_2.a_2().p(url);
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.a(entry.getKey(), entry.getValue());
            }
        }
        b0_2 request = builder.b();

        try {
            z_2 client = getClientFor(timeoutMs, insecure);
            // try-with-resources closes the response on every path.
            try (d0_2 response = client.a(request).execute()) {
                if (response == null || !response.x() || response.a() == null) {
                    AppLogger.logWarn("Storefront", "请求失败，状态码: " + (response != null ? response.k() : "未知"));
                    return null;
                }
                try {
                    u_2 responseHeaders = response.u();
                    JSONObject headerMap = new JSONObject();
                    for (int i = 0; i < responseHeaders.size(); i++) {
                        String name = responseHeaders.b(i);
                        String value = responseHeaders.e(i);
                        headerMap.put(name, value);
                    }
                    String body = readStream(response.a().byteStream())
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
     * Builds a new client on each call, with the same millisecond value passed to all three
     * builder calls; nothing is cached.
     */
    public static z_2 createInsecureClient(int timeoutMs) {
        try {
            z_2.a_2 builder = new z_2.a_2()
                    .c(timeoutMs, TimeUnit.MILLISECONDS)
                    .L(timeoutMs, TimeUnit.MILLISECONDS)
                    .Z(timeoutMs, TimeUnit.MILLISECONDS);

            return builder.b();
        } catch (Exception e) {
            throw new RuntimeException("创建不安全的OkHttpClient失败", e);
        }
    }

    /**
     * Returns the response body as a string, or null on a non-success status, a missing body or
     * any exception.
     */
    public static String postForString(String url, String jsonBody, Map<String, String> headers) {
        // 创建使用系统默认证书校验的SSLSocketFactory
        SSLSocketFactory sslSocketFactory = createDefaultSocketFactory();

        // 创建客户端实例
        z_2 client = new z_2.a_2()
                .X(sslSocketFactory)
                .J(new RejectAllHostnameVerifier())
                .a(new w_2() {
                    @Override
                    public d0_2 intercept(w_2.a_2 chain) {
                        return addHeadersInterceptor(headers, chain);
                    }
                })
                .a(new GzipResponseInterceptor())
                .b();

        // 构建请求体
        c0_2 requestBody = c0_2.create(null, jsonBody);

        // 构建请求
        b0_2 request = new b0_2.a_2()
                .p(url)
                .h(requestBody)
                .b();

        // 执行请求并读取响应
        try (d0_2 response = client.a(request).execute()) {
            if (response == null || !response.x() || !isNotNull(response.a())) {
                return null;
            }
            try {
                u_2 respHeaders = response.u();
                Attributes jo = new Attributes();
                for (int i = 0; i < respHeaders.size(); i++) {
                    String name = respHeaders.b(i);
                    String value = respHeaders.e(i);
                    jo.put(name, value);
                }
                return response.a().string();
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
            sslContext.init(null, null, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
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
    public static d0_2 addHeadersInterceptor(Map<String, String> headers, w_2.a_2 chain) {
        b0_2.a_2 builder = chain.request().h();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.a(entry.getKey(), entry.getValue());
            }
        }
        return chain.proceed(builder.b());
    }

    /**
     * Only a timeout of exactly 3_000 is replaced, e.g. 3_000 becomes defaultTimeoutMs (5_000);
     * other values pass through.
     */
    public static z_2 getDefaultClient(int timeoutMs) {
        int fallbackTimeout = timeoutMs;
        if (TextUtils.isEmpty(String.valueOf(fallbackTimeout)) || fallbackTimeout == 3_000) {
            fallbackTimeout = defaultTimeoutMs;
        }
        // Double-checked locking on the volatile field builds at most one shared client per
        // process.
        if (sharedClient == null) {
            synchronized (HttpUtil.class) {
                if (sharedClient == null) {
                    sharedClient = new z_2().x()
                            .c(fallbackTimeout, TimeUnit.MILLISECONDS)
                            .L(fallbackTimeout, TimeUnit.MILLISECONDS)
                            .Z(fallbackTimeout, TimeUnit.MILLISECONDS).b();
                }
            }
        }
        return sharedClient;
    }

    // Returns a client; clients that check certificates are cached per timeout.
    public static z_2 getClientFor(int timeoutMs, boolean insecure) {
        // A zero or negative timeout becomes 5_000.
        int t = timeoutMs <= 0 ? 5_000 : timeoutMs;
        if (insecure) {
            return createInsecureClient(t);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // One cached client per effective timeout, so 0 and 5_000 share the same entry.
                return clientCache.computeIfAbsent(t, key -> createClient(t, key));
            } else {
                return null;
            }
        }
    }

    public static z_2 createClient(int timeoutMs, Integer key) {
        z_2.a_2 builder = new z_2.a_2()
                .c(timeoutMs, TimeUnit.MILLISECONDS)
                .L(timeoutMs, TimeUnit.MILLISECONDS)
                .Z(timeoutMs, TimeUnit.MILLISECONDS);

        builder.d(new s2.k_2(5, 5, TimeUnit.MINUTES));
        return builder.b();
    }

    /**
     * Delegates to the platform default hostname verifier.
     */
    public static boolean verifyAllHosts(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    public static class GzipResponseInterceptor implements w_2 {
        @Override
        public d0_2 intercept(w_2.a_2 chain) {
            d0_2 originalResponse = chain.proceed(chain.request());

            // The Content-Encoding check ignores case; any other encoding passes through
            // untouched.
            if (!"gzip".equalsIgnoreCase(originalResponse.p("Content-Encoding"))) {
                return originalResponse;
            }

            e0_2 originalBody = originalResponse.a();
            if (originalBody == null) {
                return originalResponse;
            }

            // The whole body is read into one string before the new body is built, so large
            // responses are held in memory; the original content type is kept.
            String gzipped = n_2.d(new u2.k_2(originalBody.source())).G();
            e0_2 decompressedBody = e0_2.create(originalBody.contentType(), gzipped);
            return originalResponse.A().b(decompressedBody).c();
        }
    }
}
