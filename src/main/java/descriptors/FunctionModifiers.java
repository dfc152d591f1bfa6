/*
 * Adds external, infix, inline, operator and suspend flag queries to a Kotlin callable function.
 */
package descriptors;

import kotlin.Function;
import kotlin.reflect.KCallable;

public interface FunctionModifiers extends KCallable, Function {
   boolean isExternal();

   boolean isInfix();

   boolean isInline();

   boolean isOperator();

   @Override
   boolean isSuspend();
}
