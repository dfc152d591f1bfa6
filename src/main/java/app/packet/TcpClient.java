/*
 * Runs a length-prefixed TCP connection on its own thread, started by the constructor. Callers
 * enqueue outgoing byte arrays with send and dequeue incoming ones with receive. About every 10 ms
 * the thread adds a heartbeat if one is due, writes each queued packet after Logger.encode with a
 * 4-byte big-endian length in front, and turns fully buffered incoming frames into Logger.decode
 * output on receiveQueue. Both queues are shared between threads and locked on themselves. state
 * goes from 0 to 1 once connected and to -1 when the thread exits.
 */
package app.packet;

import codec.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Deque;
import java.util.LinkedList;

public final class TcpClient implements Runnable {
	public Socket socket;
	public DataOutputStream output;
	public DataInputStream input;
	public String host;
	public int port;
	/**
	 * Milliseconds, used for the socket connect and read timeouts and for the idle check in send
	 * and receive.
	 */
	public long timeout;
	public long heartbeatInterval; //心跳间隔
	public long lastSendTime; //最后一次发送数据的时间
	public long lastActiveTime; //最后一次活动的时间
	/**
	 * Kept across readPackets calls: when a header has been read but its body isn't fully buffered
	 * yet, the next pass skips the header and waits on the same bodyLength.
	 */
	public boolean readingBody; //当前是否正在读取body
	public int bodyLength;
	public Deque<byte[]> sendQueue = new LinkedList<byte[]>();
	public Deque<byte[]> receiveQueue = new LinkedList<byte[]>();
	public final static byte [] heartbeatPacket = new String("{\"mi\":100001}").getBytes();
	public final static byte [] emptyPacket = new String("{}").getBytes();
	public Thread thread;
	public boolean running = true;
	public volatile int state = 0; //  0: init; -1: close; 1: connected

	public TcpClient(String host, int port, int timeout, int interval) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.heartbeatInterval = interval;

		lastSendTime = System.currentTimeMillis();
		lastActiveTime = lastSendTime;
		state = 0;
		// Starts the thread with a requested 256 KB stack, so connecting begins inside the
		// constructor and the socket isn't ready when it returns.
		thread = new Thread(null, this, "AdaGameTCP", 256 * 1024);
		thread.start();
    }

    /**
     * Writes the value big-endian, matching DataInputStream.readInt on the receiving side; for
     * example 300 becomes 00 00 01 2C.
     */
    public final void writeInt(byte[] buff, int off, int value){
    	buff[off] = (byte)(value >>> 24 & 255);
    	buff[off + 1] = (byte)(value >>> 16 & 255);
    	buff[off + 2] = (byte)(value >>> 8 & 255);
    	buff[off + 3] = (byte)(value >>> 0 & 255);
    }

	/**
	 * The interrupt cuts short the 10 ms sleep, and the resulting InterruptedException exits the
	 * loop through the catch in run, whose finally closes the socket; join then waits for that
	 * exit.
	 */
	public void stop() {
		running = false;
		thread.interrupt();
		try {
			thread.join();
		} catch (Exception e) {
		}
	}

  public boolean send(byte[] data) {
		// lastActiveTime starts at construction time and advances only when incoming bytes are
		// seen, so once more than timeout ms pass without input, every send is refused.
		if ((System.currentTimeMillis() - lastActiveTime) > timeout) {
			return false;
		}
		lastSendTime = System.currentTimeMillis();
		synchronized (sendQueue) {
			sendQueue.addLast(data);
		}
		return true;
	}

	public byte [] receive() {
		if ((System.currentTimeMillis() - lastActiveTime) > timeout) {
			return null;
		}
		byte [] ret = null;
		synchronized(receiveQueue) {
			if (receiveQueue.size() > 0) {
				ret = receiveQueue.removeFirst();
			}
		}
		if (ret != null)
			return ret;
		// Returns the shared emptyPacket when nothing is queued, so null means only that the idle
		// timeout has passed.
		return emptyPacket;
	}
	
	public int getState() {
		return state;
	}

	public final void flushSendQueue() throws IOException {
		while (true) {
			byte [] data;
			synchronized (sendQueue) {
				if (sendQueue.size() <= 0) {
					break;
				}
				data = sendQueue.removeFirst();
			}
			data = Logger.encode(data);
			// Frame is a 4-byte length plus the encoded bytes; a 10-byte encoding gives a 14-byte
			// packet starting 00 00 00 0A.
			int packetSize = 4 + data.length;
			byte [] packet = new byte[packetSize];
			writeInt(packet, 0, data.length);
			System.arraycopy(data, 0, packet, 4, data.length);
			this.output.write(packet);
			this.output.flush();
		}
	}

	public final void readPackets() throws IOException {
		// Reads only what available() reports as already buffered, so the network loop doesn't
		// block waiting for a frame to arrive.
		while(input.available() > 0) {
			lastActiveTime = System.currentTimeMillis();
			if (! readingBody) {
				if (input.available() < 4) {
					break;
				}
				bodyLength = input.readInt();
				// Lengths outside 1 to 5 MiB (5242880 bytes) throw, which ends the network thread
				// and sets state to -1.
				if (bodyLength <= 0 || bodyLength > 5 * 1024 * 1024) {
					String msg = String.format("warnning:invalid length:%d", bodyLength);
					Error e = new Error(msg);
					System.out.println(e);
					throw new RuntimeException(e);
				}
				readingBody = true;
			}
			if (!readingBody) {
				break;
			}
			// Waits until the whole body is buffered; readingBody stays true so the header isn't
			// read again.
			if (input.available() < bodyLength) {
				break;
			}
			byte[] retdata = new byte[bodyLength];
			int recesize = 0;
			int readed = input.read(retdata);
			if (readed <= -1) {
				readingBody = false;
				System.out.println("warnning:reach eof");
				break;
			}
			recesize += readed;
			while (recesize < bodyLength) {
				readed = input.read(retdata, recesize, bodyLength - recesize);
				if (readed <= -1) {
					System.out.println("warnning:reach eof again");
					break;
				}
				if (readed == 0) {
					System.out.println("warnning:read 0 byte");
				}
				recesize += readed;
				if (recesize == bodyLength) {
					break;
				}
				System.out.println(String.format("request more data:recv:%d size:%d", recesize, bodyLength));
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			
			// A short body or a failed decode drops the frame and resets the reader to expect a
			// new header.
			if (recesize < bodyLength) {
				System.out.println(String.format("warnning:recesize:%d < size:%d", recesize, bodyLength));
				readingBody = false;
				break;
			}
			retdata = Logger.decode(retdata);
			if (retdata == null) {
				System.out.println("warnning:cann't decode data");
				readingBody = false;
				break;
			}
			synchronized (receiveQueue) {
				receiveQueue.addLast(retdata);
			}
			readingBody = false;
		}
	}

	@Override
	public void run() {
		try {
			int bufferSize = 384 * 1024;
			InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(host), port);
			socket = new Socket();
			socket.setSendBufferSize(bufferSize);
			socket.setReceiveBufferSize(bufferSize);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout((int)timeout);
			socket.connect(addr, (int)timeout);
			output = new DataOutputStream(socket.getOutputStream());
			input = new DataInputStream(socket.getInputStream());
			long now;
			long lastCheckHeartBeatTime;
			lastCheckHeartBeatTime = System.currentTimeMillis();
			state = 1;
			while (running) {
				now = System.currentTimeMillis();
				// The heartbeat is queued every heartbeatInterval ms whatever other traffic there
				// is, and goes out in the flush that follows.
				if (now - lastCheckHeartBeatTime >= heartbeatInterval) {
					lastSendTime = now;
					synchronized (sendQueue) {
						sendQueue.addLast(heartbeatPacket);
					}
					lastCheckHeartBeatTime = now;
				}

				flushSendQueue();
				readPackets();

				Thread.sleep(10);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			// Zeroing the timestamps makes every later send and receive fail the idle check at
			// once.
			lastSendTime = 0;
			lastActiveTime = 0;
		} finally {
			// Set on every exit path, including stop and a failed connect.
			state = -1;
			try {
				if (socket != null)
					socket.close();
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			socket = null;
			output = null;
			input = null;
		}
		System.out.println("exit network thread");
	}
}
