/*
 * Converts Gson JSON trees into ScriptValue trees and back into JSON text. Objects become
 * BoundedMap values, arrays ObjectList values, JSON null an empty ScriptValue, and primitives
 * booleans, numbers or translated strings, recursing through fromObject and fromArray. parse and
 * parseBytes read a top-level JSON object and pass it to fromObject. valueToString walks a
 * ScriptValue by type code and hands nested maps and arrays to mapToString and arrayToString.
 */
package app.convert;

import app.render.CodecUtil;
import app.render.ScriptValue;
import app.render.Translator;
import app.script.table.BoundedMap;
import app.script.table.ObjectList;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public abstract class JsonConverter {

  public static ScriptValue fromArray(JsonArray array) {
    ObjectList collection = new ObjectList();

    // Each element matches exactly one of the four Gson kinds, so it adds one value and the array
    // order is kept.
    for (int i = 0; i < array.size(); i++) {
      JsonElement element = array.get(i);
      if (element.isJsonObject()) collection.add(fromObject(element.getAsJsonObject()));
      if (element.isJsonArray()) collection.add(fromArray(element.getAsJsonArray()));
      if (element.isJsonNull()) collection.add(new ScriptValue());
      if (element.isJsonPrimitive()) collection.add(fromPrimitive(element.getAsJsonPrimitive()));
    }
    return new ScriptValue(collection);
  }

  public static ScriptValue fromObject(JsonObject obj) {
    Iterator rowIterator = obj.entrySet().iterator();
    BoundedMap map = new BoundedMap();

    while (rowIterator.hasNext()) {
      Map.Entry entry = (Map.Entry) rowIterator.next();
      ScriptValue key = new ScriptValue((String) entry.getKey());
      JsonElement value = (JsonElement) entry.getValue();
      // Keys become string ScriptValues, and values are converted the same way as array elements.
      if (value.isJsonObject()) map.put(key, fromObject(value.getAsJsonObject()));
      if (value.isJsonArray()) map.put(key, fromArray(value.getAsJsonArray()));
      if (value.isJsonNull()) map.put(key, new ScriptValue());
      if (value.isJsonPrimitive()) map.put(key, fromPrimitive(value.getAsJsonPrimitive()));
    }
    return new ScriptValue(map);
  }

  public static ScriptValue fromPrimitive(JsonPrimitive primitive) {
    if (primitive.isBoolean()) {
      return new ScriptValue(primitive.getAsBoolean());
    }
    // Whole numbers inside the int range become int, fractional ones float, and large whole ones
    // double: 42 gives int 42, 2.5 gives float 2.5, and 3000000000 gives double.
    if (primitive.isNumber()) {
      double number = primitive.getAsDouble();
      if (Math.floor(number) != number) {
        return new ScriptValue((float) number);
      }
      // Both bounds are inclusive, so 2147483647 and -2147483648 themselves are kept as double.
      if (number >= 2147483647 || number <= -2147483648) {
        return new ScriptValue(number);
      }
      return new ScriptValue((int) number);
    }
    if (primitive.isString()) {
      String string = primitive.getAsString();
      // String values pass through Translator.translate before they are stored.
      return new ScriptValue(Translator.translate(string));
    }
    return new ScriptValue();
  }

  public static String mapToString(BoundedMap value) {
    StringBuffer result = new StringBuffer();
    result.append('{');

    // Keys go through valueToString too, so string keys come out of the default branch quoted. The
    // hasNext check puts commas only between entries.
    BoundedMap.DrawableIterator iterator = value.iterator();

    while (iterator.hasNext()) {
      ScriptValue rowKey = (ScriptValue) iterator.next();
      ScriptValue rowValue = (ScriptValue) value.get(rowKey);
      result.append(valueToString(rowKey));
      result.append(":");
      result.append(valueToString(rowValue));

      if (iterator.hasNext()) {
        result.append(',');
      }
    }
    result.append('}');
    return result.toString();
  }

  public static String arrayToString(ObjectList value) {
    StringBuffer result = new StringBuffer();
    result.append('[');
    int size = value.size();

    for (int i = 0; i < size; i++) {
      result.append(valueToString((ScriptValue) value.get(i)));
      // A comma follows every element but the last, so an empty list gives [].
      if (i < size - 1) result.append(',');
    }
    result.append(']');
    return result.toString();
  }

  // Type codes: 0 null, 1 boolean, 2 int, 5 array, 7 decimal, 8 map, 9 formatted value
  public static String valueToString(ScriptValue value) {
    // Types without a case, such as strings, fall through to the end, where Gson's JsonPrimitive
    // quotes and escapes the object's text.
    switch (value.getType()) {
      case 0:
        return "null";
      case 7:
        return String.valueOf(value.getDecimal());
      case 2:
        return String.valueOf(value.getInt());
      case 1:
        return !value.isBooleanTrue() ? "false" : "true";
      case 5:
        return arrayToString(value.getArray());
      case 8:
        return mapToString(value.getMap());
      case 9:
        return CodecUtil.formatValue(value, 0);
      default:
        break;
    }
    return new JsonPrimitive(value.getObject().toString()).toString();
  }

  public static ScriptValue parse(String document) {
    try {
      Gson parser = new Gson();
      // The top level must be a JSON object. An array or any parse error is caught, its stack
      // trace is printed to standard output, and an empty ScriptValue is returned.
      JsonObject object = (JsonObject) parser.fromJson(document, JsonObject.class);
      return fromObject(object);
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
    return new ScriptValue();
  }

  /**
   * Decodes the bytes with the named charset and then follows parse. The difference is that any
   * failure, including an unknown charset name, returns null instead of an empty value.
   */
  public static ScriptValue parseBytes(byte[] document, String charset) {
    try {
      Gson parser = new Gson();
      ByteArrayInputStream inputStream = new ByteArrayInputStream(document);
      InputStreamReader reader = new InputStreamReader(inputStream, charset);
      JsonObject object = (JsonObject) parser.fromJson(reader, JsonObject.class);

      return fromObject(object);
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
    return null;
  }

  /**
   * With a null key list the whole map is written. Otherwise the trimmed comma-separated names
   * select entries in the given order, and each name is written between quotes as given: "a, b"
   * gives {"a":x,"b":y}, where x and y are the values stored under a and b.
   */
  public static String filterToString(ScriptValue value, String string) {
    if (string == null) return mapToString(value.getMap());
    StringBuffer out = new StringBuffer("{");
    String[] keys = string.split(",");
    BoundedMap row = value.getMap();
    // One key value is reused for every lookup, and its string is reset for each name.
    ScriptValue key = new ScriptValue();
    for (int i = 0; i < keys.length; i++) {
      String var = keys[i].trim();
      key.setString(var);
      out.append("\"");
      out.append(var);
      out.append("\"" + ":");
      out.append(valueToString((ScriptValue) row.get(key)));
      if (i < keys.length - 1) out.append(",");
    }
    out.append("}");
    return out.toString();
  }
}
