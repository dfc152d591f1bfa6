/*
 * Gathers device and app facts for crash reports, each returned as text so callers can put it
 * straight into a report. Disk sizes come from StatFs on the data and external storage roots, with
 * 0 when a path can't be read. CPU use is the only measure that keeps state: init stores a
 * starting pair of CPU and wall times, and each getCpuUsage call measures against that pair and
 * then replaces it.
 */
package app.crash;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import com.belvivo.kibistore.KibiApplication;

import java.io.File;

/**
 * The device and app facts of a crash report; sizes are byte counts and the CPU use a fraction, as text.
 */
public abstract class ByteUtil {
    /**
     * Process CPU ms and boot-relative wall ms at the last reading; without init both are 0, so
     * the first reading divides all CPU time so far by the time since boot.
     */
    public static long lastCpuTime;
    public static long lastWallTime;

    /**
     * Starts the CPU-use measure.
     */
    public static void init(Object unused) {
        lastCpuTime = android.os.Process.getElapsedCpuTime();
        lastWallTime = android.os.SystemClock.elapsedRealtime();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The long version code as decimal text, or "" when the package can't be found.
     */
    public static String getVersionCode(Context context) {
        try {
            return "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getCurrentActivity(Context context) {
        Activity top = KibiApplication.appState.getTopActivity();
        return top == null ? "" : top.getClass().getName();
    }

    public static String getTotalDiskSpace() {
        return "" + totalBytes(Environment.getDataDirectory());
    }

    public static String getFreeDiskSpace() {
        return "" + freeBytes(Environment.getDataDirectory());
    }

    public static String getTotalSdSpace() {
        return "" + totalBytes(Environment.getExternalStorageDirectory());
    }

    public static String getFreeSdSpace() {
        return "" + freeBytes(Environment.getExternalStorageDirectory());
    }

    /**
     * The share of one core this process used since init or the last call.
     */
    public static synchronized String getCpuUsage() {
        long cpu = android.os.Process.getElapsedCpuTime(), wall = android.os.SystemClock.elapsedRealtime();
        long dWall = wall - lastWallTime;
        // CPU ms over wall ms, capped at 1: 250 ms of CPU in 1000 ms of wall time gives "0.25"; a
        // zero or negative interval gives 0 rather than dividing by zero.
        float usage = dWall <= 0 ? 0 : Math.min(1f, (cpu - lastCpuTime) / (float) dWall);
        lastCpuTime = cpu;
        lastWallTime = wall;
        return "" + usage;
    }

    public static String getUsedMemory() {
        Runtime rt = Runtime.getRuntime();
        // Java heap in use: the bytes the runtime has claimed minus the free part of them.
        return "" + (rt.totalMemory() - rt.freeMemory());
    }

    static long totalBytes(File dir) {
        try {
            return new StatFs(dir.getPath()).getTotalBytes();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static long freeBytes(File dir) {
        try {
            return new StatFs(dir.getPath()).getAvailableBytes();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
