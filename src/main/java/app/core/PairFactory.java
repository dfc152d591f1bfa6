/*
 * Static helper that wraps two objects in a kotlin.Pair, keeping argument order.
 */
package app.core;

import kotlin.Pair;

public abstract class PairFactory {
    public static final Pair pairOf(Object obj, Object obj2) {
        return new Pair(obj, obj2);
    }
}
