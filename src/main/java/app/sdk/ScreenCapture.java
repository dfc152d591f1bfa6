/*
 * Opens the system screen-capture permission prompt, keeping the manager and the callback tag in
 * static fields; the outcome comes back to the activity's onActivityResult with request code 22.
 */
package app.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

public abstract class ScreenCapture {
    public static MediaProjectionManager projectionManager;
    public static String requestTag;

    public static void requestScreenCapture(Activity activity, String callback) {
        requestTag = callback;
        projectionManager = (MediaProjectionManager) activity.getApplication()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = projectionManager.createScreenCaptureIntent();
        activity.startActivityForResult(intent, 22);
    }


}
