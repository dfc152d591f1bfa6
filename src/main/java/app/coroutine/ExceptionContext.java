/*
 * Carries a Throwable next to a coroutine context, with the cause readable only through its public
 * field.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

// Keeps a throwable alongside a context and delegates every context operation to that context.
public final class ExceptionContext implements CoroutineContext {

    /**
     * None of the context operations below read this field.
     */
    public final Throwable cause;
    public final CoroutineContext context;
    
    public ExceptionContext(Throwable cause, CoroutineContext context) {
        this.cause = cause;
        this.context = context;
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return context.fold(initial, operation);
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return context.get(key);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        // The result comes from the wrapped context alone and is not an ExceptionContext, so the
        // cause is not carried into it.
        return context.minusKey(key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext other) {
        // The sum is likewise built from the wrapped context, so the cause is dropped from the
        // returned context.
        return context.plus(other);
    }
    
}
