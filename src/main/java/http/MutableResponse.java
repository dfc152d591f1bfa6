/*
 * Writable response status: headers, status text and numeric status code can be set.
 */
package http;

public interface MutableResponse extends ResponseStatus,HeaderSink {

    void setStatusText(String statusText);

    void setStatusCode(short statusCode);
}
