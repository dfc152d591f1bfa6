package app.coroutine;

import i2.z_2;

import app.core.r_2;

public final class CollectorAdapter implements kotlinx.coroutines.flow.f_2 {
    
    public final z_2 delegate;
    
    public CollectorAdapter(z_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object emit(Object value, q1.d continuation) {
        Object output = delegate.h(value, continuation);
        if (output == r1.c_2.c())
            return output;
        return r_2.a;
    }
}
