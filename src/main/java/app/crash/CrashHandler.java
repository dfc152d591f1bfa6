/*
 * Catches uncaught exceptions, builds a crash record, and either uploads it or passes it to
 * ReportUtil.send. It can then forward the crash to the handler that was installed before this
 * one. uncaughtException formats the trace and calls handleCrash, which starts a reporter thread
 * and polls the shared reported flag until that thread sets it. For upload type 0, sendReport
 * posts the new payload plus the latest stored start payload as Base64, URL-encoded form data,
 * then reopens SplashActivity if an activity is known. Once reported is true, later uncaught
 * exceptions kill the process without a new report.
 */
package app.crash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.belvivo.kibistore.KibiApplication;
import com.sdk.agent.SplashActivity;

import app.game.DebugLog;
import app.game.SdkBridge;
import app.sdk.FileUtils;
import app.sdk.RecordStore;
import crashreport.db.CrashRecord;
import crashreport.db.StartDao;
import crashreport.net.ConfigStore;
import crashreport.net.NetworkUtils;
import report.JsonPayload;
import report2.ReportUtil;
import report2.StackTraceFormatter;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages crash event detection and reports the
 * data collected about it to the server.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    /* The default handler installed before this one. */
    public Thread.UncaughtExceptionHandler defaultHandler;

    /* Context supplied on creation */
    public Context context;

    /**
     * Set when a crash has been handled (uploaded, handed to ReportUtil.send, or skipped);
     * handleCrash loops until it becomes true, and uncaughtException kills the process when it
     * already is.
     */
    public boolean reported = false;  // to prevent duplicate reports

    public boolean sending  = false;

    public static CrashHandler instance = null;

    /**
     * Lazily creates one shared handler; the first caller's context is kept and contexts passed
     * later are ignored.
     */
    public static CrashHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CrashHandler(context);
        }

        return instance;
    }

    public CrashHandler(Context context) {
        this.context = context;

        // Captures whatever default handler exists when this object is built, so handleCrash can
        // later forward to it.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Simple encapsulation of a module's catch-and-report functionality
     */
    public static void reportException(Exception e) {
        try {
            // Sends only the formatted stack trace under key "et" to the /cpi/crash path, with tag
            // "sdkcatch" and a 30000 ms timeout; JSON errors are logged, not rethrown.
            JSONObject jsonPayload = new JSONObject();
            String st = StackTraceFormatter.format(e);
            jsonPayload.put("et", st);

            String url = NetworkUtils.getUploadUrl("/cpi/crash");
            HttpHandler.postRequest(url, jsonPayload.toString(), "sdkcatch",
                                    30000);
            SdkLog.logError("CrashHandler-------", "Exception: " + jsonPayload.toString());
        } catch (JSONException e2) {
            SdkLog.logError("CrashHandler", "Exception: " + e2.toString());
        }
    }

    /**
     * Sends crash record to the server
     */
    public final void sendReport(CrashRecord crashRecord) {
        JsonPayload jsonPayload = new JsonPayload();
        StartDao sqliteDbStart = new StartDao(context);
        // The most recent stored start payload, if any, travels with the crash and, after a
        // non-empty parseable response, is followed by deleteById(-1).
        JsonPayload lastPayload = sqliteDbStart.queryLatest();

        if (NetworkUtils.isNetworkConnected(context)) {
            // The type must parse as an integer. Only 10 and 11 set a name and body; other values
            // leave the payload as constructed.
            int recordType = Integer.valueOf(crashRecord.getType());
            switch (recordType) {
                case 10:
                    jsonPayload.setName("submit");
                    jsonPayload.setJson(ReportUtil.buildExtendedPayload(crashRecord));
                    break;
                case 11:
                    jsonPayload.setName("exception");
                    jsonPayload.setJson(ReportUtil.buildPayload(crashRecord));
                    break;
            }

            try {
                // The array holds the crash payload first, then the stored start payload when one
                // exists.
                JSONArray root = new JSONArray();
                JSONObject jsonObject = jsonPayload.toJsonObject();
                root.put(jsonObject);

                if (lastPayload != null) {
                    root.put(lastPayload.toJsonObject());
                }

                CrashSession.reset(null);
                int httpTimeout = ConfigStore.getHttpTimeout(context);
                String jsonStr = root.toString();
                // The body is the JSON array turned into bytes in the platform default charset,
                // then Base64 with DEFAULT flags (which wrap lines), then URL-encoded so '+', '/',
                // '=' and newlines become escapes, and finally sent as form field "data".
                byte[] bytes = jsonStr.getBytes();
                String base64 = android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
                String encoded = URLEncoder.encode(base64);
                String mainBody = "data=" + encoded;
                String url = NetworkUtils.getUploadUrl("/cpi/crashlog");
                String response = HttpHandler.postForm(url,mainBody,httpTimeout);
                SdkLog.logInfo("CrashHandlers:","崩溃上报》》》"+response);
                // Prefers the bridge's current activity and falls back to the application's top
                // activity; if both are null the restart below is skipped.
                Activity currentActivity = SdkBridge.currentActivity!=null?SdkBridge.currentActivity: KibiApplication.appState.topActivity;
                DebugLog.print("------------------"+currentActivity);
                try {
                    //切换到指定的类
                    Class<?> aClass = Class.forName(SplashActivity.class.getName());
                    String oaid = SplashActivity.oaid;
                    if (currentActivity != null) {
                        // Launches SplashActivity from the current activity and closes that
                        // activity.
                        Intent intent = new Intent(currentActivity, aClass);
                        currentActivity.startActivity(intent);
                        currentActivity.finish();
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(currentActivity,"找不到指定页面",Toast.LENGTH_SHORT).show();
                }

                // A non-empty response must be JSON with an int "ret"; a non-zero ret also hands
                // the record to ReportUtil.send, while 0 does not. An empty response goes straight
                // to ReportUtil.send.
                if (!TextUtils.isEmpty(response)) {
                    JSONObject json = new JSONObject(response);
                    int ret = json.getInt("ret");
if (ret != 0) {
        ReportUtil.send(context, crashRecord);
        if (lastPayload != null) {
        sqliteDbStart.deleteById(-1);
        }
        } else {
        if (lastPayload != null) {
        sqliteDbStart.deleteById(-1);
        }
        }
        } else {
        ReportUtil.send(context, crashRecord);
        }
        } catch (JSONException jsonEx) {
        // A JSON failure, whether building the body or parsing the response, falls back to
        // ReportUtil.send and reports that parse error through reportException.
        ReportUtil.send(context, crashRecord);

        reportException(jsonEx);
        } finally {
        // Setting the flag in finally lets handleCrash's wait end even after a JSON failure.
        reported = true;
        }
        } else {
        // When offline, the record goes to ReportUtil.send and reported is set directly, without
        // an upload.
        ReportUtil.send(context, crashRecord);

        SdkLog.logInfo("CrashHandler", "Current network is disconnected or disabled");
        reported = true;
        }
        }

/**
 * Upon detected uncaught exception,
 * it delegates the report dispatch action.
 */
@Override
public void uncaughtException(final Thread thread, final Throwable ex) {
        // A crash after one has already been handled produces no new report; the process is killed
        // at once.
        if (reported) {
        SdkLog.logInfo("CrashHandler", "Crash info is reported");
        android.os.Process.killProcess(android.os.Process.myPid());
        return;
        }

        String allStackTrace = StackTraceFormatter.format(ex);

        handleCrash(0, allStackTrace, "", thread, ex);
        }

        /**
         * Collects the crash record on a background thread, waits until it
         * has been handled and then passes the crash on to the previous
         * handler when required.
         */
        public void handleCrash(final int crashType,
final String trace, final String message, final Thread thread, final Throwable ex) {
// Final copies let the anonymous thread call sendReport on this handler and let the forwarding
// step use the original thread and throwable.
final CrashHandler self = this;
final Thread   thread2  = thread;
final Throwable ex2     = ex;

        // Without a context, no record is collected, no thread starts and the crash is not
        // forwarded.
        if (context == null) {
        return;
        }

        CrashSession.reset(null);

        Thread reporterThread = new Thread()
        {
        @Override
        public void run() {
        SdkLog.logMessage("*******************************************");
        final CrashRecord crashRecord = ReportUtil.collectReport(context,
        crashType, 10, "", trace, message);
        int uploadType = ConfigStore.getUploadType(context);
        SdkLog.logInfo("CrashHandlers:","upload_type >>>>"+uploadType);
        // Types 0 and 1 handle the record; any other value only sets reported so the wait below ends.
        switch (uploadType) {
        // Type 1 only hands the record to ReportUtil.send, and any error goes through
        // reportException; type 0 goes through sendReport, which uploads when online.
        case 1:
        try {
        ReportUtil.send(context,crashRecord);
        }catch (Exception e){
        reportException(e);
        }finally{
        reported = true;
        }
        break;
        case 0:
        self.sendReport(crashRecord);
        break;
        default:
        reported = true;
        break;
        }

        super.run();
        }
        };

        reporterThread.start();

        // wait until the background thread has handled the record
        while (reported != true) {

        try {
        // Polls every 1 ms; an interrupt is reported but does not stop the loop, so only the
        // reported flag ends it.
        Thread.sleep(1);
        } catch (InterruptedException e) {

            reportException(e);
        }
        }

        // The crash is forwarded to the previous handler only when the trace contains "engine.e"
        // and the bridge's crashAlertFlag equals "true" in any case; otherwise the method returns
        // and the crash goes no further.
        if (trace.indexOf("engine.e") != -1) {
            if(SdkBridge.instance.crashAlertFlag.equalsIgnoreCase("true")){
            // baseDir/crashNum counts forwarded crashes: an existing value is incremented (for
            // example "2" becomes "3"), and a missing or empty one starts at "1".
            String numv = SdkBridge.instance.baseDir+ "/crashNum";
            String num = RecordStore.readText(numv);

            Log.i("CrashHandlers:", "num------------------" + num);

            if (num != null && !num.equalsIgnoreCase("")) {

                try {
                    RecordStore.writeFile((Integer.parseInt(num)+1) + "", numv);
                    defaultHandler.uncaughtException(thread2, ex2);
                }catch (Exception e){
                    Log.i("CrashHandlers:","re读取失败");
                    FileUtils.deleteRecursive(numv);
                }
            } else {
                              try {
                                RecordStore.writeFile(1 + "", numv);
                                  defaultHandler.uncaughtException(thread2, ex2);
                              } catch (Exception e) {
                                  e.printStackTrace();
                              }
                  }
             }
        }

        }

/**
 * Static helpers that act on the handler they are given rather than on the shared instance.
 */
public static void setReported(CrashHandler instance,boolean b) {
        instance.reported = b;
        }

public static void submitCrash(CrashHandler instance,CrashRecord crashRecord) {
        instance.sendReport(crashRecord);
        }

public static Context getContext(CrashHandler instance) {

        return instance.context;
        }
        }
