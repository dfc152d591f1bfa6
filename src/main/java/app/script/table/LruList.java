/*
 * Recently used list on top of LinkedDeque. Entries are found by a linear scan, so lookup costs
 * grow with list length. at and removeAt pass straight to the deque's indexed get and remove.
 */
package app.script.table;

/**
 * Most recently used first: add puts an entry at the front, and a hit in lookup moves it there, so eviction walks
 * from the tail. An entry matches when entry.equals(key): the stored entries' own equals accept the keys they are
 * looked up by.
 */
public class LruList extends LinkedDeque {

    /**
     * The capacity is a sizing hint of the lookup; the list itself grows as needed.
     */
    public LruList(int capacity) {
    }

    public Object lookup(Object key) {
        // Walks from the head, so the most recently used entries are tested first and the scan
        // stops at the first match.
        for (Node node = sentinel.next; node != sentinel; node = node.next) {
            if (node.value.equals(key)) {
                // A hit already at the front stays put; any other hit is unlinked and its value
                // re-added at the head, so a second lookup of the same key stops at the first
                // node.
                if (node != sentinel.next) {
                    removeNode(node);
                    addFirst(node.value);
                }
                // node.value still holds the entry after the node is unlinked, so returning it
                // here is correct.
                return node.value;
            }
        }
        return null;
    }

    public Object find(Object key) {
        return lookup(key);
    }

    public void add(Object entry) {
        addFirst(entry);
    }

    public Object at(int index) {
        return get(index);
    }

    public Object removeAt(int index) {
        return remove(index);
    }
}
