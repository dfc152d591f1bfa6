/*
 * The single NaN value, whose number is Double.NaN and which answers isNaN with true.
 */
package jsvalue;

public final class NaNValue extends Special {
    public static final NaNValue INSTANCE = new NaNValue();

    private NaNValue() {
        super("NaN", Double.NaN);
    }

    @Override
    public boolean isNaN() {
        return true;
    }
}
