package app.coroutine;

// Keeps a throwable alongside a context and delegates every context operation to that context.
public final class ExceptionContext implements q1.g {

    public final Throwable cause;
    public final q1.g context;
    
    public ExceptionContext(Throwable cause, q1.g context) {
        this.cause = cause;
        this.context = context;
    }

    @Override
    public Object fold(Object initial, y1.p_2 operation) {
        return context.fold(initial, operation);
    }

    @Override
    public q1.g.b_2 get(q1.g.c_2 key) {
        return context.get(key);
    }

    @Override
    public q1.g minusKey(q1.g.c_2 key) {
        return context.minusKey(key);
    }

    @Override
    public q1.g plus(q1.g other) {
        return context.plus(other);
    }
    
}
