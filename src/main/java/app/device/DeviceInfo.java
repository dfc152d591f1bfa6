/*
 * Collects device, app, display, memory, storage and network facts from Android system services
 * and Build properties, and returns them as strings with fallback values when a lookup throws.
 * Static helpers answer one-off queries. init fills the instance fields and the shared static
 * fields, then copies them into SdkBridge.deviceInfo under fixed keys, and refresh simply runs
 * init on a new instance. buildInfoJson is a separate path that gathers a wider set into a
 * JSONObject. It depends on the context field, so getters such as getDeviceId and
 * getScreenResolution need init or buildInfoJson to run first.
 */
package app.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;

import app.game.PrefStore;
import app.game.SdkBridge;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.UUID;

import app.track.DataTracker;

import org.json.JSONObject;

public class DeviceInfo {
    /**
     * These three are static, so every init overwrites them for all instances, and toString on any
     * instance reports the latest values.
     */
    public static String macAddress;
    public static String deviceId;
    public static String uuid;
    public String model;
    public String sysVersion;
    public Context context;
    public Activity activity;
    public String resolution;
    public String baseband;
    public String imei;
    public String productionTime;
    public String installId;
    /**
     * Filled on the first getImei call and reused afterwards, so later calls on the same instance
     * skip the lookup even if the stored value changes.
     */
    public String imeiCache = null;

    /**
     * Reads the ro.build.date.utc system property by reflection on
     * android.os.SystemProperties.get(String); any failure, such as the class or method being
     * inaccessible, yields the string -1.
     */
    public static String getBuildDate() {
        String buildDate;
        try {
            String CLASS = "android.os.SystemProperties";
            Class<?> cl = Class.forName(CLASS);
            Method method = cl.getDeclaredMethod("get", String.class);
            buildDate = (String) method.invoke(null, "ro.build.date.utc");
        } catch (Exception ex) {
            buildDate = "-1";
        }
        return buildDate;
    }

    /**
     * Total RAM from ActivityManager, converted to whole megabytes by formatBytes; any exception
     * yields the string 0.
     */
    public static String getTotalMemory(Context context) {
        String totalMemory;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mem);
            totalMemory = formatBytes(mem.totalMem);
        } catch (Exception ex) {
            totalMemory = "0";
        }
        return totalMemory;
    }

    /**
     * Capacity of the external storage volume as block size times block count, in whole megabytes
     * via formatBytes; a failure prints the trace and yields 0.
     */
    public static String getExternalStorageSize(Context context) {
        String externalStorageSize;
        try {
            File cpath = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(cpath.getPath());
            long blockSize = stat.getBlockSize();
            long blockCount = stat.getBlockCount();
            externalStorageSize = formatBytes(blockSize * blockCount);
        } catch (Exception ex) {
            ex.printStackTrace();
            externalStorageSize = "0";
        }
        return externalStorageSize;
    }

    public static String getModel() {
        String model;
        try {
            model = Build.MODEL;
        } catch (Exception ex) {
            ex.printStackTrace();
            model = "";
        }
        return model;
    }

    public static String getOsVersion(Activity act) {
        String osVersion;
        try {
            osVersion = Build.VERSION.RELEASE;
        } catch (Exception ex) {
            osVersion = "";
        }
        return osVersion;
    }

    /**
     * Writes the flags only when the decor view's current visibility differs, so repeated calls on
     * an already immersive window change nothing.
     */
    public static void applyUiFlags(Activity activity) {
        int currentVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        int desiredVisibility = getUiFlags();
        if (currentVisibility != desiredVisibility) {
            activity.getWindow().getDecorView().setSystemUiVisibility(desiredVisibility);
        }
    }

    /**
     * Lays content out behind the status and navigation bars, hides both, and uses sticky
     * immersive mode so bars shown by a swipe hide again by themselves.
     */
    public static int getUiFlags() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

        flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;

        flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        return flags;
    }

    /**
     * Integer division by 1024*1024 gives whole mebibytes rounded down, e.g. 3,221,225,472 bytes
     * gives 3072 and anything under 1,048,576 gives 0; the ### pattern prints no grouping or
     * decimals.
     */
    public static String formatBytes(long bytes) {
        DecimalFormat df = new DecimalFormat("###");
        long result = bytes / (1024 * 1024);
        return df.format(result);
    }


    /**
     * Reads the stored value from PrefStore; if that throws, it falls back to getInstallId, which
     * generates and stores an ID when none exists.
     */
    public static String getOaid(Activity activity) {
        try {
            return PrefStore.getString(activity, "jlgameoaid", "oaid");
        } catch (Exception e) {
            return getInstallId(activity);
        }
    }

    /**
     * Creates one random UUID per class lifetime, with a double check around a lock on the
     * DataTracker class object so concurrent first calls create only one; later calls return the
     * same string.
     */
    public static String getUuid() {
        if (uuid == null) {
            synchronized (DataTracker.class) {
                if (uuid == null) {
                    uuid = UUID.randomUUID().toString();
                }
            }
        }
        return uuid;
    }

    /**
     * Calls getOaid and substitutes a fixed placeholder string if it throws; getSafeOaid below
     * behaves the same way.
     */
    public static String getOaidOrZero(Activity activity) {
        String imei = null;
        try {
            imei = getOaid(activity);
        } catch (Exception ex) {
            imei = "0000-0000-0000-000";
        }
        return imei;
    }

    public static String getSafeOaid(Activity act) {
        String oaid = null;
        try {
            oaid = getOaid(act);
        } catch (Exception ex) {
            oaid = "0000-0000-0000-000";
        }
        return oaid;
    }

    /**
     * Returns the stored install ID, or on first use generates a random UUID and stores it through
     * PrefStore so later reads find the same value.
     */
    public static String getInstallId(Activity act) {
        String str = PrefStore.getString(act, "InstallId2", "InstallId");
        if (str == null) {
            synchronized (DataTracker.class) {
                str = UUID.randomUUID().toString();
                PrefStore.putString(act, "InstallId2", "InstallId", str);
            }
        }
        return str;
    }

    public static String getMacAddress(Activity activity) {
        return "00:00:00:00:00:00";
    }

    /**
     * Reads the bluetooth_name secure setting; a null value, an empty value or a lookup exception
     * all give the same fallback label.
     */
    public static String getBluetoothName(Activity activity) {
        String bluetoothName = "未知";
        try {
            bluetoothName = Settings.Secure.getString(activity.getContentResolver(),
                    "bluetooth_name");
            if (bluetoothName == null || bluetoothName.equalsIgnoreCase("")) {
                bluetoothName = "未知";
            }
        } catch (Exception e) {
            bluetoothName = "未知";
        }
        return bluetoothName;
    }

    /**
     * Only NameNotFoundException is caught, giving an empty string; any other exception propagates
     * to the caller.
     */
    public static String getVersionName(Activity activity) {
        String name = "";
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    0);
            name = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Reads the int versionCode field and turns it into a string; any exception gives an empty
     * string.
     */
    public static String getVersionCode(Activity activity) {
        String versionCode = "";

        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(getPackageName(activity),
                    0);
            versionCode = pi.versionCode + "";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public static String getPackageName(Activity act) {
        String name = "";
        try {
            name = act.getPackageName();
        } catch (Exception e) {
            name = "";
        }

        return name;
    }

    /**
     * Uses the active NetworkInfo: with none the result is unknown, a type name equal to mobile
     * (ignoring case) gives the mobile label, and anything else gives wifi.
     */
    public static String getNetworkType(Activity act) {
        String strNetworkType = "unknown";
        ConnectivityManager manager = (ConnectivityManager) act.getSystemService("connectivity");
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            boolean isConnected = info.isAvailable();
            if ("mobile".equalsIgnoreCase(info.getTypeName())) {
                strNetworkType = "移动网络";
            } else {
                // Any non-mobile connection is reported as wifi
                strNetworkType = "wifi";
            }
        }
        return strNetworkType;
    }

    /**
     * Needs the activity field, which init sets; formats the default display's pixel size as
     * width*height, e.g. 1080*2340, and logs it.
     */
    public String getResolution() {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        String strResolution = (width + "*" + height);
        Log.i("SdkInvoker", "分辨率:" + strResolution);
        return strResolution;
    }

    public String getBaseband() {
        return "";
    }


    /**
     * Reads the device values again into SdkBridge.deviceInfo.
     */
    public static void refresh(Activity activity) {
        // A throwaway instance is enough because init writes into the static fields and the shared
        // SdkBridge map; the instance fields are discarded.
        new DeviceInfo().init(activity);
    }

    /**
     * Sets activity and context first because getResolution and the ID lookups read them; the
     * static deviceId and macAddress fields it assigns are seen by every other instance.
     */
    @SuppressWarnings("deprecation")
    public void init(Activity activity) {
        this.activity = activity;
        this.context = activity;
        model = getDeviceModel();
        sysVersion = "" + android.os.Build.VERSION.RELEASE;
        resolution = getResolution();
        baseband = getBaseband();

        deviceId = getSafeOaid(activity);
        macAddress = getMacAddress(activity);
        productionTime = getBuildDate();
        imei = getImei(activity);
        installId = getInstallId(activity);

        // Key mapping to note: imei receives deviceId from getSafeOaid, devid receives the imei
        // field from getOaidOrZero, and installId is stored under both InstallId and installid.
        SdkBridge.deviceInfo.put("model", model);
        SdkBridge.deviceInfo.put("sysversion", sysVersion);
        SdkBridge.deviceInfo.put("resolution", resolution);
        SdkBridge.deviceInfo.put("baseband", baseband);

        SdkBridge.deviceInfo.put("imei", deviceId);
        SdkBridge.deviceInfo.put("mac", macAddress);
        SdkBridge.deviceInfo.put("devid", imei);
        SdkBridge.deviceInfo.put("productionTime", productionTime);
        SdkBridge.deviceInfo.put("InstallId", installId);
        SdkBridge.deviceInfo.put("installid", installId);

        this.toString();
    }

    /**
     * The first call on an instance goes through getOaidOrZero; later calls return the cached
     * imeiCache value.
     */
    public String getImei(Activity activity) {
        if (imeiCache == null) {
            imeiCache = getOaidOrZero(activity);
        }
        return imeiCache;
    }

    /**
     * Joins Build.MODEL and the string SDK level with an underscore, e.g. Pixel 7_33, and logs the
     * result.
     */
    public String getDeviceModel() {
        String model = "" + android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK;
        Log.i("SdkInvoker", model);
        return model;
    }

    /**
     * The imei and mac entries show the static deviceId and macAddress, which may come from a
     * later init on a different instance.
     */
    @Override
    public String toString() {
        return "DeviceState [" +
                "model=" + this.model +
                ", sysversion=" + this.sysVersion +
                ", resolution=" + this.resolution +
                ", baseband=" + this.baseband +
                ", imei=" + this.deviceId +
                ", mac=" + this.macAddress +
                ", activity=" + this.activity +
                "]";
    }

    public int getCpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Keeps a context already set by init and adopts the argument only when none is set. All puts
     * share one try, so the first getter that throws stops the filling and the partly filled
     * object is returned.
     */
    public JSONObject buildInfoJson(Context context) {
        if (this.context == null) {
            this.context = context;
        }
        JSONObject json = new JSONObject();

        try {
            // Device Basic Info
            json.put("device_model", android.os.Build.MODEL);
            json.put("manufacturer", android.os.Build.MANUFACTURER);
            json.put("brand", android.os.Build.BRAND);
            json.put("product_name", android.os.Build.PRODUCT);
            json.put("device_name", android.os.Build.DEVICE);
            json.put("board", android.os.Build.BOARD);
            json.put("hardware", android.os.Build.HARDWARE);
            json.put("android_version", android.os.Build.VERSION.RELEASE);
            json.put("sdk_version", String.valueOf(android.os.Build.VERSION.SDK_INT));
            json.put("system_version", android.os.Build.DISPLAY);
            json.put("fingerprint", android.os.Build.FINGERPRINT);

            // Device Identifiers
            json.put("device_id", getDeviceId());
            json.put("app_version_name", getAppVersionName());
            json.put("app_version_code", String.valueOf(getAppVersionCode()));
            json.put("package_name", this.context.getPackageName());

            // Network Info
            json.put("ip_address", getIpAddress());

            // Display Info
            json.put("screen_resolution", getScreenResolution());

            // Memory and Storage Info
            json.put("total_memory", getTotalMemoryText());
            json.put("available_memory", getAvailableMemory());
            json.put("cpu_cores", getCpuCores());

            json.put("internal_storage_total", getInternalStorageTotal());
            json.put("internal_storage_available", getInternalStorageAvailable());
            json.put("external_storage_total", getExternalStorageTotal());
            json.put("external_storage_available", getExternalStorageAvailable());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Prefers ANDROID_ID. When it is null or empty, or the lookup throws, it derives a name-based
     * (MD5, version 3) UUID from brand, model, device and fingerprint, which is the same on every
     * call for the same build.
     */
    public final String getDeviceId() {
        try {
            // ANDROID_ID 是系统生成的标识
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );

            if (androidId != null && !androidId.isEmpty()) {
                return androidId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 备选方案：设备组合指纹
        String buildFingerPrint = android.os.Build.BRAND +
                android.os.Build.MODEL +
                android.os.Build.DEVICE +
                android.os.Build.FINGERPRINT;

        return java.util.UUID.nameUUIDFromBytes(buildFingerPrint.getBytes()).toString();
    }

    /**
     * On API 28 and later this returns the long version code, whose high 32 bits hold the major
     * part; earlier releases return the int versionCode. A missing package gives 0.
     */
    public final long getAppVersionCode() {
        try {
            android.content.pm.PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            } else {
                return packageInfo.versionCode;
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A missing package gives unknown; a package without a version name returns null.
     */
    public final String getAppVersionName() {
        try {
            android.content.pm.PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "unknown";
        }
    }

    /**
     * Available RAM formatted by Formatter.formatFileSize in locale-aware units such as 1.23 GB,
     * unlike the whole-megabyte formatBytes.
     */
    public final String getAvailableMemory() {
        android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return Formatter.formatFileSize(context, memInfo.availMem);
    }

    /**
     * Queries StatFs only when the external storage state is mounted and returns unavailable
     * otherwise; the long getters keep block size times count in long arithmetic.
     */
    public final String getExternalStorageAvailable() {
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            java.io.File path = android.os.Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return Formatter.formatFileSize(context, availableBlocks * blockSize);
        } else {
            return "unavailable";
        }
    }

    /**
     * Same mounted check as getExternalStorageAvailable, but multiplies the total block count
     * instead of the free block count.
     */
    public final String getExternalStorageTotal() {
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            java.io.File path = android.os.Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return Formatter.formatFileSize(context, totalBlocks * blockSize);
        } else {
            return "unavailable";
        }
    }

    /**
     * Walks every interface and address in enumeration order and returns the first that is neither
     * loopback nor link-local, which may be IPv6; gives unknown when none qualifies or enumeration
     * throws SocketException.
     */
    public final String getIpAddress() {
        try {
            java.util.Enumeration<java.net.NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                java.net.NetworkInterface networkInterface = interfaces.nextElement();
                java.util.Enumeration<java.net.InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    java.net.InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (java.net.SocketException e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    /**
     * Measures the data partition from Environment.getDataDirectory, counting only blocks
     * available to the app.
     */
    public final String getInternalStorageAvailable() {
        StatFs stat = new StatFs(android.os.Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return Formatter.formatFileSize(context, availableBlocks * blockSize);
    }

    public final String getInternalStorageTotal() {
        StatFs stat = new StatFs(android.os.Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return Formatter.formatFileSize(context, totalBlocks * blockSize);
    }

    /**
     * Gets the WindowManager from the context field rather than the activity, and separates with
     * x, e.g. 1080x2340, where getResolution uses an asterisk.
     */
    public final String getScreenResolution() {
        android.view.WindowManager wm = (android.view.WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * Same total RAM figure as getTotalMemory, but formatted by formatFileSize rather than as
     * whole megabytes.
     */
    public final String getTotalMemoryText() {
        android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return Formatter.formatFileSize(context, memInfo.totalMem);
    }
}
