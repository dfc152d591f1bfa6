/*
 * Reports whether the current resource configuration is landscape; a null context counts as not
 * landscape.
 */
package app.support.log;

import android.content.Context;
import android.content.res.Configuration;

public abstract class OrientationUtil2 {

    public static boolean isLandscape(Context context) {
        if (context == null) {
            return false;
        }
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
