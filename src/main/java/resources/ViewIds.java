/*
 * View ids as public static ints sorted by ascending value, used to find views inside inflated
 * layouts. The fields are not final, so any code can reassign them at runtime, and later lookups
 * would then use the new value. A value that does not equal the id of a view in the current layout
 * makes findViewById return null.
 */
package resources;

public abstract class ViewIds {
    public static int VideoView_advView = 0x7f09000e;
    /**
     * LayoutIds has a field with the same name but a different value; one identifies a view and
     * the other a layout, and they are not interchangeable.
     */
    public static int activity_second = 0x7f090048;
    public static int btn_cancel = 0x7f090079;
    public static int btn_confirm = 0x7f09007a;
    public static int btn_copy = 0x7f09007b;
    public static int btn_cut = 0x7f09007c;
    public static int btn_paste = 0x7f09007d;
    public static int button1_content = 0x7f09007f;
    public static int button_content = 0x7f090082;
    public static int cancelButton = 0x7f090085;
    public static int confirmButton = 0x7f09009b;
    public static int content = 0x7f09009f;
    public static int dialog_cancel = 0x7f0900b8;
    public static int dialog_confirm = 0x7f0900b9;
    public static int edit_content = 0x7f0900d2;
    public static int et_input = 0x7f0900da;
    public static int fl_my_container = 0x7f0900e9;
    public static int iamge_webdialog_exit = 0x7f0900ff;
    public static int image_QrCode = 0x7f090106;
    public static int image_content = 0x7f090107;
    public static int inputEditText = 0x7f09010f;
    public static int layout_test = 0x7f090119;
    public static int layout_webdialog_title = 0x7f09011a;
    public static int linear1 = 0x7f090121;
    /**
     * ly_agreement_and_title and ly_agreement_and_title2 hold distinct ids and refer to separate
     * views.
     */
    public static int ly_agreement_and_title = 0x7f090126;
    public static int ly_agreement_and_title2 = 0x7f090127;
    public static int ly_agreement_split_title = 0x7f090128;
    public static int ly_children_agreement_protocal = 0x7f090129;
    public static int ly_close = 0x7f09012a;
    public static int ly_p_back = 0x7f09012b;
    public static int ly_p_title = 0x7f09012c;
    public static int ly_p_titlebar = 0x7f09012d;
    public static int ly_p_webprotocol = 0x7f09012e;
    public static int ly_private_agreement_protocal = 0x7f09012f;
    public static int ly_protocol_cancel = 0x7f090130;
    public static int ly_protocol_ok = 0x7f090131;
    public static int ly_reg_txt = 0x7f090132;
    public static int ly_third_url = 0x7f090133;
    public static int ly_tip = 0x7f090134;
    /**
     * menu_copy and menu_paste are separate from btn_copy and btn_paste above, with their own
     * values.
     */
    public static int menu_copy = 0x7f090153;
    public static int menu_paste = 0x7f090154;
    public static int popupContainer = 0x7f0901b7;
    public static int u8_protocol_webview = 0x7f09023e;
}
