package util.iter;

import app.core.r_2;
import coroutines.d;
import coroutine.c_2;

import java.util.Iterator;

public abstract class Collector {

  /**
   * Returns the suspension marker if collection suspends, otherwise always the fixed value r_2.a.
   */
  public final Object collect(Sequence sequence, d continuation) {
    Object o;

    // A suspension marker is passed through unchanged
    if ((o = collectIterator(sequence.iterator(), continuation)) == c_2.c()) return o;
    return r_2.a;
  }

  public abstract Object accumulate(Object accumulator, d continuation);

  public abstract Object collectIterator(Iterator iterator, d continuation);
}
