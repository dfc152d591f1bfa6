/*
 * Serializes any value by wrapping it through JsonValues and calling its toJson; quote borrows
 * Gson's string escaping.
 */
package jsvalue;

/**
 * Writes VM values as JSON text.
 */
public class JsonConverter {

    public String toJson(Object value) {
        return JsonValues.wrap(value).toJson();
    }

    static String quote(String s) {
        return new com.google.gson.JsonPrimitive(s).toString();
    }
}
