package app.coroutine;

public final class ContinuationWrapper implements q1.d, s1.e_2 {

    public final q1.d delegateContinuation;
    public final q1.g delegateContext;
    
    public ContinuationWrapper(q1.d delegate, q1.g context) {
        this.delegateContinuation = delegate;
        this.delegateContext = context;
    }
    
    @Override
    public s1.e_2 getCallerFrame() {
        return delegateContinuation instanceof s1.e_2 ? (s1.e_2)delegateContinuation : null;
    }

    @Override
    public q1.g getContext() {
        return delegateContext;
    }

    @Override
    public void resumeWith(Object result) {
        delegateContinuation.resumeWith(result);  
    }
}
