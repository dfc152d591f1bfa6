/*
 * Wraps a LinkedHashMap behind several lookup and iteration names. get, find and getByKey all do
 * the same lookup, and the three key iterators walk the same key set. Every iterator is a live
 * view: changing the map while one is in use makes the next call throw
 * ConcurrentModificationException.
 */
package app.script.table;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Map in insertion order. Keys are String, Integer, IntKey or ScriptValue, matched by their own equals and hashCode.
 * iterator, keys and keyIterator give the keys; valueIterator and drawableIterator give the values.
 */
public class BoundedMap {
    /**
     * Public, so callers may also reach the backing map directly; order is by first insertion, and
     * re-putting an existing key keeps its old place.
     */
    public final LinkedHashMap<Object, Object> map;

    public BoundedMap() {
        this(16);
    }

    public BoundedMap(int capacity) {
        // The capacity only sizes the initial table; the map grows past it and never evicts.
        map = new LinkedHashMap<>(capacity);
    }

    /**
     * Exposes only hasNext and next from the wrapped iterator, so removal through it is not
     * offered.
     */
    public static final class DrawableIterator {
        public final Iterator<?> it;

        DrawableIterator(Iterator<?> it) {
            this.it = it;
        }

        public boolean hasNext() {
            return it.hasNext();
        }

        public Object next() {
            return it.next();
        }
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public Object find(Object key) {
        return map.get(key);
    }

    public Object getByKey(Object key) {
        return map.get(key);
    }

    /**
     * Returns the value previously held for key, or null when the key is new.
     */
    public Object put(Object key, Object value) {
        return map.put(key, value);
    }

    public Object remove(Object key) {
        return map.remove(key);
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    /**
     * Keys come back in insertion order, for example put("a"), put(1), put("a") yields "a" then 1.
     */
    public DrawableIterator iterator() {
        return new DrawableIterator(map.keySet().iterator());
    }

    public DrawableIterator keys() {
        return iterator();
    }

    public DrawableIterator keyIterator() {
        return iterator();
    }

    /**
     * Values follow the same order as their keys.
     */
    public DrawableIterator valueIterator() {
        return new DrawableIterator(map.values().iterator());
    }

    public DrawableIterator drawableIterator() {
        return valueIterator();
    }
}
