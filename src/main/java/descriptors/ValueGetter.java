/*
 * Variable descriptor that reads its value with no receiver, as a zero-argument function.
 */
package descriptors;

import kotlin.jvm.functions.Function0;

public interface ValueGetter extends VariableDescriptor, Function0 {
   Object get();
}
