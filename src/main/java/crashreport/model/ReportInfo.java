/*
 * Parses one report from a positional Object array of at least 17 slots into string fields plus an
 * int code and retry count. Slots 10, 12 and 14 are not read. A twentieth slot, when present, is
 * copied to SdkBridge.instance.roleName as a side effect.
 */
package crashreport.model;

import app.game.SdkBridge;

public class ReportInfo {

	public String logTag;
	public String logContent;
	public String packageName;
	public String processName;
	public String model;
	public String osVersion;
	public String time;
	public String type;
	public String uuid;
	public String extra;
	public String level;
	public String stack;
	public int code;
	public int retryCount;

	public ReportInfo() {
		logTag = "";
		logContent = "";
		packageName = "";
		processName = "";
		model = "";
		osVersion = "";
		time = "";
		type = "";
		uuid = "";
		extra = "";
		level = "";
		stack = "";
	}
	
	public String getOsVersion() {
		return this.osVersion;
	}

	public String getLogTag() {
		return this.logTag;
	}

	public int getCode() {
		return this.code;
	}

	/**
	 * Returns false when the array is short or any exception occurs, such as a non-numeric slot 11
	 * or 13; fields assigned before the failing slot keep their new values.
	 */
	public boolean parseFields(Object[] fields) {
		try {

			if (fields.length < 17) {
				return false;
			}

			time = String.valueOf(fields[0]);
			type = String.valueOf(fields[1]);
			osVersion = String.valueOf(fields[2]);
			model = String.valueOf(fields[3]);
			packageName = String.valueOf(fields[4]);
			processName = String.valueOf(fields[5]);
			uuid = String.valueOf(fields[6]);
			logContent = String.valueOf(fields[7]);
			extra = String.valueOf(fields[8]);
			level = String.valueOf(fields[9]);
			code = Integer.parseInt(String.valueOf(fields[11]));
			
			retryCount = Integer.parseInt(String.valueOf(fields[13]));
			logTag = String.valueOf(fields[15]);
			stack = String.valueOf(fields[16]);

			if (fields.length >= 20) {
				SdkBridge.instance.roleName = String.valueOf(fields[19]);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
