/*
 * String resource ids as public static ints, sorted by ascending value. They are not final and can
 * be reassigned at runtime. Each value has to equal the id of the packaged string, since lookups
 * take the int as given.
 */
package resources;

public abstract class StringIds {
    public static int Cancel = 0x7f120000;
    public static int DIR_data = 0x7f120001;
    public static int Ensure = 0x7f120002;
    public static int FILE_data_acc = 0x7f120003;
    public static int URL_Pay_wxh5_Referer = 0x7f120004;
    public static int URL_Realname_gameId = 0x7f120005;
    public static int URL_listenCrash = 0x7f120006;
    public static int URL_log_active = 0x7f120007;
    public static int URL_log_common = 0x7f120008;
    /**
     * This agent field is a resource id and is separate from the agent values read from
     * agent.json, the attributes and the script globals.
     */
    public static int agent = 0x7f120024;
    public static int app_info_card = 0x7f120026;
    public static int app_info_e = 0x7f120027;
    public static int app_info_exit = 0x7f120028;
    public static int app_info_exit_y = 0x7f120029;
    public static int app_info_n = 0x7f12002a;
    public static int app_info_y = 0x7f12002b;
    public static int app_name_cn_n = 0x7f12002d;
    /**
     * SplashActivity2 looks this string up by name through getIdentifier rather than through this
     * field.
     */
    public static int app_name_en = 0x7f12002e;
    public static int autologin_loading = 0x7f120031;
    public static int bottom_hint = 0x7f120032;
    public static int button_ok = 0x7f120039;
    /**
     * Field names are case sensitive, so Cancel and cancel are two different ids.
     */
    public static int cancel = 0x7f12003a;
    /**
     * Like agent above, this is a resource id, not the channel number read from the attributes.
     */
    public static int channel = 0x7f12003b;
    public static int confirm_install = 0x7f120040;
    public static int confirm_install_hint = 0x7f120041;
    public static int create = 0x7f120042;
    public static int enable_data_tracking = 0x7f120043;
    public static int globalvar = 0x7f120049;
    public static int is_play_cg = 0x7f12004e;
    public static int msg_camera_framework_bug = 0x7f120076;
    public static int package_app = 0x7f1200b5;
    public static int package_name = 0x7f1200b6;
    public static int panda0_net_errorX = 0x7f1200b7;
    public static int panda0_web_loading = 0x7f1200b8;
    public static int pay_bg_alpha = 0x7f1200be;
    public static int placeHolder = 0x7f1200bf;
    public static int play_cg = 0x7f1200c0;
    public static int resume_play_cg = 0x7f1200c1;
    public static int scan_failed = 0x7f1200c2;
    public static int sdk_name = 0x7f1200c3;
    public static int seekbar_add = 0x7f1200c8;
    public static int seekbar_minus = 0x7f1200c9;
    public static int top_hint = 0x7f1200d0;
}
