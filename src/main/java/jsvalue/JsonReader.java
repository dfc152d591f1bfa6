/*
 * Gives an ArrayList of VM values JS array rules: get returns undefined for a negative or
 * too-large index, and set pads with undefined up to the index before storing. The add overloads
 * are chosen by static type. A MessageSink is stored as it is, an Object goes through
 * JsonValues.wrap, and the typed variants wrap their argument in a new IntegerValue.
 */
package jsvalue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A JS array of the UI script VM; also the argument list of a call. Reading past the end gives undefined, writing
 * past it grows the array. toString gives its JSON text.
 */
public class JsonReader extends MessageSink implements Iterable<MessageSink> {
    public final ArrayList<MessageSink> items;

    public JsonReader() {
        items = new ArrayList<>();
    }

    public JsonReader(int capacity) {
        items = new ArrayList<>(capacity);
    }

    @Override
    public boolean isArray() {
        return true;
    }

    public void add(MessageSink value) {
        items.add(value);
    }

    /**
     * Adds a plain Java or JSON value as the VM value for it.
     */
    public void add(Object value) {
        // wrap passes MessageSink values through, so a VM value whose static type is Object is
        // stored unchanged; null becomes the null singleton.
        items.add(JsonValues.wrap(value));
    }

    public void addRaw(Object value) {
        add(value);
    }

    public void addBoolean(boolean value) {
        items.add(new IntegerValue(value));
    }

    public void addInt(int value) {
        items.add(new IntegerValue(value));
    }

    public void addString(String value) {
        items.add(new IntegerValue(value));
    }

    /**
     * The BigInteger stays a bigint primitive.
     */
    public void addNumber(BigInteger value) {
        items.add(new IntegerValue(value));
    }

    public MessageSink get(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : UndefinedValue.INSTANCE;
    }

    public MessageSink getItem(int index) {
        return get(index);
    }

    /**
     * Pads with undefined: with size 2, set(4, v) fills indexes 2 and 3 with undefined and puts v
     * at 4, so the size becomes 5. A negative index throws IndexOutOfBoundsException.
     */
    public void set(int index, MessageSink value) {
        while (items.size() <= index) items.add(UndefinedValue.INSTANCE);
        items.set(index, value);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }

    /**
     * Ends the building of an argument list.
     */
    public void seal() {
        // trimToSize only shrinks the spare capacity; the list can still grow afterwards.
        items.trimToSize();
    }

    @Override
    public Iterator<MessageSink> iterator() {
        return items.iterator();
    }

    @Override
    public MessageSink copy() {
        JsonReader c = new JsonReader(items.size());
        for (MessageSink v : items) c.add(v.copy());
        return c;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(',');
            // Nothing is skipped: each item writes its own JSON, so undefined items keep their
            // slot as null.
            sb.append(items.get(i).toJson());
        }
        return sb.append(']').toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
