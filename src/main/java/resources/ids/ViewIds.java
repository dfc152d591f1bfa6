/*
 * Static integer resource IDs for three views, held in non-final static fields.
 */
package resources.ids;

public abstract class ViewIds {
    public static int button1 = 0x7f09007e;
    public static int button3 = 0x7f090080;
    public static int tv_test = 0x7f09023d;
}
