package descriptors;

public interface VariableDescriptor extends CallableDescriptor {
   boolean isConst();

   boolean isLateinit();

   public interface AccessorFlags extends FunctionModifiers {
   }
}
