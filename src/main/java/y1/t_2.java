package y1;

import kotlin.Function;

/**
 * Adds no members; everything it requires comes from Function.
 */
public interface t_2 extends Function {
}
