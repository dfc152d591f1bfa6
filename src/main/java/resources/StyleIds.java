/*
 * Style and theme resource ids as public static ints in ascending order. They are not final, so
 * they can be reassigned at runtime, and each must equal the id of the packaged style.
 */
package resources;

public abstract class StyleIds {
    public static int AppBaseTheme = 0x7f13000b;
    public static int AppTheme = 0x7f13000c;
    public static int CustomInputAnimation = 0x7f130125;
    public static int ExitDialog = 0x7f130126;
    public static int FullScreenDialogStyle = 0x7f130128;
    public static int InputPopupAnimation = 0x7f130129;
    public static int TextActionPopupAnim = 0x7f13019d;
    public static int Theme_Dialog2 = 0x7f130232;
    public static int common_divide = 0x7f13046f;
    public static int common_title = 0x7f130470;
    public static int panda0_web_dialog = 0x7f130471;
    public static int permission_dialog = 0x7f130472;
}
