/*
 * Java-facing form of a Kotlin coroutine continuation, restating its context getter and a
 * resumeWith that takes an untyped result.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;

public interface Continuation extends kotlin.coroutines.Continuation {
    CoroutineContext getContext();
    void resumeWith(Object result);
}
