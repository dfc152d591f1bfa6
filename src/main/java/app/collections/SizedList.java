package app.collections;

import java.util.AbstractList;
import java.util.List;

import kotlin.jvm.internal.markers.KMutableList;

/**
 * AbstractList whose size and removal are supplied by count() and
 * removeAt().
 */
public abstract class SizedList extends AbstractList
                                implements List, KMutableList {

    /**
     * Final, so removal by index always routes through removeAt(index); subclasses implement
     * removeAt instead of overriding remove.
     */
    @Override
    public final Object remove(int index) { return removeAt(index); }
    @Override
    public final int size() { return count(); }

    public abstract int count();
    public abstract Object removeAt(int index);
}
