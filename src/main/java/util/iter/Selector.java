/*
 * A sequence that can also give a sub-sequence for an integer index.
 */
package util.iter;

public interface Selector extends Sequence {

   Sequence select(int index);
}
