package descriptors;

import functions.TwoArgFunction;

public interface PropertyDescriptor extends DelegatedProperty, VariableDescriptor {
   PropertyDescriptor.PropertySetter getSetter();

   public interface PropertySetter extends Parameters, TwoArgFunction {
   }
}
