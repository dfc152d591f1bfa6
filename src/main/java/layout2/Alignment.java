package layout2;

/**
 * Four alignment values; all() returns them as a new array.
 */
public enum Alignment {
    left, center, right, both;

    public static Alignment[] all() {
        return new Alignment[]{left, center, right, both};
    }
}
