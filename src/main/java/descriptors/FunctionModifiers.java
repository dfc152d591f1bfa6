package descriptors;

import markers.FunctionType;

public interface FunctionModifiers extends CallableDescriptor, FunctionType {
   boolean isExternal();

   boolean isInfix();

   boolean isInline();

   boolean isOperator();

   @Override
   boolean isSuspend();
}
