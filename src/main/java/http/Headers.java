/*
 * Read-only header view: presence checks, name iteration, lookup by name and a raw body.
 */
package http;

import java.util.Iterator;

public interface Headers {

    boolean containsHeader(String name);

    Iterator headerNames();

    byte[] getContent();

    String getHeader(String name);
}
