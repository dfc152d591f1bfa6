package layout2;

/**
 * Two fit modes; all() returns them as a new array.
 */
public enum Fit {
    NONE, Contain;

    public static Fit[] all() {
        return new Fit[]{NONE, Contain};
    }
}
