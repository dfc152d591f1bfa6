/*
 * Receives the asynchronous result of a Call: an IOException or a Response.
 */
package network.client;

import java.io.IOException;

import okhttp3.Response;

public interface Callback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, Response response);
}
