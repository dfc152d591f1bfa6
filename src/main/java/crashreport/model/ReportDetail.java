/*
 * Holds one report's detail fields, filled from positional Object arrays by three parsers:
 * parseHeader sets extra, tag, content and type from slots 0 to 3, parseLevel sets level from slot
 * 0, and parseDetail fills most fields from a twelve-slot array. Each parser leaves the object
 * unchanged when its array is too short, and String.valueOf turns a null slot into the text null.
 */
package crashreport.model;

public class ReportDetail {

	public String process;
	public String model;
	public String tag;
	public int level;
	public String content;
	public int pid;
	public String type;
	public String uuid;

	public String detail;
	public String time;
	public String osVersion;
	public String extra;
	/**
	 * Role facts the SDK adapter keeps beside the detail fields; no report field carries them, so they keep the
	 * adapter's defaults.
	 */
	public String createRole = "";
	public int vipLevel = 1;
	public String lingshi = "0";

	public String getProcess() {
		return process;
	}

	public String getModel() {
		return model;
	}

	public String getTag() {
		return tag;
	}

	public int getLevel() {
		return level;
	}

	public String getContent() {
		return content;
	}

	public String getCreateRole() {
		return createRole;
	}

	public int getVipLevel() {
		return vipLevel;
	}

	public String getLingshi() {
		return lingshi;
	}

	public int getPid() {
		return pid;
	}

	public String getType() {
		return type;
	}

	public String getUuid() {
		return uuid;
	}

	public void parseHeader(Object[] fields) {

		if (fields.length < 4) {
			return;
		}

		extra = String.valueOf(fields[0]);
		tag = String.valueOf(fields[1]);
		content = String.valueOf(fields[2]);
		type = String.valueOf(fields[3]);
	}

	public void parseLevel(Object[] fields) {

		if (fields.length < 1) {
			return;
		}

		// A non-numeric value throws NumberFormatException to the caller, since nothing here
		// catches it.
		level = Integer.parseInt(String.valueOf(fields[0]));
	}

	public void parseDetail(Object[] fields) {
		if (fields.length < 12) {
			return;
		}

		try {
			// Slots are assigned in order and slot 6 is skipped, so a parse failure at slot 2 or 9
			// leaves earlier fields already set and later ones untouched.
			tag = String.valueOf(fields[0]);
			content = String.valueOf(fields[1]);
			level = Integer.parseInt("" + fields[2]);
			type = String.valueOf(fields[3]);
			uuid = String.valueOf(fields[4]);
			detail = String.valueOf(fields[5]);
			process = String.valueOf(fields[7]);
			time = String.valueOf(fields[8]);
			pid = Integer.parseInt("" + fields[9]);
			model = String.valueOf(fields[10]);
			osVersion = String.valueOf(fields[11]);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
