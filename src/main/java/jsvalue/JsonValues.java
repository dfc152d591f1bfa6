/*
 * Two converters into VM values: parse reads JSON text through Gson's JsonParser and fromTree, and
 * wrap converts plain Java objects. Both build JsonObject for objects and maps, JsonReader for
 * arrays and lists, and use NullValue.INSTANCE for null. They treat numbers differently. fromTree
 * keeps each JSON number as a NumberBox built from its text, while wrap keeps a Java Number as the
 * boxed object it already is.
 */
package jsvalue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import numeric.NumberBox;

/**
 * Parses JSON text into VM values: objects, arrays, strings, booleans, null, and numbers as NumberBox, so their
 * text, decimals and size are kept.
 */
public abstract class JsonValues {

    public static MessageSink parse(String text) {
        // Malformed text makes Gson throw JsonSyntaxException.
        return fromTree(JsonParser.parseString(text));
    }

    public static MessageSink parse(java.io.Reader reader) {
        return fromTree(JsonParser.parseReader(reader));
    }

    static MessageSink fromTree(JsonElement e) {
        // Handles a Java null as well as a JSON null.
        if (e == null || e.isJsonNull()) return NullValue.INSTANCE;
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) o.put(f.getKey(), fromTree(f.getValue()));
            return o;
        }
        if (e.isJsonArray()) {
            JsonReader a = new JsonReader();
            for (JsonElement item : e.getAsJsonArray()) a.add(fromTree(item));
            return a;
        }
        com.google.gson.JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return new IntegerValue(p.getAsBoolean());
        // The number's own text is kept, so "1.50" or "12345678901234567890" lose no digits to a
        // double.
        if (p.isNumber()) return new IntegerValue(new NumberBox(p.getAsString()));
        return new IntegerValue(p.getAsString());
    }

    /**
     * The VM value of a plain Java value: maps and lists (fastjson's too) become objects and arrays, null null.
     */
    public static MessageSink wrap(Object value) {
        // Existing VM values pass through without copying, so wrapping twice returns the same
        // instance.
        if (value instanceof MessageSink) return (MessageSink) value;
        if (value == null) return NullValue.INSTANCE;
        if (value instanceof Map) {
            JsonObject o = new JsonObject();
            // Keys go through String.valueOf, so an Integer key 1 becomes "1".
            for (Map.Entry<?, ?> f : ((Map<?, ?>) value).entrySet()) o.put(String.valueOf(f.getKey()), wrap(f.getValue()));
            return o;
        }
        if (value instanceof List) {
            JsonReader a = new JsonReader();
            for (Object item : (List<?>) value) a.add(wrap(item));
            return a;
        }
        // Everything else, including Java arrays (which are not Lists), strings and host objects,
        // becomes a primitive around the object.
        return new IntegerValue(value);
    }
}
