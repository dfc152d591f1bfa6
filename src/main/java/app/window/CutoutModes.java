/*
 * Holds the default cutout mode constant, which a static block sets to 0.
 */
package app.window;

public abstract class CutoutModes extends compat.CompatBase {
    public CutoutModes() {

    }

    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
    }
}
