/*
 * Read-only headers that also expose the response's status text.
 */
package http;

public interface ResponseStatus extends Headers {

    String getStatusText();
}
