/*
 * Runs a WebSocket listener on the loopback interface in a daemon thread, serving one connection
 * at a time, and passes a URL carrying the chosen port to JsonUtil.openFile. Each accepted client
 * goes through the RFC 6455 handshake. Its bytes are then buffered and parsed until one masked
 * text frame is decoded. That text is stored in message, a fixed JSON reply is sent, and the
 * connection is closed before the next accept. Callers poll getState and getMessage, and stop
 * closes the listener, which ends the accept loop.
 */
package app.packet;

import app.render.CodecUtil;
import util.JsonUtil;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class WebSocketServer
  implements Runnable
{
  /**
   * Upper bound on the bytes buffered for one connection and on any declared payload length;
   * exceeding it ends the connection with state -1.
   */
  public static int maxFrameSize = 131072;
  /**
   * Holds the ephemeral port the listener actually binds to; stays 0 until run has bound it.
   */
  public int port = 0;
  /**
   * Is -3 before binding, -2 while listening, 0 after a message was received and answered, and -1
   * after any error; a normal stop leaves it unchanged.
   */
  public int state = -3;
  /**
   * Text of the most recent decoded frame, replaced by each later one.
   */
  public String message = null;

  public boolean running = true;
  public ServerSocket serverSocket = null;
  public Thread thread = null;

  public String url = null;
  public String query = null;

  /**
   * The listener thread starts as soon as url and query are set, so port is only meaningful once
   * state has reached -2; as a daemon the thread does not keep the JVM alive.
   */
  public WebSocketServer(String url, String query)
  {
    this.url = url;
    this.query = query;
    this.thread = new Thread(this);
    this.thread.setDaemon(true);
    this.thread.setName("WSServer");
    this.thread.start();
  }

  /**
   * Each read asks only for what available() reports, so it returns at once, possibly with 0, and
   * the loop polls until data appears or the deadline passes. It returns as soon as 6 or more
   * bytes are collected, so a first burst of 40 bytes returns 40. It returns 0 when nothing
   * arrives in time.
   */
  public static int readWithTimeout(InputStream in, byte[] buffer, int timeout) throws IOException
  {
    long deadline = System.currentTimeMillis() + timeout;
    int total = 0;
    while ((System.currentTimeMillis() < deadline) && (total < buffer.length))
    {
      int count = in.read(buffer, total, Math.min(in.available(), buffer.length - total));
      if (count == -1)
        break;
      total += count;
      if (total >= 6)
        break;
    }
    return total;
  }

  /**
   * Builds a single, final, unmasked text frame, as a server sends it; a null text or stream does
   * nothing, and failures are only logged.
   */
  public static void sendTextFrame(String text, PrintStream out)
  {
    if ((text == null) || (out == null))
      return;
    ByteBuffer frame = ByteBuffer.allocate(32657);
    ((Buffer) frame).clear();
    try
    {
      byte[] payload = text.getBytes("UTF-8");
      int length = payload.length;
      // FIN bit set, text opcode
      frame.put((byte) 0x81);
      // Payloads over 125 bytes use the 16-bit extended length, written big-endian as ByteBuffer
      // does by default: 300 bytes gives 0x81, 0x7E, 0x01, 0x2C, then the payload.
      if (length > 125)
      {
        frame.put((byte) 126);
        frame.putShort((short) length);
      }
      else
      {
        frame.put((byte) length);
      }
      frame.put(payload);
      ((Buffer) frame).flip();
      try
      {
        byte[] bytes = new byte[frame.limit()];
        frame.get(bytes);
        out.write(bytes);
        out.flush();
      }
      catch (IOException e)
      {
        e.printStackTrace(System.err);
      }
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace(System.err);
    }
    ((Buffer) frame).clear();
  }

  /**
   * Consumes payload.length bytes from source and XORs each with the mask byte at its index modulo
   * 4, so byte 5 uses mask[1]; applying the same mask again restores the original.
   */
  public static void unmaskPayload(ByteBuffer source, byte[] mask, byte[] payload)
  {
    source.get(payload);
    for (int i = 0; i < payload.length; i++)
      payload[i] = ((byte)(payload[i] ^ mask[(i % 4)]));
  }

  /**
   * Closing the listening socket makes a blocked accept throw a SocketException, which run treats
   * as a normal shutdown without touching state.
   */
  public synchronized void stop()
  {
    this.running = false;
    try
    {
      System.out.println("server is closing");
      if (this.serverSocket != null)
        this.serverSocket.close();
    }
    catch (Exception e)
    {
      e.printStackTrace(System.err);
    }
    this.serverSocket = null;
  }

  public synchronized int getState()
  {
    return this.state;
  }

  public synchronized String getMessage()
  {
    return this.message;
  }

  @Override
  public void run()
  {
    try
    {
      // Port 0 asks for any free port, and binding to the loopback address with a backlog of 1
      // keeps the listener local.
      this.serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      this.port = this.serverSocket.getLocalPort();
      System.out.println("Server is listening on " + this.port);
      this.state = -2;
      if (this.url != null)
      {
        if (this.query != null)
        {
          String target = this.url;
          // The query is joined with ? or & depending on whether the URL already has a ?. The
          // rmiport pair then goes through CodecUtil.encodeQuery, while the branch without a query
          // appends it unencoded.
          if (this.url.lastIndexOf("?") == -1)
            target = new StringBuilder().append(target).append("?").append(this.query).toString();
          else
            target = new StringBuilder().append(target).append("&").append(this.query).toString();
          target = new StringBuilder().append(target).append(CodecUtil.encodeQuery(new StringBuilder().append("&rmiport=").append(this.port).toString())).toString();
          JsonUtil.openFile(target);
        }
        else
        {
          JsonUtil.openFile(new StringBuilder().append(this.url).append("?rmiport=").append(this.port).toString());
        }
      }
      while (this.running)
      {
        Socket socket = this.serverSocket.accept();
        BufferedReader reader = null;
        PrintStream out = null;
        try
        {
          boolean handshaken = false;
          // A 30 s socket timeout bounds the header read; the frame loop below uses its own 30 s
          // polling deadline.
          socket.setSoTimeout(30000);
          StringBuffer header = new StringBuffer();
          InputStream in = socket.getInputStream();
          reader = new BufferedReader(new InputStreamReader(in));
          try
          {
            out = new PrintStream(socket.getOutputStream(), false);
            while (true)
            {
              String line;
              // Header lines are collected until the blank line that ends the HTTP request.
              if ((line = reader.readLine()).length() == 0)
                break;
              header.append(line);
              header.append("\r\n");
            }
            String request = header.toString();
            // 19 is the length of "Sec-WebSocket-Key: ", so keyStart points at the key value and
            // keyEnd at the CRLF closing that line.
            int keyStart = 19 + request.indexOf("Sec-WebSocket-Key: ");
            int keyEnd = request.indexOf("\r\n", keyStart);
            if (-1 == keyEnd)
            {
              this.state = -1;
              System.out.println("invalid protocol");
            }
            else
            {
              String key = request.substring(keyStart, keyEnd);
              MessageDigest digest = MessageDigest.getInstance("SHA1");
              // The accept value is the Base64 of the SHA-1 of the key joined with the fixed GUID
              // from RFC 6455, which the client checks before opening the socket.
              digest.update(new StringBuilder().append(key).append("258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toString().getBytes());
              String acceptKey = DesBase64Codec.encodeBytes(digest.digest(), false);
              String response = new StringBuilder().append("HTTP/1.1 101 Switching Protocols\r\n").append("Upgrade: websocket\r\n").toString();
              response = new StringBuilder().append(response).append("Connection: Upgrade\r\n").toString();
              response = new StringBuilder().append(response).append("Sec-WebSocket-Accept: ").append(acceptKey).append("\r\n\r\n").toString();
              out.print(response);
              out.flush();
              handshaken = true;
            }
          }
          catch (Exception e)
          {
            this.state = -1;
            e.printStackTrace(System.err);
          }
          if (handshaken)
          {
            byte[] chunk = new byte[1024];
            byte[] mask = new byte[4];
            // Holds bytes across reads, so a frame split over several chunks can be parsed once it
            // is complete.
            ByteBuffer frameBuffer = ByteBuffer.allocate(maxFrameSize);
            ((Buffer) frameBuffer).clear();
            boolean reading = true;
            while (reading)
            {
              int count = readWithTimeout(in, chunk, 30000);
              if (count <= 0)
              {
                this.state = -1;
                System.out.print("read timeout");
                break;
              }
              // Rejects a chunk that would overflow the frame buffer; for example, 130500 buffered
              // plus 1024 new exceeds 131072.
              if ((count > maxFrameSize) || (frameBuffer.position() + count > maxFrameSize))
              {
                this.state = -1;
                System.out.println("invalid size " + count + " bufferSize:" + (frameBuffer.capacity() + count));
                break;
              }
              frameBuffer.put(chunk, 0, count);
              ((Buffer) frameBuffer).flip();
              // opcode 8 is a close frame
              if ((frameBuffer.get() & 0xF) == 8)
              {
                this.state = -1;
                System.out.println("client close");
                break;
              }
              while (true)
              {
                // Fewer than 7 bytes cannot hold the length byte, a 16-bit extended length and the
                // 4-byte mask, so the rest is compacted to wait for more input.
                if (frameBuffer.remaining() < 7)
                {
                  frameBuffer.compact();
                  break;
                }
                // Dropping the top bit removes the mask flag, and 126 or 127 switches to the
                // 16-bit length: 0xFE becomes 126, and the next two bytes give the real size.
                int length = frameBuffer.get() & 0x7F;
                if (length >= 126)
                  length = frameBuffer.getShort() & 0xFFFF;
                if ((length < 0) || (length > maxFrameSize))
                {
                  this.state = -1;
                  System.out.println("invalid size " + length);
                  reading = false;
                  break;
                }
                frameBuffer.get(mask);
                // When the payload is not all here yet, rewind moves position back to 0 and
                // compact keeps every buffered byte, so the frame is parsed again from its start
                // after the next read.
                if (frameBuffer.remaining() < length)
                {
                  ((Buffer) frameBuffer).rewind();
                  frameBuffer.compact();
                  break;
                }
                byte[] payload = new byte[length];
                unmaskPayload(frameBuffer, mask, payload);
                try
                {
                  // A decoded message ends the exchange: reply, state 0, then reading stops and
                  // the connection is closed. A decoding error instead moves on to the next frame
                  // in the buffer.
                  this.message = new String(payload, "UTF-8");
                  System.out.println(this.message);
                  sendTextFrame("{\"ret\":200, \"success\"}", out);
                  this.state = 0;
                }
                catch (Exception e)
                {
                  e.printStackTrace(System.err);
                  continue;
                }
                reading = false;
                break;
              }
            }
            ((Buffer) frameBuffer).clear();
          }
        }
        catch (Exception e)
        {
          this.state = -1;
          e.printStackTrace(System.err);
        }
        finally
        {
          // Each connection's streams and socket are closed here whatever happened, before the
          // loop accepts the next client.
          if (reader != null)
          {
            try
            {
              reader.close();
            }
            catch (IOException e)
            {
              e.printStackTrace(System.err);
            }
          }
          if (out != null)
            out.close();
          if (socket != null)
          {
            try
            {
              socket.close();
            }
            catch (IOException e)
            {
              e.printStackTrace(System.err);
            }
          }
        }
      }
    }
    catch (SocketException e)
    {
      // The closed-socket exception raised by stop is expected and keeps the current state; other
      // socket errors mark failure.
      if (!e.getMessage().contains("socket closed"))
        this.state = -1;
    }
    catch (IOException e)
    {
      this.state = -1;
      e.printStackTrace(System.err);
    }
    catch (Exception e)
    {
      this.state = -1;
      e.printStackTrace(System.err);
    }
    finally
    {
      // Whatever ended the loop, the listener is released and running is cleared, so the thread
      // finishes.
      System.out.println("server is closed!");
      if (this.serverSocket != null)
        try
        {
          this.serverSocket.close();
        }
        catch (Exception e)
        {
          e.printStackTrace(System.err);
        }
      this.running = false;
      this.serverSocket = null;
    }
  }
}
