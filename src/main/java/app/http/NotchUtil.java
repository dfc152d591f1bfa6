/*
 * Estimates the height in pixels of the top display cutout. On API 28 and above it reads the
 * platform DisplayCutout. Below that it chooses a probe by substring match on the lowercased
 * Build.MANUFACTURER. Most branches first ask a hidden system property or feature class whether a
 * notch exists, then read a size from a vendor class, a framework dimension resource, or a fixed
 * value. The reflective probes catch their own exceptions and fall back to 0 or false.
 */
package app.http;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.lang.reflect.Method;

public abstract class NotchUtil {
    /**
     * A null context gives 0, and so does an unrecognised manufacturer below API 28.
     */
    public static int getNotchHeight(Context context) {
        if (context == null) return 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return getAndroidPNotchHeight(context);
        } else {
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            if (manufacturer.contains("huawei")) {
                return getHuaweiNotchHeight();
            } else if (manufacturer.contains("xiaomi")) {
                return isXiaomiNotch() ? getXiaomiNotchHeight(context) : 0;
            } else if (manufacturer.contains("oppo")) {
                return isOppoNotch() ? getOppoNotchHeight() : 0;
            } else if (manufacturer.contains("vivo")) {
                return isVivoNotch() ? getVivoNotchHeight(context) : 0;
            } else {
                return 0;
            }
        }
    }

    /**
     * On API 30 and above the inset comes from the current window metrics. Below that the method
     * needs an Activity's decor view. Any other context gets a new detached View, whose root
     * insets are null, so the result is 0. The value returned is the cutout's safe inset from the
     * top edge, in pixels.
     */
    public static int getAndroidPNotchHeight(Context context) {
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) return 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
                windowMetrics.getWindowInsets().getDisplayCutout();
                android.view.DisplayCutout cutout = windowManager.getCurrentWindowMetrics().getWindowInsets().getDisplayCutout();
                return cutout != null ? cutout.getSafeInsetTop() : 0;
            } else {
                View decorView = context instanceof Activity
                        ? ((Activity) context).getWindow().getDecorView() : new View(context);
                WindowInsets windowInsets = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    windowInsets = decorView.getRootWindowInsets();
                }
                // The method is public, so this P check covers callers that reach it below API 28.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && windowInsets != null) {
                    DisplayCutout cutout = windowInsets.getDisplayCutout();
                    if (cutout != null) {
                        return cutout.getSafeInsetTop();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Calls the static getNotchSize through reflection, where the receiver argument is ignored,
     * and uses element 1 of the returned array. A missing class, a failed call or a short array
     * leaves the result at 0.
     */
    public static int getHuaweiNotchHeight() {
        int result = 0;
        try {
            Class<?> cl = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            Method get = cl.getMethod("getNotchSize");
            int[] ret = (int[]) get.invoke(cl);
            result = ret[1];
        } catch (Exception ignored) {
        }
        return result;
    }

    public static int getOppoNotchHeight() {
        return 80;
    }

    /**
     * Looks up the framework dimension notch_height by name. getIdentifier returns 0 when the
     * resource does not exist, which gives 0 here.
     */
    public static int getVivoNotchHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");

        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * The same framework notch_height lookup as the previous method. It is reached only after the
     * property check in getNotchHeight returns true.
     */
    public static int getXiaomiNotchHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Reads an integer system property through the hidden SystemProperties class, with 0 as the
     * default when it is unset. Returns true only when the value equals 1.
     */
    public static boolean isXiaomiNotch() {
        boolean ret = false;
        try {
            Class<?> cl = Class.forName("android.os.SystemProperties");
            Method get = cl.getMethod("getInt", String.class, int.class);
            ret = (int) get.invoke(cl, "ro.miui.notch", 0) == 1;
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * Reads a string system property reflectively and returns true only for exactly "1". A missing
     * property or a reflection failure gives false.
     */
    public static boolean isOppoNotch() {
        boolean ret = false;
        try {
            Class<?> cl = Class.forName("android.os.SystemProperties");
            Method get = cl.getMethod("get", String.class);
            ret = "1".equals(get.invoke(cl, "ro.oppo.screen.heteromorphism"));
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * Queries a vendor feature class through reflection. If the class is absent, the exception is
     * swallowed and false is returned.
     */
    public static boolean isVivoNotch() {
        boolean ret = false;
        try {
            Class<?> cl = Class.forName("android.util.FtFeature");
            Method get = cl.getMethod("isFeatureSupport", int.class);
            ret = (Boolean) get.invoke(cl, 0x20);
        } catch (Exception ignored) {
        }
        return ret;
    }
}
