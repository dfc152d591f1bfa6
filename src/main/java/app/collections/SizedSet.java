/*
 * Same pattern for sets: subclasses implement count() and the final size() returns it unchanged,
 * so size cannot be overridden separately.
 */
package app.collections;

import java.util.AbstractSet;
import java.util.Set;

import kotlin.jvm.internal.markers.KMutableSet;

/**
 * AbstractSet whose size is supplied by count().
 */
public abstract class SizedSet extends AbstractSet
                               implements Set, KMutableSet {

    @Override
    public final int size() { return count(); }
    public abstract int count();
}
