/*
 * Checks that WebSocketServer takes a page's answer over a local WebSocket, acknowledges it with a
 * fixed reply, and then gives the answer back through getMessage with state 0. A short answer and
 * one grown past 3000 characters both go through answerArrives. That helper plays the page with a
 * java_websocket client.
 */
package app.packet;

import static org.junit.Assert.assertEquals;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebSocketServerTest {

    @Test
    public void theLoginPageHandsItsAnswerBack() throws Exception {
        answerArrives("{\"token\":\"abc123\"}");
    }

    @Test
    public void anAnswerLongerThanOneReadArrivesWhole() throws Exception {
        StringBuilder token = new StringBuilder("{\"token\":\"");
        while (token.length() < 3000) token.append("abc123");
        answerArrives(token.append("\"}").toString());
    }

    static void answerArrives(String answer) throws Exception {
        // The server picks its own port; port stays 0 until it is listening, so it is polled for
        // about 2 s.
        WebSocketServer server = new WebSocketServer(null, null);
        for (int i = 0; i < 200 && server.port == 0; i++) Thread.sleep(10);
        // Capacity one: only the single acknowledgement is expected.
        BlockingQueue<String> replies = new ArrayBlockingQueue<>(1);
        // The browser page's side: it connects to the port it was given and sends its answer.
        WebSocketClient page = new WebSocketClient(new URI("ws://127.0.0.1:" + server.port + "/")) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                send(answer);
            }

            @Override
            public void onMessage(String message) {
                replies.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        page.connectBlocking(5, TimeUnit.SECONDS);
        // poll gives null after 5 s without a reply, which fails the comparison.
        assertEquals("{\"ret\":200, \"success\"}", replies.poll(5, TimeUnit.SECONDS));
        // The server marks the answer taken just after it replies, so the page may hear first.
        for (int i = 0; i < 200 && server.getState() != 0; i++) Thread.sleep(10);
        assertEquals(0, server.getState());
        // The longer answer must come back whole, equal to what was sent.
        assertEquals(answer, server.getMessage());
        page.close();
        server.stop();
    }
}
