package layout2;

/**
 * Two orientations; all() returns them as a new array.
 */
public enum Orientation {
    Horizontal, Vertical;

    public static Orientation[] all() {
        return new Orientation[]{Horizontal, Vertical};
    }
}
