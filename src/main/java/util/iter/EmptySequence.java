/*
 * Shared singleton sequence with no elements. Selecting any index returns the same instance, and
 * iteration yields an empty iterator.
 */
package util.iter;

import kotlin.collections.EmptyIterator;

import java.util.Iterator;

public final class EmptySequence implements Sequence, Selector {

  public static final EmptySequence INSTANCE = new EmptySequence();

  @Override
  public EmptySequence select(int index) {
    return INSTANCE;
  }

  @Override
  public Iterator iterator() {
    return EmptyIterator.INSTANCE;
  }
}
