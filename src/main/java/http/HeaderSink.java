/*
 * Extends the read-only Headers view with putHeader, the single write operation implementations
 * provide.
 */
package http;

public interface HeaderSink extends Headers{

    void putHeader(String name,String value);
}
