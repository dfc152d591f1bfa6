/*
 * Adapts a SendChannel to the FlowCollector interface, so every value a flow emits is sent into
 * the channel, and emit suspends or completes just as the channel's send does.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.flow.FlowCollector;

import app.core.UnitValue;

public final class CollectorAdapter implements FlowCollector {
    
    public final SendChannel delegate;
    
    public CollectorAdapter(SendChannel delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        // send either returns the suspension marker, meaning the channel will resume the caller's
        // continuation later, or finishes at once; only the marker is passed back, and any other
        // result becomes Unit.
        Object output = delegate.send(value, continuation);
        if (output == IntrinsicsKt.getCOROUTINE_SUSPENDED())
            return output;
        return UnitValue.INSTANCE;
    }
}
