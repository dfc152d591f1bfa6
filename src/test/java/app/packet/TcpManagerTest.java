/*
 * Checks that TcpManager can send a JSON message to a local JsonServer, receive its answer and
 * keep heartbeats going. The state must be 1 once connected and -1 after stop.
 */
package app.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.JsonServer;

@RunWith(RobolectricTestRunner.class)
public class TcpManagerTest {

    @Test
    public void jsonMessagesGoBothWaysAndHeartbeatsKeepTheLinkAlive() throws Exception {
        try (JsonServer server = new JsonServer()) {
            TcpManager link = new TcpManager("127.0.0.1", server.getPort(), 3000, 100);
            for (int i = 0; i < 200 && link.getState() != 1; i++) Thread.sleep(10);
            assertTrue(link.send("{\"mi\":7,\"name\":\"hero\"}"));
            String reply = "{}";
            for (int i = 0; i < 200; i++) {
                reply = link.receive();
                // receive gives "{}" while nothing is queued. Replies containing 100001 are
                // skipped and polling continues, for up to about two seconds.
                if (!reply.equals("{}") && !reply.contains("100001")) break;
                Thread.sleep(10);
            }
            JSONObject answer = new JSONObject(reply);
            // The server answers with the request's mi value as ack and echoes name back.
            assertEquals(7, answer.getInt("ack"));
            assertEquals("hero", answer.getString("name"));
            Thread.sleep(300);
            // After 300 ms idle with a 100 ms setting, the server must have counted heartbeats.
            assertTrue(server.heartbeats > 0);
            link.stop();
            assertEquals(-1, link.getState());
        }
    }
}
