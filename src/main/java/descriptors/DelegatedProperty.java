/*
 * Describes a property read from a receiver, giving its value, its delegate and a getter with
 * accessor flags.
 */
package descriptors;

import kotlin.jvm.functions.Function1;

public interface DelegatedProperty extends VariableDescriptor, Function1 {
   Object get(Object receiver);

   Object getDelegate(Object receiver);

   DelegatedProperty.DelegateGetter getGetter();

   public interface DelegateGetter extends VariableDescriptor.AccessorFlags, Function1 {
   }
}
