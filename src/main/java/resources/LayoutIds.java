/*
 * Layout resource ids kept as public static ints and sorted by ascending value. They are not
 * final, so any code can reassign them at runtime and later readers would see the new value.
 * Lookups use the int as given, so each value has to equal the id of the packaged layout.
 */
package resources;

public abstract class LayoutIds {
    public static int activity_second = 0x7f0c001e;
    public static int activity_three = 0x7f0c0022;
    public static int activity_video = 0x7f0c0023;
    public static int close_video_dialog = 0x7f0c0027;
    public static int crash_dialog = 0x7f0c0028;
    public static int dialog_qrcode_view = 0x7f0c0039;
    public static int exit_dialog = 0x7f0c003a;
    public static int input_method_popup = 0x7f0c0041;
    public static int kb_layout_custom_input = 0x7f0c0044;
    public static int kb_layout_text_action_menu = 0x7f0c0045;
    public static int menu_copy_paste_custom = 0x7f0c0059;
    public static int npc_sdk_webdialog_title = 0x7f0c0080;
    public static int protocol_confirm_layout = 0x7f0c0081;
    public static int protocol_webview = 0x7f0c0082;
    public static int protocol_webview_content = 0x7f0c0083;
}
