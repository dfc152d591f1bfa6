package descriptors;

import functions.OneArgFunction;

public interface DelegatedProperty extends VariableDescriptor, OneArgFunction {
   Object get(Object receiver);

   Object getDelegate(Object receiver);

   DelegatedProperty.DelegateGetter getGetter();

   public interface DelegateGetter extends VariableDescriptor.AccessorFlags, OneArgFunction {
   }
}
