/*
 * Extends a delegated property with a setter, a two-argument Kotlin function also typed as a
 * mutable property setter.
 */
package descriptors;

import kotlin.jvm.functions.Function2;
import kotlin.reflect.KMutableProperty;

public interface PropertyDescriptor extends DelegatedProperty, VariableDescriptor {
   PropertyDescriptor.PropertySetter getSetter();

   public interface PropertySetter extends KMutableProperty.Setter, Function2 {
   }
}
