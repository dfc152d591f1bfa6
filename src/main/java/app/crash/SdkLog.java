/*
 * Wraps android.util.Log behind a single debugEnabled switch and prints formatted crash reports.
 * reportCrash turns a type and platform code into a label and a reason, splits the reason off the
 * stack trace text, gathers disk, CPU and memory figures from ByteUtil plus fields of the
 * CrashRecord, and writes them as a block of error log lines. It writes nothing unless both
 * debugEnabled and SdkState's logCapture are true, and any exception while formatting is
 * swallowed, so reporting a crash cannot raise a new one.
 */
package app.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import crashreport.db.CrashRecord;

public abstract class SdkLog {

    /**
     * Shared by every method here; setDebugEnabled(false) silences all of them, reportCrash
     * included.
     */
    public static boolean debugEnabled = true;

    public static void logInfo(String tag, String message) {
        if (!debugEnabled) {
            return;
        }
        Log.i(tag, message);
    }

    public static void logError(String tag, String message) {
        if (!debugEnabled) {
            return;
        }
        Log.e(tag, message);
    }


    public static void logMessage(String message) {
        if (!debugEnabled) {
            return;
        }
        Log.i("SdkInvoker", message);
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * type 10 with platform 0 or 1 parses st as a crash trace; type 11 takes reason as given; any
     * other type logs empty type and reason text with st unchanged.
     */
    public static void reportCrash(final Context context, final int platform, final int type, final String reason,
    		String st, final CrashRecord crashRecord) {
		  if (!debugEnabled) {
	            return;
	        }
		  try
		  {
	          if(!SdkState.getInstance().logCapture)
	  		  {
	  		  return;
	  		  }
		      String uuidInfo = "";
		      String crashType = "";
		      String crashReason = "";
		
		      switch (type)
		      {
		          case 10:
		              if (platform == 0)
		              {
		                  crashType = "Java crash";
		
		                  // Example: st "Error: boom\n\tat A.b" gives crashReason "Error: boom"
		                  // and st "\n\tat A.b". With no newline, index is -1, substring throws,
		                  // and the catch below ends the call with nothing logged.
		                  int index = st.indexOf("\n");
		                  crashReason = st.substring(0, index);
		                  st = st.substring(index, st.length());
		              }
		              else
		              {
		                  if (platform != 1)
		                      break;
		                  crashType = "NDK crash";
		
		                  // skip the fixed-length headers of the native report
		                  String temp = st.substring(15, st.length());
		                  int index2 = temp.indexOf("\n");
		
		                  String firstLine = temp.substring(0, index2);
		                  String trace = temp.substring(index2, temp.length());
		                  // The 7 characters dropped include the newline that starts trace, so
		                  // secondLine is the rest of that line after a 6-character prefix. The
		                  // reason becomes firstLine, a newline, then secondLine, and st keeps
		                  // everything from the following newline.
		                  trace = trace.substring(7, trace.length());
		                  int index3 = trace.indexOf("\n");
		                  String secondLine = trace.substring(0, index3);
		                  secondLine = new StringBuilder(String.valueOf(firstLine)).append("\n").append(secondLine).toString();
		                  st = trace.substring(index3, trace.length());
		                  crashReason = secondLine;
		                  // Only the platform 1 path reads a stored uuidInfo; it is logged further
		                  // down when non-empty.
		                  SharedPreferences prefs = SdkState.getInstance().appContext.getSharedPreferences("ReporterCrash", Context.MODE_PRIVATE);
		                  uuidInfo = prefs.getString("uuidInfo", "");
		                  break;
		              }
		              break;
		          case 11:
		              switch (platform)
		              {
		                  case 0:
		                      crashType = "user-handled exception";
		                      crashReason = reason;
		                      break;
		                  case 3:
		                      crashType = "Lua exception";
		                      crashReason = reason;
		                      break;
		                  case 4:
		                      crashType = "JavaScript exception";
		                      crashReason = reason;
		                      break;
		                  case 5:
		                      crashType = "C# exception";
		                      crashReason = reason;
		                      break;
		                  // Unlisted platforms keep an empty crashType but still log the reason.
		                  default:
		
		                      crashReason = reason;
		                      break;
		              }
		              break;
		          default:
		
		              break;
		      }
		
		      String pkgName = crashRecord.getDevice();
		      String deviceInfo = crashRecord.getTag();
		      String osInfo = Build.VERSION.RELEASE;
		      String appVersion = crashRecord.getTime();
		      String appName = crashRecord.getDevice();
		      String currentActivity = ByteUtil.getCurrentActivity(context);
		      String toalSpace = ByteUtil.getTotalDiskSpace();
		      String freeSpace = ByteUtil.getFreeDiskSpace();
		      String sdCardSize = ByteUtil.getTotalSdSpace();
		      String freeSDSize = ByteUtil.getFreeSdSpace();
		      String review = ByteUtil.getCpuUsage();
		      // The CPU value is parsed as a fraction, so "0.25" logs as 25.0 percent; a
		      // non-numeric string throws and ends the call silently.
		      review = new StringBuilder(String.valueOf(Float.parseFloat(review) * 100.0f)).toString();
		      String used = ByteUtil.getUsedMemory();
		      // Byte counts are whole-divided into mebibytes: 3221225472 becomes 3072, and
		      // anything under 1048576 becomes 0.
		      toalSpace = new StringBuilder(String.valueOf(Long.parseLong(toalSpace) / 1048576L)).toString();
		      freeSpace = new StringBuilder(String.valueOf(Long.parseLong(freeSpace) / 1048576L)).toString();
		      sdCardSize = new StringBuilder(String.valueOf(Long.parseLong(sdCardSize) / 1048576L)).toString();
		      freeSDSize = new StringBuilder(String.valueOf(Long.parseLong(freeSDSize) / 1048576L)).toString();
		      used = new StringBuilder(String.valueOf(Long.parseLong(used) / 1048576L)).toString();
		
		      String userInfo = SdkState.getInstance().userId;
		
		      SdkLog.logError("SdkInvoker","****************************************\n");
		      SdkLog.logError("SdkInvoker","A " + crashType + " caught by TestinAgent, pkg=" + pkgName + " \n");
		      SdkLog.logError("SdkInvoker","----------------------------------------\n");
		      SdkLog.logError("SdkInvoker","reason: " + crashReason + " \n");
		      SdkLog.logError("SdkInvoker","----------------------------------------\n");
		      SdkLog.logError("SdkInvoker","stacktrace: \n" + st);
		      SdkLog.logError("SdkInvoker","----------------------------------------\n");
		      SdkLog.logError("SdkInvoker","deviceinfo: \n\tDevice: " + deviceInfo + "\n\tOS: " + osInfo + "\n\tAppVersion: " + appVersion + "\n\tPackageName: " + appName +
		          "\n\tActivity: " + currentActivity + "\n\tTotal Disk Space: " + toalSpace + " MB ; Free Disk Space: " + freeSpace + " MB \n\tTotal SD Space: " + sdCardSize +
		          " MB ; Free SD Space: " + freeSDSize + " MB \n\tCPU Usage: " + review + " % \n\tMemory Usage: " + used + " MB\n\tUserinfo: " + userInfo + " \n");
		      // Only the platform 1 path can make uuidInfo non-empty.
		      if (!TextUtils.isEmpty(uuidInfo))
		          SdkLog.logError("SdkInvoker","\tUUIDinfo: " + uuidInfo + "\n");
		      SdkLog.logError("SdkInvoker","****************************************\n");
		  }
		  catch(Exception ex)
		  {
		      
		  }
    }
}
