/*
 * Builds a chain of path nodes, each holding its parent, a key and a value, and renders it as a
 * path string rooted at "$". The depth field counts the steps from the root.
 */
package json2;

import java.lang.reflect.Type;

public class JsonPath {
    public final JsonPath parent;
    public final int depth;
    public Object value;
    public transient String cachedPath;
    public final Object key;
    public Type valueType;

    public JsonPath(JsonPath parent, Object value, Object key) {
        this.parent = parent;
        this.value = value;
        this.key = key;
        this.depth = parent == null ? 0 : parent.depth + 1;
    }

    @Override
    public String toString() {
        // The string is built once and cached. Integer keys render in brackets and other keys
        // after a dot, so root, then "items", then 2 gives "$.items[2]".
        if (cachedPath == null) {
            if (parent == null) {
                cachedPath = "$";
            } else if (key instanceof Integer) {
                cachedPath = parent.toString() + "[" + key + "]";
            } else {
                cachedPath = parent.toString() + "." + key;
            }
        }

        return cachedPath;
    }
}
