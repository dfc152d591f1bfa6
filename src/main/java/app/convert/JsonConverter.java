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

import v.d;
import v.f_2;
import v.g;
import v.n_2;
import v.q_2;

/**
 * Converts parsed JSON trees into ScriptValues, and ScriptValues back into JSON-style text.
 */
public abstract class JsonConverter {

  public static ScriptValue fromArray(f_2 array) {
    ObjectList collection = new ObjectList();

    for (int i = 0; i < array.size(); i++) {
      g element = array.F(i);
      if (element.t()) collection.add(fromObject(element.i()));
      if (element.n()) collection.add(fromArray(element.h()));
      if (element.s()) collection.add(new ScriptValue());
      if (element.v()) collection.add(fromPrimitive(element.j()));
    }
    return new ScriptValue(collection);
  }

  public static ScriptValue fromObject(n_2 obj) {
    Iterator rowIterator = obj.C().iterator();
    BoundedMap map = new BoundedMap();

    while (rowIterator.hasNext()) {
      Map.Entry entry = (Map.Entry) rowIterator.next();
      ScriptValue key = new ScriptValue((String) entry.getKey());
      g value = (g) entry.getValue();
      if (value.t()) map.put(key, fromObject(value.i()));
      if (value.n()) map.put(key, fromArray(value.h()));
      if (value.s()) map.put(key, new ScriptValue());
      if (value.v()) map.put(key, fromPrimitive(value.j()));
    }
    return new ScriptValue(map);
  }

  public static ScriptValue fromPrimitive(q_2 primitive) {
    if (primitive.I()) {
      return new ScriptValue(primitive.c());
    }
    if (primitive.x()) {
      double number = primitive.d();
      // Fractional numbers become float and may lose precision. Integral values strictly inside
      // int range become int; others stay double. 3.0 gives int 3, 2.5 gives float, 3e10 gives
      // double.
      if (Math.floor(number) != number) {
        return new ScriptValue((float) number);
      }
      if (number >= 2147483647 || number <= -2147483648) {
        return new ScriptValue(number);
      }
      return new ScriptValue((int) number);
    }
    if (primitive.y()) {
      String string = primitive.l();
      // String values pass through Translator before being stored.
      return new ScriptValue(Translator.translate(string));
    }
    return new ScriptValue();
  }

  public static String mapToString(BoundedMap value) {
    StringBuffer result = new StringBuffer();
    result.append('{');

    BoundedMap.DrawableIterator iterator = value.iterator();

    while (iterator.hasNext()) {
      ScriptValue rowKey = (ScriptValue) iterator.next();
      ScriptValue rowValue = (ScriptValue) value.get(rowKey);
      result.append(valueToString(rowKey));
      result.append(":");
      result.append(valueToString(rowValue));

      // A comma goes only between entries, never after the last.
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
      if (i < size - 1) result.append(',');
    }
    result.append(']');
    return result.toString();
  }

  // Type codes: 0 null, 1 boolean, 2 int, 5 array, 7 decimal, 8 map, 9 formatted value
  public static String valueToString(ScriptValue value) {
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
    // Any other type is written as its object's text inside double quotes.
    return "\"" + value.getObject().toString() + "\"";
  }

  /**
   * On any failure the trace is printed and a new ScriptValue is returned.
   */
  public static ScriptValue parse(String document) {
    try {
      d parser = new d();
      n_2 object = (n_2) parser.k(document, n_2.class);
      return fromObject(object);
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
    return new ScriptValue();
  }

  /**
   * Unlike parse, this returns null on failure, including an unknown charset name.
   */
  public static ScriptValue parseBytes(byte[] document, String charset) {
    try {
      d parser = new d();
      ByteArrayInputStream inputStream = new ByteArrayInputStream(document);
      InputStreamReader reader = new InputStreamReader(inputStream, charset);
      n_2 object = (n_2) parser.i(reader, n_2.class);

      return fromObject(object);
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
    return null;
  }

  /**
   * A null key list writes the whole map. Otherwise the comma-separated, trimmed keys are written
   * in the order given, and duplicates repeat.
   */
  public static String filterToString(ScriptValue value, String string) {
    if (string == null) return mapToString(value.getMap());
    StringBuffer out = new StringBuffer("{");
    String[] keys = string.split(",");
    BoundedMap row = value.getMap();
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
