package y1;

import kotlin.Function;

/**
 * Adds no members; everything it requires comes from Function.
 */
public interface j_2 extends Function {
}
