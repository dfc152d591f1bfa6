/*
 * Read-only headers that also expose a resource pattern string.
 */
package http;

public interface ResourceDescriptor extends Headers {

    String getResourcePattern();
}
