/*
 * Holds the Referer as one static string shared app-wide.
 */
package app.boot;

/**
 * Settings read at application start: the Referer the pay web pages are opened with (string URL_Pay_wxh5_Referer).
 */
public abstract class Config {
    public static String referer = "";
}
