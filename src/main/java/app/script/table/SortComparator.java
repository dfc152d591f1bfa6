/*
 * A false result keeps a before b, so equal items stay in order.
 */
package app.script.table;

/**
 * Order of ObjectList.sort: compare(a, b) is true when a goes after b.
 */
public interface SortComparator {
    boolean compare(Object a, Object b);
}
