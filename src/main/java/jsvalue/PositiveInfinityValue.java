/*
 * The single positive infinity value: it prints as "Infinity", reads as Double.POSITIVE_INFINITY
 * and answers isInfinite with true.
 */
package jsvalue;

public final class PositiveInfinityValue extends Special {
    public static final PositiveInfinityValue INSTANCE = new PositiveInfinityValue();

    private PositiveInfinityValue() {
        super("Infinity", Double.POSITIVE_INFINITY);
    }

    @Override
    public boolean isInfinite() {
        return true;
    }
}
