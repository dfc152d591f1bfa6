/*
 * Collects what a crash report says about the running session, fetching each piece fresh on every
 * call. The only state is sessionStart, set when the class loads and again by reset, and the
 * session age is measured from it. Memory and process data come from ActivityManager, log text
 * from running the configured shell command, and the network kind from ConnectivityManager.
 */
package app.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import crashreport.net.ConfigStore;

/**
 * The session a crash report describes: how long the app and the system have run, memory, running processes,
 * recent log lines and the network.
 */
public abstract class CrashSession {
    public static long sessionStart = System.currentTimeMillis();

    /**
     * Starts a new session, once a report has gone out.
     */
    public static void reset(Object unused) {
        sessionStart = System.currentTimeMillis();
    }

    /**
     * asd: ms since the session began, assd: when it began; tsd: ms since boot, tssd: when the system booted;
     * mem: memory the system has free, in bytes.
     */
    public static JSONObject getSessionInfo(Context context) throws JSONException {
        long now = System.currentTimeMillis(), up = SystemClock.elapsedRealtime();
        JSONObject info = new JSONObject();
        info.put("asd", now - sessionStart);
        info.put("assd", sessionStart);
        info.put("tsd", up);
        // Wall-clock time of boot, found as now less uptime: now 1,000,000 and uptime 400,000 give
        // 600,000.
        info.put("tssd", now - up);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);
        info.put("mem", mem.availMem);
        return info;
    }

    /**
     * The names of the app's running processes.
     */
    public static JSONArray getProcessList() {
        JSONArray list = new JSONArray();
        Context context = SdkState.getInstance().appContext;
        // Without an app context the list is empty.
        if (context == null) return list;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses may give null when nothing is listed; then the array stays empty.
        if (am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) list.put(p.processName);
        }
        return list;
    }

    /**
     * The output of the log command set in the crash settings (recent logcat lines), "" when it can't run.
     */
    public static String getSessionLog(Context context) {
        StringBuilder out = new StringBuilder();
        try {
            Process p = Runtime.getRuntime().exec(ConfigStore.getLogScript(context));
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                // Each line gets back the '\n' that readLine strips.
                for (String line; (line = in.readLine()) != null; ) out.append(line).append('\n');
            }
        } catch (Exception e) {
            // Any failure, including one partway through reading, drops whatever was read so far.
            return "";
        }
        return out.toString();
    }

    public static String getNetworkName(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return "none";
        // Any connected network that is not Wi-Fi, Ethernet included, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
}
