/*
 * Static integer resource IDs for four fade animations, held in non-final static fields.
 */
package resources.ids;

public abstract class AnimationIds {
    public static int fade_in = 0x7f01001d;
    public static int fade_in_back = 0x7f01001e;
    public static int fade_out = 0x7f01001f;
    public static int fade_out_back = 0x7f010020;
}
