/*
 * Window helpers: setFullscreen casts the context to Activity, so any other Context type throws
 * ClassCastException; setWindowSize does nothing.
 */
package app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;

public abstract class WindowUtils {
    public static void setFullscreen(Context context) {
        ((Activity) context).requestWindowFeature(1);
        ((Activity) context).getWindow().setFlags(1024, 1024);
    }

    public static void setWindowSize(Context context, Point point) {
    }
}
