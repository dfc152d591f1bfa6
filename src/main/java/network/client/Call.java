/*
 * One HTTP request, run with execute or enqueue, which can be cancelled; Factory creates calls
 * from requests.
 */
package network.client;

import okhttp3.Request;
import okhttp3.Response;
import okio.Timeout;

public interface Call extends Cloneable {
    Response execute();

    void enqueue(Callback callback);

    void cancel();

    boolean isCanceled();

    interface Factory {
        Call newCall(Request request);
    }

    Timeout timeout();

    Request request();
}
