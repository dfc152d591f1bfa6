package y1;

import kotlin.Function;

/**
 * Adds one four-argument invoke, with untyped arguments and result, to Function.
 */
public interface r_2 extends Function {
    Object invoke(Object arg0, Object arg1, Object arg2, Object arg3);
}
