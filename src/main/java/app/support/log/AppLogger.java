/*
 * Forwards messages to Android Log only when the shared level allows it: errors pass at level 5 or
 * below, warnings at 4 or below, and info at 3 or below.
 */
package app.support.log;

import android.util.Log;

public abstract class AppLogger {
    /**
     * Lower values let more through, and the default of 1 passes all three severities.
     */
    public static int level = 1;

    public static void logError(String msg) {
        if (level <= 5) {
            Log.e("Storefront", msg);
        }
    }
    public static void logInfo(String msg) {
        if (level <= 3) {
            Log.i("Storefront", msg);
        }
    }

    public static void logWarn(String tag, String msg) {
        if (level <= 4) {
            Log.w("Storefront", msg);
        }
    }

    public static void logErrorWithTag(String tag, String msg) {
        if (level <= 5) {
            Log.e(tag, msg);
        }
    }

    public static void logInfoWithTag(String tag, String msg) {
        if (level <= 3) {
            Log.i("Storefront", msg);
        }
    }
}
