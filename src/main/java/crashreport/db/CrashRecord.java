/*
 * Plain holder for one crash row, with one field per crashtable column, filled by CrashDao from a
 * cursor and read back when building insert values. The constructor starts every string at the
 * empty string, crashedNum and maxUploadNum at 0 and ct at 1, so a record inserted without setters
 * stores empty strings rather than null in its text columns.
 */
package crashreport.db;

/**
 * 崩溃记录类
 */
public class CrashRecord {
	/**
	 * Row id from the _id column; it is set when a row is read back but never written by
	 * CrashDao.toContentValues, since SQLite assigns it.
	 */
	public int id;
	public String type;
	public String time;
	public String tag;
	public String device;
	public String process;
	public String machine;
	public String osType;
	public String message;
	public String network;
	public String action;
	public String eventTime;
	public String log;
	public String csc;
	public String cpuName;
	public int crashedNum;
	/**
	 * CrashDao inserts this value unchanged, and trimOverflow removes the row once the stored
	 * count reaches the configured limit, so a higher starting value means fewer attempts before
	 * removal.
	 */
	public int maxUploadNum;
	/**
	 * Read through getCtValue; CrashDao stores 1 in this column on every insert regardless of this
	 * value.
	 */
	public int ct;
	public String uuid;

	public CrashRecord() {
		this.type = "";
		this.time = "";
		this.tag = "";
		this.device = "";
		this.process = "";
		this.machine = "";
		this.osType = "";
		this.message = "";
		this.network = "";
		this.action = "";
		this.eventTime = "";
		this.log = "";
		this.csc = "";
		this.cpuName = "";
		this.crashedNum = 0;
		this.maxUploadNum = 0;
		this.ct = 1;
		this.uuid = "";
	}

	public void setMachine(String machine) {
		this.machine = machine;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public void setAction(String action) {
		this.action = action;

	}

	public void setEventTime(String eventTime) {
		this.eventTime = eventTime;

	}

	public void setLog(String log) {
		this.log = log;

	}

	public void setCsc(String csc) {
		this.csc = csc;

	}

	public void setProcess(String process) {
		this.process = process;

	}

	public void setCt(int ct) {
		this.ct = ct;

	}

	public void setUuid(String uuid) {
		this.uuid = uuid;

	}

	public void setTag(String tag) {
		this.tag = tag;

	}

	public void setTime(String time) {
		this.time = time;

	}

	public String getType() {
		return type;

	}

	public void setId(int id) {
		this.id = id;

	}

	public String getTime() {
		return time;

	}

	public void setCrashedNum(int crashedNum) {
		this.crashedNum = crashedNum;

	}

	public void setMaxUploadNum(int maxUploadNum) {
		this.maxUploadNum = maxUploadNum;
	}

	public String getProcess() {
		return process;

	}

	public String getMachine() {
		return machine;

	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String versionMark) {
		this.osType = versionMark;
	}

	public String getDevice() {
		return device;

	}

	public String getTag() {
		return tag;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getNetwork() {
		return network;

	}

	public String getAction() {
		return action;

	}

	public String getEventTime() {
		return eventTime;

	}

	public String getLog() {
		return log;

	}

	public String getCsc() {
		return csc;

	}

	public String getCpuName() {
		return cpuName;

	}

	public void setCpuName(String cpuName) {
		this.cpuName = cpuName;
	}

	public int getCrashedNum() {
		return crashedNum;
	}

	public int getMaxUploadNum() {
		return maxUploadNum;

	}

	public String getUuid() {
		return uuid;

	}

	public int getCtValue() {
		return ct;

	}

	public void setDevice(String device) {
		this.device = device;

	}

	public void setType(String type) {
		this.type = type;
	}

}
