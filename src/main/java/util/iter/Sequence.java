/*
 * Anything that can supply an iterator over its elements, consumed by the collectors.
 */
package util.iter;

import java.util.Iterator;

public interface Sequence {

  Iterator iterator();
}
