/*
 * Reads crash reporter settings from one private SharedPreferences file, each getter falling back
 * to a default when its key is absent. For the error limit, HTTP timeout and crash record cap, a
 * stored 0 also maps to the default, so those getters never return 0; getUploadType keeps a stored
 * 0.
 */
package crashreport.net;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class ConfigStore {

	public static int getMaxErrorNum(Context context) {
		SharedPreferences sp = context.getSharedPreferences("TestinCrash",
				Context.MODE_PRIVATE);
		int max = sp.getInt("maxErroNum", 2);
		// Example: a stored 0 or no value gives 2, while a stored 5 gives 5.
		return max == 0 ? 2 : max;
	}

	public static int getHttpTimeout(Context context) {
		SharedPreferences sp = context.getSharedPreferences("TestinCrash",
				Context.MODE_PRIVATE);
		int timeout = sp.getInt("HttpTimeOut", 3000);
		return timeout == 0 ? 3000 : timeout;
	}

	public static String getLogScript(Context context) {
		SharedPreferences sp = context.getSharedPreferences("TestinCrash",
				Context.MODE_PRIVATE);
		return sp.getString("LogScript", "logcat -t 100 -v time");
	}

	public static int getUploadType(Context context) {
		SharedPreferences sp = context.getSharedPreferences("TestinCrash",
				Context.MODE_PRIVATE);
		return sp.getInt("uploadType", 0);
	}

	public static int getMaxCrashAnnalNum(Context context) {
		SharedPreferences sp = context.getSharedPreferences("TestinCrash",
				Context.MODE_PRIVATE);
		int saveMaxCrashAnnalNum = sp.getInt("maxCrashAnnalNum", 10);
		return saveMaxCrashAnnalNum == 0 ? 10 : saveMaxCrashAnnalNum;
	}

}
