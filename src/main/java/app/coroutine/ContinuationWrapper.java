/*
 * Wraps a continuation so it runs under a different coroutine context. Resumption goes straight to
 * the wrapped continuation, while getContext reports the context supplied at construction. It also
 * implements CoroutineStackFrame, so stack-walking code can step through this wrapper to the
 * wrapped continuation's frame.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

public final class ContinuationWrapper implements Continuation, CoroutineStackFrame {

    public final Continuation delegateContinuation;
    public final CoroutineContext delegateContext;
    
    public ContinuationWrapper(Continuation delegate, CoroutineContext context) {
        this.delegateContinuation = delegate;
        this.delegateContext = context;
    }
    
    @Override
    public CoroutineStackFrame getCallerFrame() {
        // When the wrapped continuation is not itself a stack frame, the chain of frames ends here
        // with null.
        return delegateContinuation instanceof CoroutineStackFrame ? (CoroutineStackFrame)delegateContinuation : null;
    }

    @Override
    public StackTraceElement getStackTraceElement() {
        // The wrapper adds no frame of its own, so it reports no stack trace element.
        return null;
    }

    @Override
    public CoroutineContext getContext() {
        return delegateContext;
    }

    @Override
    public void resumeWith(Object result) {
        // Success and failure results are both forwarded unchanged; the stored context plays no
        // part in resumption.
        delegateContinuation.resumeWith(result);  
    }
}
