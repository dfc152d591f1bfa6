/*
 * Collects integer layout identifiers as public static fields read by name elsewhere. Being
 * non-final, each can be reassigned at run time, and every later reader then sees the new value.
 */
package app.resource;

public abstract class LayoutIds {
    public static int activity_game_pop = 2131492892;
    public static int activity_main = 2131492893;
    public static int activity_sencond_ui = 2131492895;
    public static int activity_splash = 2131492896;
    public static int activity_web_view = 2131492900;
    public static int fragment_dashboard = 2131492923;
    public static int fragment_home = 2131492924;
    public static int fragment_notifications = 2131492925;
    public static int fragment_pop_ui = 2131492926;
    public static int framelayout_video_detail = 2131492927;
    public static int item_information = 2131492930;
    public static int kb_dialog = 2131492931;
    public static int view_paint = 2131493002;
    public static int widget_scrollbanner = 2131493006;
}
