package util.iter;

import app.core.UnitValue;
import coroutines.Continuation;
import coroutine.SuspendState;

import java.util.Iterator;

public abstract class Collector {

  /**
   * Returns the suspension marker if collection suspends, otherwise always the fixed value UnitValue.INSTANCE.
   */
  public final Object collect(Sequence sequence, Continuation continuation) {
    Object o;

    // A suspension marker is passed through unchanged
    if ((o = collectIterator(sequence.iterator(), continuation)) == SuspendState.COROUTINE_SUSPENDED) return o;
    return UnitValue.INSTANCE;
  }

  public abstract Object accumulate(Object accumulator, Continuation continuation);

  public abstract Object collectIterator(Iterator iterator, Continuation continuation);
}
