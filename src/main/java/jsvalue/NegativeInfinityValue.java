/*
 * The single negative infinity value: it prints as "-Infinity", reads as Double.NEGATIVE_INFINITY
 * and answers isInfinite with true.
 */
package jsvalue;

public final class NegativeInfinityValue extends Special {
    public static final NegativeInfinityValue INSTANCE = new NegativeInfinityValue();

    private NegativeInfinityValue() {
        super("-Infinity", Double.NEGATIVE_INFINITY);
    }

    @Override
    public boolean isInfinite() {
        return true;
    }
}
