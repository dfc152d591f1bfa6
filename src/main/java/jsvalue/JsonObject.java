/*
 * Stores fields in a LinkedHashMap that is exposed both as map and through getAttributes, so
 * callers share it and can change it. The getters report a miss in different ways: get and the
 * typed getters give null, getField gives the undefined singleton. copy is deep, using each
 * value's own copy. toJson follows JSON.stringify and leaves out undefined fields.
 */
package jsvalue;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JS object of the UI script VM, fields in insertion order. It also serves as a scope: the globals, the locals of
 * a VM, a page's data. toString gives its JSON text.
 */
public class JsonObject extends MessageSink {
    public final LinkedHashMap<String, MessageSink> map = new LinkedHashMap<>();

    @Override
    public boolean isObject() {
        return true;
    }

    public void put(String key, MessageSink value) {
        map.put(key, value);
    }

    /**
     * The field, or null when there is none.
     */
    public MessageSink get(String key) {
        return map.get(key);
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    public Set<String> keys() {
        return map.keySet();
    }

    public Collection<MessageSink> values() {
        return map.values();
    }

    public int size() {
        return map.size();
    }

    /**
     * The field, or undefined when there is none.
     */
    public MessageSink getField(String key) {
        MessageSink v = map.get(key);
        // A missing key and a stored null both give undefined.
        return v == null ? UndefinedValue.INSTANCE : v;
    }

    /**
     * The field when it is an object, else null.
     */
    public JsonObject getObject(String key) {
        MessageSink v = map.get(key);
        // Relies on isObject, which only JsonObject overrides to true among these classes.
        return v != null && v.isObject() ? (JsonObject) v : null;
    }

    /**
     * The field when it is an array, else null.
     */
    public JsonReader getArray(String key) {
        MessageSink v = map.get(key);
        // Relies on isArray, which JsonReader overrides to true.
        return v != null && v.isArray() ? (JsonReader) v : null;
    }

    public JsonArray getJsonArray(String key) {
        MessageSink v = map.get(key);
        // Bytecode is found by instanceof, because JsonArray does not override isArray.
        return v instanceof JsonArray ? (JsonArray) v : null;
    }

    /**
     * The field when it is a primitive, else null.
     */
    public IntegerValue getFunction(String key) {
        MessageSink v = map.get(key);
        // asValue is null for anything that is not a primitive, so an object or array field also
        // gives null.
        return v == null ? null : v.asValue();
    }

    @Override
    public Map<String, MessageSink> getAttributes() {
        return map;
    }

    @Override
    public MessageSink copy() {
        JsonObject c = new JsonObject();
        // Nested objects and arrays are copied deeply; primitives become new IntegerValues sharing
        // their Java object; singletons stay as themselves.
        for (Map.Entry<String, MessageSink> e : map.entrySet()) c.put(e.getKey(), e.getValue().copy());
        return c;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, MessageSink> e : map.entrySet()) {
            // Undefined fields are skipped like in JSON.stringify, so {a: undefined, b: 1} writes
            // {"b":1}. The length check puts a comma only after a field that was actually written.
            if (e.getValue() == null || e.getValue().isUndefined()) continue;
            if (sb.length() > 1) sb.append(',');
            sb.append(JsonConverter.quote(e.getKey())).append(':').append(e.getValue().toJson());
        }
        return sb.append('}').toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
