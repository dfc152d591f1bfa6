/*
 * Thin wrappers over android.util.Log under one tag; log and info both write at info level, and
 * print goes to standard output instead.
 */
package app.game;

import android.util.Log;

/**
 * Log lines of the SDK side, under one tag.
 */
public abstract class DebugLog {
    public static final String TAG = "sdkinvoker";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void print(String msg) {
        System.out.println(msg);
    }
}
