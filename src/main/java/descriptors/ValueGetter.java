package descriptors;

import functions.NoArgFunction;

public interface ValueGetter extends VariableDescriptor, NoArgFunction {
   Object get();
}
