/*
 * Static network helpers: a connectivity check across every network the system reports, the
 * carrier operator code from the telephony service, and a shared, settable upload URL.
 */
package crashreport.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 对网络连接的检测、设置与处理
 */
public abstract class NetworkUtils {

	/**
	 * Process-wide mutable value; setUploadUrl replaces it for every later getUploadUrl caller.
	 */
	public static String uploadUrl = "http://127.0.0.1:8000/gameLog/api/crash/android/submore/message";

	/**
	 * 检测网络是否可用
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service or network list is treated as offline.
		if (cm == null) {
			return false;
		}
		NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
		if (networkInfo == null) {
			return false;
		}
		for (int i = 0; i < networkInfo.length; i++) {
			// One connected network is enough to return true.
			if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获得网络运营商码，取不到时返回"0"
	 */
	public static String getNetworkOperator2(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = manager.getNetworkOperator();
		// An empty or null operator code comes back as the string 0.
		if (operator == null || operator.equals("")) {
			return "0";
		}
		return operator;
	}

	/**
	 * 设置用于上传日志的url地址
	 */
	public static void setUploadUrl(String url) {
		uploadUrl = url;
	}

	/**
	 * 返回日志上传地址
	 */
	public static String getUploadUrl(String no) {
		// The argument is not used, so every caller gets the same shared uploadUrl.
		return uploadUrl;
	}
}
