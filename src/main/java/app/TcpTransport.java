/*
 * Runs a framed TCP connection on its own thread, which connects and then, every 10 ms (5 s while
 * throttled is set), writes queued outgoing arrays as they are and reads incoming frames with an
 * 8-byte header of id and length. Other threads call send and receive, which touch only the two
 * synchronized queues and the timestamps. Both refuse once nothing has been received for longer
 * than sendTimeout. state is 0 while connecting, 1 once the streams exist and -1 after the loop
 * ends for any reason. close stops the loop and waits for the thread.
 */
package app;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Deque;
import java.util.LinkedList;

public final class TcpTransport implements Runnable,WsTransport
{
	private Deque sendQueue = new LinkedList();
	private Deque recvQueue = new LinkedList();
	private boolean running = true;

	private Socket socket;
	private DataOutputStream out;
	private DataInputStream input;

	private String host;

	private int port;

	private long lastSend,lastRecv;
	private int sendTimeout;

	// used both as socket timeout and as ping interval
	private int connectTimeout;

	private Thread thread;

	public static boolean throttled = false;

	/**
	 * Volatile because other threads poll it through getState.
	 */
	private volatile int state = 0;
	private static final byte[] pingPayload = new byte[8];
	private static final byte[] emptyPayload = new byte[0];

	public TcpTransport(String url,int port,int timeoutms,int pingTimeoutms)
	{
		this.host = url;
		this.port = port;
		this.sendTimeout = timeoutms;
		this.connectTimeout = pingTimeoutms;
		lastSend = System.currentTimeMillis();
		lastRecv = lastSend;
		state = 0;
		// Connecting begins as soon as the object is constructed.
		thread = new Thread(null,this,"AdaTCP",0x40000);
		thread.start();
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public void close()
	{
		running = false;
		thread.interrupt();

		try{
			thread.join();
		}catch(Exception e){}
	}

	@Override
	public boolean send(byte[] payload) {
		// Payloads are queued by reference and written with no header added, so callers must frame
		// them.
		if(System.currentTimeMillis() - lastRecv > sendTimeout)
			return false;

		lastSend = System.currentTimeMillis();

		synchronized (sendQueue)
		{
			sendQueue.addLast(payload);
		}
		return true;
	}

	/**
	 * Big-endian, matching DataInputStream.readInt.
	 */
	private void writeInt(byte[] arr,int offs,int val)
	{
		arr[offs] =  (byte)(val >>> 24 & 0xFF);
		arr[offs+1] =  (byte)(val >>> 16 & 0xFF);
		arr[offs+2] =  (byte)(val >>> 8 & 0xFF);
		arr[offs+3] =  (byte)(val & 0xFF);
	}

	/**
	 * Kept between calls, so a header read in one pass waits for its payload in a later pass.
	 */
	private boolean headerRead = false;
	private int frameId, frameLength;

	private void readFrames() throws IOException
	{
		while(input.available() > 0) {
            // Updated whenever any bytes are waiting, even an incomplete frame.
            lastRecv = System.currentTimeMillis();

			// Try to read packet header in one whole
			if (!headerRead && input.available() >= 8) {
				frameId = input.readInt();
				frameLength = input.readInt();

				if (frameLength < 0)
					throw new IOException(String.format("invalid frame length:%d", frameLength));

				//ping response
				if(frameId == 0)
					continue;

				headerRead = true;
			}

			if (!headerRead)
				break;

			// Waits until the whole payload is buffered, so the read loop below normally finishes
			// in one read.
			if (input.available() < frameLength)
				break;

			//read in the payload here, prepend the frame id at the start
			byte[] payload = new byte[4 + frameLength];
			writeInt(payload, 0, frameId);

			int recv = 0, rc;
			while (recv < frameLength) {
				rc = input.read(payload, recv + 4, frameLength - recv);

				if (rc <= -1) {
					System.out.println("warnning:reach eof");
					break;
				} else if (rc == 0) {
					System.out.println("warnning:read 0 byte");
				}
				recv += rc;
				if(recv == frameLength)
					break;

				System.out.println(String.format("request more data:recv:%d size:%d",recv,frameLength));
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					continue;
				}
			}

			// A short read throws, and run's catch ends the connection.
			if (recv < frameLength)
				throw new RuntimeException(String.format("warnning:recesize:%d < size:%d",recv,frameLength));

			synchronized (recvQueue) {
				recvQueue.addLast(payload);
			}
			headerRead = false;// Wait for the next header
		}
	}

	/**
	 * The lock is held only while removing an item, so send is not blocked during the socket
	 * write.
	 */
	private void flushOutgoing() throws IOException
	{
		while(true)
		{
			byte[] pl;
			synchronized (sendQueue)
			{
				if(sendQueue.size() <= 0)
				{
					break;
				}
				pl = ((byte[]) sendQueue.removeFirst());
			}
			out.write(pl);
			out.flush();
		}
	}

	@Override
	public void run()
	{
		try
		{
			int ct = connectTimeout;
			socket = new Socket();
			socket.setSendBufferSize(0x10000);
			socket.setReceiveBufferSize(0x20000);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(ct);
			InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(host), port);
			socket.connect(addr,ct);
			socket.setSoTimeout(ct);

			out = new DataOutputStream(socket.getOutputStream());
			input = new DataInputStream(socket.getInputStream());

			state = 1;
			while(running)
			{
				if(socket.isClosed() || !socket.isConnected())
				{
					System.err.println("socket unavailable");
					running = false;
					break;
				}

				long tm = System.currentTimeMillis();

				// Queues a ping once nothing has been sent for connectTimeout ms; with 5000 and a
				// last send at t, the ping is queued after t + 5000.
				if(tm - connectTimeout > lastSend){
					lastSend = tm;
					synchronized (sendQueue)
					{
						sendQueue.addLast(pingPayload);
					}
				}

				flushOutgoing();
				readFrames();

				if(throttled)
					Thread.sleep(5000);
				else
					Thread.sleep(10);
			}
		}
		catch (InterruptedException x){}
		catch (Exception x)
		{
			x.printStackTrace(System.out);
			// Zeroing the timestamps makes send and receive refuse immediately after a failure.
			lastSend = lastRecv = 0;
		}
		finally
		{
			System.err.println("socket closed");
			state = -1;
			try{
				if(socket != null)
					socket.close();
			}catch(Exception e){}
			socket = null;
			out = null;
			input = null;
		}
	}

	@Override
	public byte[] receive()
	{
		byte[] data = null;

		// null means timed out, and the empty array means nothing has arrived yet. Payloads begin
		// with their 4-byte frame id.
		if(System.currentTimeMillis() - lastRecv > sendTimeout)
			return null;

		synchronized (recvQueue)
		{
			if(recvQueue.size() > 0)
				data = ((byte[])recvQueue.removeFirst());
		}

		return data != null ? data : emptyPayload;
	}
}
