/*
 * Kotlin callable reporting const and lateinit flags; AccessorFlags reuses function modifiers for
 * accessors.
 */
package descriptors;

import kotlin.reflect.KCallable;

public interface VariableDescriptor extends KCallable {
   boolean isConst();

   boolean isLateinit();

   public interface AccessorFlags extends FunctionModifiers {
   }
}
