package app.coroutine;

public final class EmptyContinuation implements q1.d {

    public static final EmptyContinuation INSTANCE = new EmptyContinuation();
    public static final q1.g EMPTY_CONTEXT = q1.h_2.a;
    
    @Override
    public q1.g getContext() {
        return EMPTY_CONTEXT;
    }

    @Override
    public void resumeWith(Object result) {
        // results are ignored
    }
    
}
