/*
 * Nested values are read through JsonParser.wrapEntry, which converts a plain map or list into
 * Attributes or JsonArray and stores the result back. Later reads therefore return the same
 * instance, and changes made to it stay in this object. The alias getters and setters all delegate
 * to one method or straight to fastjson.
 */
package json;

import com.alibaba.fastjson.JSONObject;

/**
 * A JSON object of the page layouts and settings (fastjson's JSONObject, keys in insertion order) with the getters
 * its callers use: nested objects come back as Attributes and arrays as JsonArray, an absent int is 0, an absent
 * boolean is false, an absent float is null.
 */
public class Attributes extends JSONObject {

    public Attributes() {
        // true asks fastjson for an ordered map, which keeps keys in insertion order.
        super(true);
    }

    public Attributes getAttributes(String key) {
        // An absent key gives null; a value that is neither a map nor an Attributes, such as a
        // string, throws ClassCastException.
        return (Attributes) JsonParser.wrapEntry(this, key);
    }

    public Attributes getObject(String key) {
        return getAttributes(key);
    }

    public JsonArray getArray(String key) {
        return (JsonArray) JsonParser.wrapEntry(this, key);
    }

    public JsonArray getJsonArray(String key) {
        return getArray(key);
    }

    /**
     * The array under key; throws when the value is not an array.
     */
    public JsonArray getEntry(String key) {
        // An absent key throws NullPointerException from requireNonNull.
        return (JsonArray) java.util.Objects.requireNonNull(getArray(key));
    }

    public int getInt(String key) {
        return getIntValue(key);
    }

    @Override
    public Boolean getBoolean(String key) {
        Boolean value = super.getBoolean(key);
        // Both an absent key and a stored null give FALSE, so callers never see null.
        return value == null ? Boolean.FALSE : value;
    }

    public void set(String key, Object value) {
        put(key, value);
    }

    public void putValue(String key, Object value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public String toJsonString() {
        return toJSONString();
    }
}
