/*
 * Assigns a display-cutout layout mode to window layout params through a static setter.
 */
package app.window;

import android.view.WindowManager;

public abstract class CutoutHelper {
    public CutoutHelper() {

    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
