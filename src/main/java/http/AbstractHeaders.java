/*
 * Stores headers in a case-insensitive sorted map and a raw content array, serving all Headers
 * reads and HeaderSink writes.
 */
package http;

import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

public abstract class AbstractHeaders implements HeaderSink {

    /**
     * 'Accept' and 'ACCEPT' share one entry; a later put replaces only the value.
     */
    public TreeMap headerMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    public byte[] content;
    @Override
    public void putHeader(String name, String value) {
        headerMap.put(name,value);

    }

    @Override
    public Iterator headerNames() {
        return Collections.unmodifiableSet(headerMap.keySet()).iterator();
    }

    @Override
    public byte[] getContent() {
        return content;
    }

    @Override
    public String getHeader(String name) {
        // Absent names yield an empty string, so use containsHeader to tell absent from empty.
        String header = (String)headerMap.get(name);
        return header == null?"":header;
    }

    @Override
    public boolean containsHeader(String name) {
        return headerMap.containsKey(name);
    }
}
