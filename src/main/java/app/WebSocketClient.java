/*
 * Wraps a Java-WebSocket client that runs on a worker thread the constructor starts. Callers queue
 * byte arrays with send, and the worker's run loop flushes them about every 10 ms and sends
 * keepalive pings. Library callbacks in SocketHandler split inbound binary data into frames with
 * an 8-byte header and queue them for receive to poll. Both queues are locked on the deque itself
 * because caller threads and library threads share them.
 */
package app;

import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class WebSocketClient implements Runnable, WsTransport {

	private volatile boolean running;
	/**
	 * 0 while connecting, 1 after onOpen, -1 after onClose or once run exits.
	 */
	private volatile int state;

	private int frameSize;
	/**
	 * True when a frame's id and size have been read but its payload has not fully arrived, so the
	 * header is not reread on the next callback.
	 */
	private boolean headerParsed;
	private int frameId;

	private boolean secure;
	private String path;
	private String host;
	private int port;

	/**
	 * Both are milliseconds, compared against System.currentTimeMillis deltas.
	 */
	private long idleTimeout;
	private long pingInterval;
	private org.java_websocket.client.WebSocketClient socket;
	private long lastSendTime;
	private long lastReceiveTime;


	private Thread worker;

	/**
	 * Holds unparsed inbound bytes. Between calls to onMessage it stays in write mode, and a partial
	 * header or payload is kept at the front.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(262144);

	private Deque outgoing = new LinkedList();
	private Deque incoming = new LinkedList();
	private static final byte PING_PAYLOAD[] = new byte[8];
	private static final byte[] EMPTY_BYTES = new byte[0];


	public WebSocketClient(String host, int port, int idle_timeout, int ping_interval, boolean secure, String path) {
		this.running = true;
		this.host = host;
		this.port = port;
		this.idleTimeout = idle_timeout;
		this.pingInterval = ping_interval;
		// Starting both clocks now gives the idle timeout a fresh window from construction.
		this.lastSendTime = this.lastReceiveTime = System.currentTimeMillis();
		this.state = 0;
		this.secure = secure;
		this.path = path;
		this.worker = new Thread(this);
		this.worker.start();
	}

	public int getState() {
		return state;
	}

	/**
	 * Refuses without queuing once nothing has arrived for longer than idleTimeout, e.g. 31000 ms
	 * since the last receive with a 30000 ms timeout returns false. Queuing refreshes
	 * lastSendTime, which also postpones the next ping.
	 */
	public boolean send(byte[] data) {
		long currentTime = System.currentTimeMillis();
		if ((currentTime - lastReceiveTime) > idleTimeout) {
			return false;
		}

		lastSendTime = System.currentTimeMillis();
		synchronized (outgoing) {
			outgoing.addLast(data);
		}
		return true;
	}

	/**
	 * Null means the idle timeout has passed; an empty array only means no frame is waiting yet.
	 */
	public byte[] receive() {
		long duration = System.currentTimeMillis() - lastReceiveTime;
		if (duration > idleTimeout) {
			return null;
		}

		byte[] b = null;
		synchronized (incoming) {
			if (incoming.size() > 0) {
				b = (byte[]) incoming.removeFirst();
			}
		}
		return b != null ? b : EMPTY_BYTES;
	}

	/**
	 * The interrupt wakes the loop's sleep, and join waits until run's finally block has closed
	 * the socket.
	 */
	public void close() {
		this.running = false;
		this.worker.interrupt();

		try {
			this.worker.join();
		} catch (Exception e) {

		}
	}

	/**
	 * Big-endian, e.g. 258 becomes bytes 0, 0, 1, 2.
	 */
	private void writeInt(byte[] buffer, int pos, int value) {
		buffer[pos] = (byte)((value >>> 24) & 0xFF);
		buffer[pos + 1] = (byte)((value >>> 16) & 0xFF);
		buffer[pos + 2] = (byte)((value >>> 8) & 0xFF);
		buffer[pos + 3] = (byte)((value) & 0xFF);
	}

	private void flushOutgoing() {
		for (; ; ) {
			byte[] data;
			synchronized (outgoing) {
				if (outgoing.size() <= 0) {
					break;
				}

				data = (byte[]) this.outgoing.removeFirst();
			}
			// Sent outside the lock so send callers are not blocked during the network write.
			this.socket.send(data);
		}
	}

	public class SocketHandler extends org.java_websocket.client.WebSocketClient {

		public SocketHandler(URI uri) {
			super(uri);
		}

		//Invoked when the connection is closed.
		public void onClose(int code, String reason, boolean remote) {
			System.out.println(String.format("closed[code:%d,reason:%s,remote:%s]", code, reason, remote));
			state = -1;
			// Stops run's loop at its next check, which then does the cleanup in finally.
			running = false;
		}

		//Invoked when http upgrade is complete.
		public void onOpen(org.java_websocket.handshake.ServerHandshake handshake) {
			state = 1;
			System.out.println("socket opened");
			if (socket != null && running) {
				Socket sock = socket.getSocket();
				if (sock != null) {
					try {
						sock.setSendBufferSize(65536);
						sock.setReceiveBufferSize(262144);
					} catch (SocketException e) {
						e.printStackTrace(System.err);
					}
				}
			}
		}

		//Invoked when socket raises exception.
		public void onError(Exception ex) {
			ex.printStackTrace(System.out);
			// Resolves to the inherited library close, not the outer WebSocketClient.close.
			close();
		}

		//Invoked when ws text message is received.
		public void onMessage(String message) {
			System.out.println(message);
		}

		//Invoked when ws binary message is received.
		public void onMessage(ByteBuffer bytes) {
			// A chunk that does not fit in the free space would overflow put, so the connection is
			// closed instead.
			if (bytes.remaining() > buffer.remaining()) {
				close();
				return;
			}
			buffer.put(bytes);
			// Switches to read mode; each exit below compacts or clears back to write mode.
			buffer.flip();
			for (; ; ) {
				lastReceiveTime = System.currentTimeMillis();
				if (!headerParsed) {
					if (buffer.remaining() >= 8) {
						frameId = buffer.getInt();
						// Example: bytes 0,0,0,5,0,0,0,3 give frameId 5 and frameSize 3, delivered
						// as a 7-byte array.
						frameSize = buffer.getInt();
						// An id of 0 consumes only its header; the next 8 bytes are read as a new
						// header.
						if (frameId == 0) {
							continue;
						}
						// The payload must fit in the buffer after its header, at most 262136
						// bytes.
						if (frameSize < 0 || frameSize > buffer.capacity() - 8) {
							buffer.clear();
							close();
							return;
						}
						headerParsed = true;
					} else {
						buffer.compact();
						break;
					}
				}
				if (!headerParsed) continue;
				if (buffer.remaining() >= frameSize) {
					// Delivered layout: frame id big-endian in bytes 0-3, then the payload from
					// byte 4. The length is frameSize + 4.
					byte[] data = new byte[frameSize + 4];
					writeInt(data, 0, frameId);
					buffer.get(data, 4, frameSize);
					synchronized (incoming) {
						incoming.addLast(data);
					}
					headerParsed = false;
				} else {
					// Keeps the partial payload at the front; headerParsed stays true for the next
					// callback.
					buffer.compact();
					break;
				}
			}
		}
	}

	//Runnable
	public void run() {


		try {
			//starts socket
			String protocol = this.secure ? "wss" : "ws";
			// The format adds the slash, so path is given without a leading one.
			String address = String.format("%s://%s:%d/%s", protocol, this.host, this.port, this.path);
			URI uri = new URI(address);
			this.socket = new SocketHandler(uri);
			// Converts milliseconds to whole seconds by truncation, e.g. 1500 ms gives 1.
			this.socket.setConnectionLostTimeout((int) TimeUnit.MILLISECONDS.toSeconds(this.pingInterval));
			this.socket.setReceiveBufferSize(262144);
			this.socket.setTcpNoDelay(true);
			this.state = 0;
			// Waits at most pingInterval ms; the loop starts either way, and state stays 0 until
			// onOpen runs.
			this.socket.connectBlocking(this.pingInterval, TimeUnit.MILLISECONDS);

			for (; ; ) {
				if (!running) {
					break;
				}

				// Checked only once open, so a handshake in progress is not treated as dead.
				if (this.state == 1) {
					org.java_websocket.enums.ReadyState readyState = this.socket.getReadyState();
					if (readyState == org.java_websocket.enums.ReadyState.CLOSING || readyState == org.java_websocket.enums.ReadyState.CLOSED) {
						System.out.println("invalid socket");
						throw new RuntimeException("invalid socket");
					}
				}

				long currentTime = System.currentTimeMillis();
				if (currentTime - this.pingInterval > this.lastSendTime) {
					this.lastSendTime = currentTime;
					synchronized (outgoing) {
						// The 8-byte payload goes out as a data message alongside the protocol
						// ping.
						outgoing.addLast(PING_PAYLOAD);
					}
					this.socket.sendPing();
				}

				flushOutgoing();

				Thread.sleep(10);
			}
		} catch (InterruptedException ex) {
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			// Zeroing the clocks makes send and receive report the idle timeout at once.
			this.lastSendTime = this.lastReceiveTime = 0;
		} finally {
			this.state = -1;
			try {
				if (this.socket != null) {
					this.socket.close();
				}
			} catch (Exception e) {

			}
			this.socket = null;
			if (this.buffer != null) {
				this.buffer.clear();
			}
			this.buffer = null;
		}
	}
}
