package network.client;

import network.io.Timeout;

public interface Call extends Cloneable {
    HttpResponse execute();

    void enqueue(Callback callback);

    void cancel();

    boolean isCanceled();

    interface Factory {
        Call newCall(HttpRequest request);
    }

    Timeout timeout();

    HttpRequest request();
}
