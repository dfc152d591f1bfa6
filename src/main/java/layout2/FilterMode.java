package layout2;

/**
 * Two filter modes; all() returns them as a new array.
 */
public enum FilterMode {
    Exclude, Include;

    public static FilterMode[] all() {
        return new FilterMode[]{Exclude, Include};
    }
}
