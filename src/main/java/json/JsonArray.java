/*
 * Index-based counterpart of Attributes: getAttributes and getArray replace a nested plain map or
 * list at that index with its wrapper, so later reads see that same instance.
 */
package json;

import com.alibaba.fastjson.JSONArray;

/**
 * A JSON array (fastjson's JSONArray) whose nested objects come back as Attributes and arrays as JsonArray.
 */
public class JsonArray extends JSONArray {

    public int getInt(int index) {
        return getIntValue(index);
    }

    public Attributes getAttributes(int index) {
        return (Attributes) JsonParser.wrapEntry(this, index);
    }

    public Attributes getObject(int index) {
        return getAttributes(index);
    }

    public JsonArray getArray(int index) {
        return (JsonArray) JsonParser.wrapEntry(this, index);
    }
}
