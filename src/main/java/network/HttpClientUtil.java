/*
 * Sends a form-encoded POST body and returns the response text. For HTTPS, postForm installs a
 * socket factory from createSslContext and a hostname verifier that defers to the default one.
 * That context's trust manager checks the server certificate's validity dates, then delegates to
 * the platform's default trust manager. Failures are printed, not thrown: a null context leaves
 * the connection's own factory in place, and an exception during the request makes postForm return
 * null.
 */
package network;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class HttpClientUtil {

    public static HostnameVerifier hostnameVerifier = new HostnameVerifier()
    {
        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            // The default verifier is looked up on each call, so a later change to the
            // HttpsURLConnection default takes effect here.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }

    };

    public static SSLContext createSslContext() {

        SSLContext sc = null;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initializing with a null KeyStore makes the factory use the platform's default trust
            // store; its first manager is cast to X509TrustManager.
            tmf.init((KeyStore) null);
            final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

            sc = SSLContext.getInstance("SSL");

            // Only the custom trust manager and no key managers are supplied, so the client
            // presents no certificate of its own.
            sc.init(null, new TrustManager[] { new X509TrustManager()
            {

                @Override
                public void checkClientTrusted(X509Certificate[] chain,
                    String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain,
                    String authType) throws CertificateException {
                    // Leaf validity dates are checked before chain trust. Any failure, including
                    // an empty chain, is rethrown as one CertificateException without the original
                    // cause.
                    try {
                        chain[0].checkValidity();
                        defaultTrustManager.checkServerTrusted(chain, authType);
                    }
                    catch (Exception e) {
                        throw new CertificateException("Certificate not valid or trusted.");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];

                }
            } }, new SecureRandom());

        }
        catch (Exception e) {
            // On failure the stack trace is printed and null is returned.
            e.printStackTrace();
        }
        return sc;
    }

    public static String postForm(String urlStr, String req, int timeout){

        HttpURLConnection con;
        // Encoded with the platform default charset; Content-Length below is taken from these same
        // bytes, so it matches the body sent.
        byte[] data = req.getBytes();
        String result = null;

        try {

            URL url = new URL(urlStr);
            con = (HttpURLConnection) (url.openConnection());

            con.setRequestMethod("POST");

            if (con instanceof HttpsURLConnection) {
                SSLContext ssl = HttpClientUtil.createSslContext();
                // With no context the connection keeps its default SSL socket factory and hostname
                // verifier.
                if (ssl != null)
                {
                    SSLSocketFactory socketFactory = ssl.getSocketFactory();
                    ((HttpsURLConnection) con).setSSLSocketFactory(socketFactory);
                    ((HttpsURLConnection) con).setHostnameVerifier(hostnameVerifier);

                }

            }

            con.setDoOutput(true);
            con.setUseCaches(false);

            // The same millisecond timeout applies to connecting and to each read; 0 means waiting
            // without limit.
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);

            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Content-Length", String.valueOf(data.length));
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.connect();
            //POST
            OutputStream os = con.getOutputStream();
            // The body is written after connect and before getInputStream, which is where the
            // response status is read.
            os.write(data);
            os.close();

            StringBuilder sb = new StringBuilder();
            InputStreamReader isr = null;

            try {
                // getInputStream throws for error statuses such as 404 or 500, so those responses
                // take the path with no reader.
                isr = new InputStreamReader(con.getInputStream(),"UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An unreadable response yields an empty result; read errors fall through to the outer handler.
            if (isr != null) {
                BufferedReader br = new BufferedReader(isr);
                sb = new StringBuilder();
                String line = null;
                // readLine drops line terminators, so a multi-line response is joined without
                // separators.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }
            result = sb.toString();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Both handlers leave result null and differ only in the printed prefix.
            System.out.println("e an error occured, because "+e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("ioe an error occured, because "+e.toString());
        }
        return result;
    }


}
