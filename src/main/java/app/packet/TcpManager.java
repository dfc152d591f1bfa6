/*
 * Wraps a TcpClient in a String API using UTF-8. When the client is missing, state reads as -1 and
 * send and receive fail; otherwise an empty receive queue reads as "{}", and an idle timeout reads
 * as null.
 */
package app.packet;

import java.io.UnsupportedEncodingException;

public class TcpManager {
	public TcpClient client;
	
	public TcpManager(String host, int port, int timeout, int interval) {
		try {
			client = new TcpClient(host, port, timeout, interval);
		} catch (Exception e) {
			client = null;
		}
	}

	public void stop() {
		if (null != client) {
			client.stop();
		}
	}

	public boolean send(String data) {
		if (null == client) {
			return false;
		}

		boolean ret = true;
		try {
			byte []dat = data.getBytes("UTF-8");
			// Copies the encoded bytes into a fresh array before queueing them.
			byte[] buf = new byte[dat.length];
			System.arraycopy(dat, 0, buf, 0, dat.length);
			ret = client.send(buf);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			ret = false;
		}
		return ret;
	}

	public int getState() {
		int ret = -1;
		if (null != client) {
			ret = client.getState();
		}
		return ret;
	}

	public String receive() {
		String ret = null;
		if (null != client) {
			byte []buf = client.receive();
			if (buf != null)
			{
				// Compares by reference with the shared constant, which tells "nothing queued"
				// apart from a received packet.
				if (buf == TcpClient.emptyPacket) {
					ret = "{}";
				} else {
					try {
						ret = new String(buf, "UTF-8");
					} catch (UnsupportedEncodingException ex) {
						ex.printStackTrace(System.out);
						ret = "{}";
					}
				}
			}
		}
		return ret;
	}
}
