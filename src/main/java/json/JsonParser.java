/*
 * Parsing runs through fastjson with OrderedField and then wraps the whole tree eagerly. Values
 * added later as plain maps or lists are wrapped when they are first read through wrapEntry, which
 * caches the wrapper in its container. parse is generic and unchecked, so calling parseAttributes
 * on array text fails with ClassCastException at the call site rather than inside parse.
 */
package json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.util.List;
import java.util.Map;

/**
 * Parses JSON text with fastjson: objects come back as Attributes, arrays as JsonArray, keys in text order.
 */
public abstract class JsonParser {
    public static final String REF_KEY = JSON.DEFAULT_TYPE_KEY;

    @SuppressWarnings("unchecked")
    public static <T> T parse(String text) {
        // The unchecked cast means a wrong result type shows up only where the result is assigned.
        return (T) wrap(JSON.parse(text, Feature.OrderedField));
    }

    public static Attributes parseAttributes(String text) {
        return parse(text);
    }

    public static JsonArray parseArray(String text) {
        return parse(text);
    }

    /**
     * Turns a plain map or list, and all that it holds, into Attributes and JsonArray.
     */
    static Object wrap(Object value) {
        // An Attributes is returned as it is, without copying or revisiting its contents.
        // fastjson's own JSONObject is a Map but not an Attributes, so it is copied into one.
        if (value instanceof Map && !(value instanceof Attributes)) {
            Attributes object = new Attributes();
            // Keys go through String.valueOf, so a null key becomes "null".
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) object.put(String.valueOf(e.getKey()), wrap(e.getValue()));
            return object;
        }
        if (value instanceof List && !(value instanceof JsonArray)) {
            JsonArray array = new JsonArray();
            for (Object item : (List<?>) value) array.add(wrap(item));
            return array;
        }
        return value;
    }

    /**
     * The value under key, stored back as Attributes or JsonArray when it was a plain map or list.
     */
    static Object wrapEntry(Map<String, Object> map, String key) {
        Object value = map.get(key), wrapped = wrap(value);
        // Identity check: when wrap returns the same object (scalars, values already wrapped),
        // nothing is written back.
        if (wrapped != value) map.put(key, wrapped);
        return wrapped;
    }

    static Object wrapEntry(List<Object> list, int index) {
        Object value = list.get(index), wrapped = wrap(value);
        if (wrapped != value) list.set(index, wrapped);
        return wrapped;
    }
}
