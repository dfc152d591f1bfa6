/*
 * Holds one shared zero-length Continuation array that code can return for an empty result without
 * allocating a new array.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;

public abstract class ContinuationArrays {
    public static final Continuation[] EMPTY_ARRAY = new Continuation[0];
}
