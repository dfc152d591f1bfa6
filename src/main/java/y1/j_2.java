package y1;

import app.core.b_2;

/**
 * Adds no members; everything it requires comes from b_2.
 */
public interface j_2 extends b_2 {
}
