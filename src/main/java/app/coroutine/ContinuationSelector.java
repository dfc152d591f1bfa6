/*
 * Declares a selector that tests a value with matches and gives the continuations tied to that
 * value through continuationsFor.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;

public abstract class ContinuationSelector {
    public abstract boolean matches(Object value);

    public abstract Continuation[] continuationsFor(Object value);
}
