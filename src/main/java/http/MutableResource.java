/*
 * Writable resource descriptor: headers can be added and the pattern replaced.
 */
package http;

public interface MutableResource extends HeaderSink,ResourceDescriptor{

    void setResourcePattern(String resourcePattern);
}
