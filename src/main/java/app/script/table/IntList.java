/*
 * Keeps a growable list of primitive ints: size counts the used slots at the front of data, and
 * the array is reallocated only when an add would pass its length.
 */
package app.script.table;

public final class IntList {
    public int[] data;
    public int size;

    public IntList() {
        this(16);
    }

    public IntList(int capacity) {
        if (capacity < 0) throw new RuntimeException("Capacity cannot be negative");
        this.data = new int[capacity];
    }

    public void add(int value) {
        ensureCapacity(size + 1);
        this.data[size++] = value;
    }

    public void clear() {
        // Only the count resets; the array keeps its length and its old values.
        this.size = 0;
    }

    public int get(int index) {
        return this.data[index];
    }

    public void set(int index, int value) {
        this.data[index] = value;
    }

    public void ensureCapacity(int capacity) {
        int len = this.data.length;
        if (capacity <= len) return;
        // Grows by half plus one, so 16 slots become 25; the +1 lets a zero-length array reach one
        // slot.
        int newLen = len * 3 / 2 + 1;
        if (newLen < capacity) newLen = capacity;
        int[] data = new int[newLen];
        System.arraycopy(this.data, 0, data, 0, size);
        this.data = data;
    }

    public int size() {
        return size;
    }
}
