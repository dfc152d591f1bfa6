package app.coroutine;

public interface FusibleFlow extends kotlinx.coroutines.flow.e_2 {
    kotlinx.coroutines.flow.e_2 fuse(q1.g context, int capacity, i2.e_2 onBufferOverflow);
    
    abstract class FusibleFlowDefaults {
        // Each set bit in mask replaces the matching argument with its default.
        public static kotlinx.coroutines.flow.e_2 fuse(
                FusibleFlow flow,
                q1.g context,
                int capacity,
                i2.e_2 onBufferOverflow,
                int mask,
                Object defaults) {
            if (defaults != null) {
                throw new UnsupportedOperationException(
                        "Super calls with default arguments not supported in this target, function: fuse");
            }
            return flow.fuse(
                    ((mask & 1) != 0) ? q1.h_2.a : context,
                    ((mask & 2) != 0) ? -3 : capacity,
                    ((mask & 4) != 0) ? i2.e_2.SUSPEND : onBufferOverflow);
        }
    }
}
