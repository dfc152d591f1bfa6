/*
 * Byte-array message transport with polling receive, queued send, a numeric state and close.
 */
package app;

public interface WsTransport {
    byte[] receive();

    int getState();

    boolean send(byte[] data);

    void close();
}
