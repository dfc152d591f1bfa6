/*
 * Collects integer view identifiers as public static fields that other code reads by name. The
 * fields are not final, so a reassignment at run time changes the value seen by every later
 * reader.
 */
package app.resource;

/**
 * Abstract only blocks direct instantiation; with no instance members, everything is reached
 * through the static fields.
 */
public abstract class ViewIds {
    public static int act_webview = 2131296305;
    public static int btn_back = 2131296376;
    public static int container = 2131296414;
    public static int dialog_message = 2131296442;
    public static int dialog_positive_btn = 2131296443;
    public static int dialog_title = 2131296444;
    public static int m_layout_vaplayer = 2131296566;
    public static int m_rootView = 2131296567;
    public static int m_view = 2131296568;
    public static int main = 2131296569;
    public static int mobile_navigation = 2131296600;
    public static int nav_host_fragment_activity_main = 2131296633;
    public static int nav_view = 2131296635;
    public static int navigation_dashboard = 2131296642;
    public static int navigation_home = 2131296644;
    public static int navigation_notifications = 2131296645;
    public static int rl_parent = 2131296710;
    public static int scrollBanner_list = 2131296720;
    public static int scrollbanner_indicator = 2131296725;
    public static int swipeRefreshLayout = 2131296779;
    public static int text_dashboard = 2131296801;
    public static int text_home = 2131296802;
    public static int top_rl = 2131296819;
    public static int webview_main = 2131296845;
}
