/*
 * Static helpers that read facts about the running app from Android system services: the current
 * process name, whether another package was used most recently, and the installing package. One
 * more method logs the class names on the current call stack. The methods share no state, and most
 * failures are caught and returned as null or false.
 */
package app.http;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import app.game.DebugLog;

import java.util.List;

public abstract class AppInfoUtil {
    /**
     * Finds the current process by matching Process.myPid() against the running-process list.
     * Returns null when the activity service is unavailable, when no entry matches, or when any
     * exception is thrown.
     */
    public static String getProcessName(Context context) {
        // 获取当前进程ID
        try {
            int xx = android.os.Process.myPid();
            // 获取进程管理器
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return null;
            }
            // 获取系统中运行的所有进程信息
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            for (int i = 0; i < processes.size(); i++) {
                ActivityManager.RunningAppProcessInfo pp = processes.get(i);
                // 遍历找到当前进程信息
                if (pp.pid == xx) {
                    DebugLog.debug("main app name:" + pp.processName);
                    return pp.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Logs the class name of every frame on the current thread's stack, including the frames of
     * getStackTrace and of this method itself.
     */
    public static void logStackTrace(String tag) {
        StackTraceElement[] appStack = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : appStack) {
            String packageName = stackTraceElement.getClassName();
            DebugLog.debug("packageName:" + packageName);
        }
    }

    /**
     * Reads usage stats for the last 1000 ms and keeps the entry with the greatest last-used time.
     * Because the comparison is strict, the first of several tied entries wins. Returns true only
     * when that entry's package differs from this app's package.
     */
    public static boolean isOtherAppUsed(Context context) {
        DebugLog.debug("-0-------" + context.getPackageName());

        // 获取当前应用的包名
        String currentAppPackageName = context.getPackageName();

        // 获取用于统计应用使用信息的类
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long currentTime = System.currentTimeMillis();

        // 查询最近1秒内的应用使用信息
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, currentTime - 1000, currentTime);
        if (stats != null && !stats.isEmpty()) {
            UsageStats usedStats = stats.get(0);
            for (UsageStats usageStats : stats) {
                if (usageStats.getLastTimeUsed() > usedStats.getLastTimeUsed()) {
                    usedStats = usageStats;
                }
            }

            // 检查最近使用的应用是否为当前应用的包名
            if (!usedStats.getPackageName().equals(currentAppPackageName)) {
                return true; // 最近使用的是其他应用
            }
        }

        return false; // 无使用记录，或最近使用的是当前应用
    }

    /**
     * On API 30 and above the installer comes from InstallSourceInfo, and any exception there
     * gives null. Below API 30 the older getInstallerPackageName call is used, outside any catch.
     */
    public static String getInstallerPackage(Context context){
        if(Build.VERSION.SDK_INT>=30){
            try {

                DebugLog.debug("getInstallerPackageName:" + context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName());
                return context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }else{
            return  context.getPackageManager().getInstallerPackageName(context.getPackageName());
        }
    }

}
