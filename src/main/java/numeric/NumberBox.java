/*
 * Keeps a JSON number as its source text and converts it again on every read. Integral text goes
 * through BigInteger, while text with a dot or an exponent goes through double parsing. Equality
 * compares the two texts as BigDecimal values, so "3.0" equals "3", and the hash comes from the
 * double so that such equal values hash alike.
 */
package numeric;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A number as the JSON text wrote it: integral or decimal, of any size, converted only when read.
 */
public final class NumberBox extends Number {
    public final String text;

    public NumberBox(String text) {
        this.text = text;
    }

    /**
     * True for a number written with a fraction or an exponent.
     */
    public boolean isFloat() {
        return text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0;
    }

    public BigInteger bigIntegerValue() {
        // BigDecimal truncates toward zero for fractional text: "3e10" gives 30000000000 and "2.5"
        // gives 2.
        return isFloat() ? new BigDecimal(text).toBigInteger() : new BigInteger(text);
    }

    @Override
    public int intValue() {
        // Integral text keeps only the low 32 bits of its BigInteger, so it wraps; fractional text
        // casts the double, which clamps to the int range.
        return isFloat() ? (int) doubleValue() : bigIntegerValue().intValue();
    }

    @Override
    public long longValue() {
        return isFloat() ? (long) doubleValue() : bigIntegerValue().longValue();
    }

    @Override
    public float floatValue() {
        return Float.parseFloat(text);
    }

    @Override
    public double doubleValue() {
        return Double.parseDouble(text);
    }

    @Override
    public boolean equals(Object o) {
        // BigDecimal.compareTo ignores scale, so "2.50" and "2.5" compare as 0 and are equal here.
        return o instanceof NumberBox && new BigDecimal(text).compareTo(new BigDecimal(((NumberBox) o).text)) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(doubleValue());
    }

    @Override
    public String toString() {
        return text;
    }
}
