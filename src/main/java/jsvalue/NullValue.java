/*
 * The single null value, which prints as "null", reads as the number 0 and answers isNull with
 * true.
 */
package jsvalue;

public final class NullValue extends Special {
    public static final NullValue INSTANCE = new NullValue();

    private NullValue() {
        super("null", 0);
    }

    @Override
    public boolean isNull() {
        return true;
    }
}
