/*
 * Static networking helpers whose shown bodies do nothing: buildAddress always returns null and
 * onEvent ignores every argument.
 */
package app;

public abstract class NetworkUtils {
    public static boolean connected;

    public static String buildAddress(String protocol, String domain, int port) {
        return null;
    }

    public interface Callback2 {
    }

    public static void onEvent(Callback2 callback2, String event, String value, int level, int resultData) {
    }

}
