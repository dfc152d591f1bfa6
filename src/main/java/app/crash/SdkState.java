/*
 * Holds the crash reporter's process-wide settings in one lazily created singleton whose getter is
 * synchronized. SdkInit.configure writes appId, userId, the application context and the blocked
 * package list into it before starting the reporter.
 */
package app.crash;

import android.app.Application;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import report.DeviceInfo;
import report.NetworkInfo2;

/**
 * Container for the global states used by the catch-and-report
 * functionality.
 */
public class SdkState extends Application
{
    public Context appContext = null;
    public String  appId   = "";
    public String  userId  = "";
    public String  channel = "";

    public NetworkInfo2     reporter  = null;
    public DeviceInfo collector = null;

    public Long    lastSentAt    = null;
    public Long    lastCheckedAt = null;

    public String             version = "";

    public boolean         sdkReady = false;
    public boolean        crashCapture = true;
    public boolean          logCapture = true;
    public boolean      networkCapture = true;
    public String []   blockedPackages = null;

    /**
     * Static, so the breadcrumb list and event times are shared regardless of which SdkState
     * object is used.
     */
    public static BreadcrumbList breadcrumbs = new BreadcrumbList();
    public static long lastEventTime = 0L;
    public static long prevEventTime = 0L;
    public Set knownKeys = new HashSet<String>();

    public static SdkState instance = null;


    /**
     * Built with new, so this is a separate object from any Application instance the system
     * creates; its Application lifecycle methods are not run by this call.
     */
    public static synchronized SdkState getInstance() {
        if (instance == null) {
            instance = new SdkState();
        }
        return instance;
    }


    public DeviceInfo getCollector() {
        return collector;
    }
    public void setCollector(DeviceInfo val) {
        this.collector = val;
    }


    public NetworkInfo2 getReporter() {
        return reporter;
    }
    public void setReporter(NetworkInfo2 val) {
        this.reporter = val;
    }

    public void setBlockedPackages(String [] val) {
        this.blockedPackages = val;
    }

}
