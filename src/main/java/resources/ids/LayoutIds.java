/*
 * Static integer resource IDs for four layouts, held in non-final static fields.
 */
package resources.ids;

public abstract class LayoutIds {
    public static int activity_main = 0x7f0c001d;
    public static int fusion_action = 0x7f0c0040;
    public static int sms_title_content = 0x7f0c0087;
    public static int up_title_content = 0x7f0c0089;
}
