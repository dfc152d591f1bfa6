/*
 * Declares a flow that can be fused with a context, a buffer capacity and an overflow policy. It
 * also has a static helper that swaps in default values for chosen arguments before calling the
 * flow's own fuse.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

public interface FusibleFlow extends Flow {
    Flow fuse(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow);
    
    abstract class FusibleFlowDefaults {
        // Each set bit in mask replaces the matching argument with its default.
        public static Flow fuse(
                FusibleFlow flow,
                CoroutineContext context,
                int capacity,
                BufferOverflow onBufferOverflow,
                int mask,
                Object defaults) {
            // Only a null defaults argument is accepted; anything else throws before the flow is
            // called.
            if (defaults != null) {
                throw new UnsupportedOperationException(
                        "Super calls with default arguments not supported in this target, function: fuse");
            }
            // Bit 1 picks EmptyCoroutineContext, bit 2 picks capacity -3 and bit 4 picks
            // BufferOverflow.SUSPEND. For example, mask 6 keeps the given context but passes -3
            // and SUSPEND, while mask 0 passes all three arguments through.
            return flow.fuse(
                    ((mask & 1) != 0) ? EmptyCoroutineContext.INSTANCE : context,
                    ((mask & 2) != 0) ? -3 : capacity,
                    ((mask & 4) != 0) ? BufferOverflow.SUSPEND : onBufferOverflow);
        }
    }
}
