/*
 * Base of the fixed value singletons: each keeps a display text and a number, returned unchanged
 * by toString and asDouble.
 */
package jsvalue;

/**
 * The value singletons: undefined, null, NaN, Infinity and -Infinity.
 */
abstract class Special extends MessageSink {
    final String text;
    final double number;

    Special(String text, double number) {
        this.text = text;
        this.number = number;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public double asDouble() {
        return number;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * The hash follows the text, not the number, so undefined and NaN, which share NaN as their
     * number, still hash by their own texts.
     */
    @Override
    public int hashCode() {
        return text.hashCode();
    }
}
