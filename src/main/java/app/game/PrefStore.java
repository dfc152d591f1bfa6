/*
 * Reads and writes single string values in named private SharedPreferences files.
 */
package app.game;

import android.content.Context;

/**
 * Strings kept in the app's private shared preferences, one preferences file per name.
 */
public abstract class PrefStore {

    /**
     * Null when the key was never stored.
     */
    public static String getString(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(Context context, String file, String key, String value) {
        // apply commits to memory at once and writes to disk in the background, so a getString
        // right afterwards already sees the value.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
