package app.track;

import android.app.Activity;

/**
 * Stand-in for the start call of an outside analytics SDK that SdkBridge makes; that SDK is not available here,
 * so starting it does nothing.
 */
public abstract class SdkStarter {
    public static void start(Activity activity) {
    }
}
