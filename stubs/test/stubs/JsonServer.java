package stubs;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's JSON-over-TCP server on this machine: frames are a 4-byte length and a
 * JSON object (the client's body codec passes text through). A heartbeat {"mi":100001} is counted
 * and answered with itself; any other message is answered with its own fields plus "ack": its "mi".
 */
public class JsonServer extends LoopbackServer {
    public volatile int heartbeats;

    public JsonServer() throws IOException {
    }

    void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                JSONObject message = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (message.optInt("mi") == 100001) {
                    heartbeats++;
                } else {
                    message.put("ack", message.opt("mi"));
                }
                byte[] reply = message.toString().getBytes(StandardCharsets.UTF_8);
                out.writeInt(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (Exception ended) {
        }
    }
}
