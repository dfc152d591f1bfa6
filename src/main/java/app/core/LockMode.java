/*
 * Three locking modes; allModes builds a fresh array on every call, in declaration order.
 */
package app.core;

public enum LockMode {
    SYNCHRONIZED,
    PUBLICATION,
    NONE;

    public static final LockMode[] allModes() {
        return new LockMode[]{SYNCHRONIZED, PUBLICATION, NONE};
    }
}
