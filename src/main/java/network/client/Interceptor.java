/*
 * Produces a Response from a Chain that offers its call, its request and proceed.
 */
package network.client;

import okhttp3.Request;
import okhttp3.Response;

public interface Interceptor {
    Response intercept(Chain chain);

    interface Chain {
        Call call();

        Response proceed(Request request);

        Request request();
    }
}
