package app.crash;

import android.content.Context;

import crashreport.net.NetworkUtils;

/**
 * Convenience class to initialize the catch-and-report functionality.
 */
public abstract class SdkInit
{
    /**
     * Convenience method to initialize the catch-and-report
     * functionality.
     */
    public static void init(Context context,
                            String appId,
                            String userId,
                            String url,
                            boolean logEnv,
                            String[] blockedPackages) {
        // A null url keeps whatever upload url is already set.
        if (url != null) {
            NetworkUtils.setUploadUrl(url);
        }
        SdkLog.setDebugEnabled(logEnv);
        // Only the application context is stored, never the caller's Activity.
        configure(context.getApplicationContext(),
                  appId, userId, blockedPackages);
    }


    /*
     * Sets all the input dependencies in the global state and starts
     * the crash reporter.
     */
    public static void configure(Context context, String appId, String userId, String[] blockedPackage) {
            SdkState.getInstance().appId = appId;
            SdkState.getInstance().userId = userId;
            SdkState.getInstance().appContext = context;
            SdkState.getInstance().setBlockedPackages(blockedPackage);

            // Each call starts a new CrashReporter, so calling init twice starts two.
            new CrashReporter().start4(context);
    }
}
