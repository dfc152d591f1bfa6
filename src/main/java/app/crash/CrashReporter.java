/*
 * Sets up crash reporting for an Android app. start4 stores the context, then on a new thread
 * checks the INTERNET permission, installs CrashHandler as the default uncaught-exception handler,
 * fills SdkState with network and app descriptors, and asks Disposable to upload. The descriptors
 * are built once per SdkState, because initReporter only fills a slot that is still null.
 */
package app.crash;

import android.content.Context;
import android.os.Build;

import crashreport.net.NetworkUtils;
import report.DeviceInfo;
import report.NetworkInfo2;

public class CrashReporter {
	/**
	 * hasPermissions requires every entry in this array; an empty array would make the check pass.
	 */
	public static final String[] requiredPermissions =
		    {
		        "android.permission.INTERNET"
		    };
	
    public CrashReporter() {
    }

    /**
     * Calling this again keeps the objects already stored in SdkState rather than rebuilding them.
     */
    public static void initReporter(Context context) {
        ByteUtil.init(null);
        if (SdkState.getInstance().getReporter() == null) {
            setDeviceInfo(context);
        }
        if (SdkState.getInstance().getCollector() == null) {
            setAppInfo(context);
        }
    }
    
    public static void setDeviceInfo(Context context) {
        NetworkInfo2 reporter = new NetworkInfo2();
        reporter.setIsp(NetworkUtils.getNetworkOperator2(context));
        // The network type field holds the string form of isNetworkConnected's result, not the
        // name of a connection kind.
        reporter.setNetworkType("" + NetworkUtils.isNetworkConnected(context));
        SdkState.getInstance().setReporter(reporter);
    }

    public static void setAppInfo(Context context) {
        DeviceInfo collector = new DeviceInfo();
        collector.setUid("");
        collector.setAppVersion(ByteUtil.getVersionName(context));
        collector.setVersionCode(ByteUtil.getVersionCode(context));
        collector.setOsName("1");
        collector.setPackageName(context.getPackageName());
        collector.setOsVersion(Build.VERSION.RELEASE);
        collector.setModel(Build.BRAND + "/" + Build.MODEL);
        collector.setProduct("5.1");
        collector.setSdkVersion("1.7.4");
        // channel and blockedPackages are read at call time, so they must be set on SdkState
        // before initReporter runs or they are left out.
        collector.setChannelId(SdkState.getInstance().channel);
        collector.setAppArgs(SdkState.getInstance().blockedPackages);
        SdkState.getInstance().setCollector(collector);
    }
    
	public boolean hasPermissions(){
        for (String permission : requiredPermissions) {
            // Uses the instance field context, which start4 assigns before the thread calls this
            // method.
            if (!ByteUtil.hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Installs the crash handler and initializes reporting on a background thread.
     *
     * @param context
     */
    public void start4(final Context context) {
        // Must be assigned before the thread starts, because run reads it through getContext and
        // hasPermissions uses it.
        this.context = context;
        Thread thread = new Thread(){
            @Override
            public void run() {
                SdkState.getInstance().appContext = getContext(CrashReporter.this);
                if (!hasPermissions()) {
                    SdkLog.logMessage("CrashReporter init failed!");
                    return;
                }

                // Reached only after the permission check passes; on failure run returns with no
                // handler installed and no upload.
                Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(getContext(CrashReporter.this)));
                initReporter(getContext(CrashReporter.this));
                upload(getContext(CrashReporter.this));
                SdkLog.logMessage("CrashReporter init Succeed!");
                super.run();
            }
        };
        thread.start();
    }
    
	public void upload(Context context){
        Disposable mDisposable = Disposable.getInstance(context);
        mDisposable.upload();
    }

    public static Context getContext(CrashReporter reporter) {
        return reporter.context;
    }

    public Context context = null;
    
}
