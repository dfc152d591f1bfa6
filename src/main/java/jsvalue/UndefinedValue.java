/*
 * The single undefined value: it prints as "undefined" and reads as NaN, the same number NaNValue
 * holds.
 */
package jsvalue;

public final class UndefinedValue extends Special {
    public static final UndefinedValue INSTANCE = new UndefinedValue();

    private UndefinedValue() {
        super("undefined", Double.NaN);
    }

    @Override
    public boolean isUndefined() {
        return true;
    }
}
