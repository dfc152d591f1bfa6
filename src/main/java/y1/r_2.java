package y1;

import app.core.b_2;

/**
 * Adds one four-argument invoke, with untyped arguments and result, to b_2.
 */
public interface r_2 extends b_2 {
    Object invoke(Object arg0, Object arg1, Object arg2, Object arg3);
}
