/*
 * Static helpers over OrientationUtil2 and DeviceInfo for the hub's logging. The orientation
 * strings are fixed, lowercase words.
 */
package app.support.log;

import android.content.Context;

import com.belvivo.kibistore.KibiApplication;

import app.device.DeviceInfo;

/**
 * The screen orientation as the hub names it, and the install id.
 */
public abstract class OrientationUtil {

    public static boolean isPortrait(Context context) {
        // Anything not landscape counts as portrait.
        return !OrientationUtil2.isLandscape(context);
    }

    public static String getOrientation(Context context) {
        return OrientationUtil2.isLandscape(context) ? "landscape" : "portrait";
    }

    public static String getInstallId() {
        // Reads the id through whichever activity the app state reports as topmost.
        return DeviceInfo.getInstallId(KibiApplication.appState.getTopActivity());
    }
}
