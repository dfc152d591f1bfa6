/*
 * Lets a subclass report its element count through count(), which the final size() returns, while
 * also carrying Kotlin's mutable-collection marker.
 */
package app.collections;

import java.util.AbstractCollection;
import java.util.Collection;

import kotlin.jvm.internal.markers.KMutableCollection;

/**
 * AbstractCollection whose size is supplied by count().
 */
public abstract class SizedCollection extends AbstractCollection
                                      implements Collection, KMutableCollection {

    @Override
    public final int size() { return count(); }
    public abstract int count();
}
