/*
 * Provides one shared continuation with an empty context that discards whatever it is resumed
 * with, for callers that must pass a continuation but need no answer.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public final class EmptyContinuation implements Continuation {

    public static final EmptyContinuation INSTANCE = new EmptyContinuation();
    public static final CoroutineContext EMPTY_CONTEXT = EmptyCoroutineContext.INSTANCE;
    
    @Override
    public CoroutineContext getContext() {
        return EMPTY_CONTEXT;
    }

    /**
     * Failure results are dropped as well, so an exception passed here is never rethrown or
     * reported.
     */
    @Override
    public void resumeWith(Object result) {
        // results are ignored
    }
    
}
