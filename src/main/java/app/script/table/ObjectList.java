/*
 * Extends ArrayList with script-friendly access. Writing past the end grows the list, reading past
 * it gives null, and a stable merge sort orders a sub-range with a boolean comparator.
 */
package app.script.table;

import java.util.ArrayList;

/**
 * Growable list of objects, also used as a stack (push, pop, peek). Script arrays are ObjectLists of ScriptValue.
 */
public class ObjectList extends ArrayList<Object> {

    public ObjectList() {
    }

    public ObjectList(int capacity) {
        super(capacity);
    }

    /**
     * Grows with nulls up to index first, so a script may store past the end of its array.
     */
    @Override
    public Object set(int index, Object value) {
        while (size() <= index) add(null);
        // With size 1, set(3, x) adds nulls at 1, 2 and 3 and then stores x at 3, leaving size 4.
        // A negative index never enters the loop and makes super.set throw.
        return super.set(index, value);
    }

    /**
     * Null for an index outside the list.
     */
    public Object getAt(int index) {
        return index >= 0 && index < size() ? get(index) : null;
    }

    /**
     * A list has no keys other than its indexes, so a keyed lookup finds nothing.
     */
    public Object getByKey(Object key) {
        return null;
    }

    public Object getLast() {
        // On an empty list, get(-1) throws IndexOutOfBoundsException, as do removeLast, pop and
        // peek.
        return get(size() - 1);
    }

    public Object removeFirst() {
        return remove(0);
    }

    public Object removeLast() {
        return remove(size() - 1);
    }

    public void push(Object value) {
        add(value);
    }

    public Object pop() {
        return remove(size() - 1);
    }

    public Object peek() {
        return get(size() - 1);
    }

    public void swap(int i, int j) {
        // The inner set stores a[i] at j and returns the old a[j], which the outer set puts at i.
        // super.set is used so neither index grows the list, and an index out of range throws.
        super.set(i, super.set(j, get(i)));
    }

    /**
     * Stable merge sort of [from, to). comparator.compare(a, b) true means a goes after b.
     */
    public void sort(int from, int to, SortComparator comparator) {
        // An empty or one-element range, or one with to below from, is already sorted.
        if (to - from < 2) return;
        // Sorts a copy of the range and then writes it back, so the rest of the list is never
        // touched.
        Object[] part = subList(from, to).toArray();
        Object[] tmp = new Object[part.length];
        mergeSort(part, tmp, 0, part.length, comparator);
        for (int i = 0; i < part.length; i++) super.set(from + i, part[i]);
    }

    private static void mergeSort(Object[] a, Object[] tmp, int lo, int hi, SortComparator comparator) {
        if (hi - lo < 2) return;
        // The unsigned shift halves lo + hi without the sign going wrong if the sum overflows.
        int mid = (lo + hi) >>> 1;
        mergeSort(a, tmp, lo, mid, comparator);
        mergeSort(a, tmp, mid, hi, comparator);
        int i = lo, j = mid, k = lo;
        while (i < mid && j < hi) tmp[k++] = comparator.compare(a[i], a[j]) ? a[j++] : a[i++];
        while (i < mid) tmp[k++] = a[i++];
        while (j < hi) tmp[k++] = a[j++];
        // Only [lo, hi) of tmp was filled by this merge, so only that span is copied back.
        System.arraycopy(tmp, lo, a, lo, hi - lo);
    }
}
