/*
 * Gathers crash data into a CrashRecord and turns stored records into JSON upload payloads.
 * collectReport fills a record from SdkState's reporter and collector, creating them through
 * CrashReporter when they are absent. It also reads session info, /proc/cpuinfo and logs gated by
 * free memory, and URL-encodes the time and the log. buildPayload and buildExtendedPayload later
 * decode those fields again. The JSON builders and collectReport pass exceptions to
 * CrashHandler.reportException and return a partly filled result.
 */
package report2;

import android.content.Context;

import app.crash.Breadcrumb;
import app.crash.CrashHandler;
import app.crash.CrashReporter;
import app.crash.CrashSession;
import app.crash.SdkLog;
import app.crash.SdkState;

import crashreport.db.CrashDao;
import crashreport.db.CrashRecord;
import crashreport.net.ConfigStore;

import report.DeviceInfo;
import report.EventData;
import report.NetworkInfo2;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ReportUtil {

    /**
     * Builds the user id entry and the breadcrumb list, prefixed with the last event time.
     */
    public static JSONArray buildStatsArray() {
        JSONArray array = null;
        try {
            array = new JSONArray();
            array.put(new JSONObject().put("une", SdkState.getInstance().userId));
            // Inserting at index 0 changes the shared breadcrumb list, so each call adds another
            // tm entry at its front before it is serialised.
            SdkState.breadcrumbs.add(0, new Breadcrumb("tm", String.valueOf(SdkState.lastEventTime)));
            array.put(new JSONObject().put("list", SdkState.breadcrumbs.toJson()));
        } catch (Exception e) {
            CrashHandler.reportException(e);
        }

        return array;
    }

    /**
     * Parses csc and osType as JSON array text and device and network as JSON object text; a bad
     * value throws, leaving out partly filled.
     */
    public static String buildPayload(CrashRecord data) {
        JSONObject out = new JSONObject();
        try {
            EventData basic = new EventData();
            basic.setAction(data.getAction());
            // The event time is URL-decoded because collectReport stores it encoded; the decoded
            // value goes to setEventType.
            basic.setEventType(URLDecoder.decode(data.getEventTime(), "utf-8"));
            basic.setLog(data.getLog());
            basic.setType(data.getType());
            basic.setCsc(new JSONArray(data.getCsc()));
            basic.setOperationTypes(new JSONArray(data.getOsType()));
            basic.setTime(data.getTime());
            basic.setUuid(data.getUuid());
            basic.setCount(data.getCtValue());


            out.put("pro", data.getProcess());
            out.put("dei", new JSONObject(data.getDevice()));
            out.put("record", new JSONObject());
            out.put("nwt", new JSONObject(data.getNetwork()));
            out.put("data", basic.toFullJson());
        } catch (Exception e) {
            CrashHandler.reportException(e);
        }
        return out.toString();
    }

    /**
     * Has the same layout as buildPayload, but data comes from toBasicJson and carries the decoded
     * message, with no process list or uuid.
     */
    public static String buildExtendedPayload(CrashRecord data) {
        JSONObject out = new JSONObject();
        try {
            EventData basic = new EventData();
            basic.setAction(data.getAction());
            basic.setEventType(URLDecoder.decode(data.getEventTime(), "utf-8"));
            basic.setLog(data.getLog());
            basic.setType(data.getType());
            basic.setCsc(new JSONArray(data.getCsc()));
            basic.setMessage(URLDecoder.decode(data.getMessage(), "utf-8"));
            basic.setTime(data.getTime());
            basic.setCount(data.getCtValue());

            out.put("pro", data.getProcess());
            out.put("dei", new JSONObject(data.getDevice()));
            out.put("record", new JSONObject());
            out.put("nwt", new JSONObject(data.getNetwork()));
            out.put("data", basic.toBasicJson());
        } catch (Exception e) {
            CrashHandler.reportException(e);
        }
        return out.toString();

    }

    /**
     * Splits the first line on whitespace and joins the tokens from the third one on, each
     * followed by a space. For example, "Processor : AArch64 rev 4" gives "AArch64 rev 4 ". The
     * second line's third token goes into result[1], which is never returned. After an
     * IOException, the text built so far is returned.
     */
    public static String readCpuInfo() {
        String[] result = new String[] {"", ""};
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            String[] the_name = br.readLine().split("\\s+");
            for (int i = 2; i < the_name.length; i++) {
                result[0] += the_name[i] + " ";
            }
            String[] the_hardware = br.readLine().split("\\s+");
            result[1] += the_hardware[2];
            br.close();
        } catch (IOException e) {
        }
        return result[0];
    }

    /**
     * Tag and type are stored as strings and the time as whole seconds since the epoch. The record
     * is returned even if an exception ends collection partway through.
     */
    public static CrashRecord collectReport(Context context, int tag, int type, String log, String time, String uuid) {
        long start = System.currentTimeMillis();
        CrashRecord dts = new CrashRecord();
        try {
            NetworkInfo2 info = SdkState.getInstance().getReporter();
            DeviceInfo collector = SdkState.getInstance().getCollector();
            // The reporter and collector are created on first use and then read back from
            // SdkState.
            if (info == null) {
                CrashReporter.setDeviceInfo(context);
                info = SdkState.getInstance().getReporter();
            }
            if (collector == null) {
                CrashReporter.setAppInfo(context);
                collector = SdkState.getInstance().getCollector();
            }

            JSONObject machine = CrashSession.getSessionInfo(context);
            // Concatenating with "" turns each value into a string; JSONObject.get throws when a
            // key is absent, which ends collection here.
            collector.setAppStartDelay(machine.get("asd") + "");
            collector.setAppStartTimestamp(machine.get("assd") + "");
            collector.setSystemStartDelay(machine.get("tsd") + "");
            collector.setSystemStartTimestamp(machine.get("tssd") + "");
            collector.setMemory(machine.get("mem") + "");
            //cpu
            collector.setCpu(ReportUtil.readCpuInfo());
            dts.setTag("" + tag);
            dts.setTime(String.valueOf((System.currentTimeMillis()/1000)));
            dts.setType("" + type);
            dts.setProcess("5.1");
            dts.setDevice(collector.toJson().toString());
            dts.setMachine(machine.toString());

            Runtime rt = Runtime.getRuntime();
            // Counts the heap not yet reserved plus the free space inside the reserved part. For
            // example, a max of 256 MB, a total of 64 MB and 10 MB free gives 202 MB.
            long freeMemory = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
            SdkLog.logInfo("CommonUtil", "freeMemory is : " + freeMemory);
            // skip the heavier collection when little memory is left
            switch (type) {
                // Type 10 gets the process list and the session log, and type 11 only the log.
                // Below 3,200,000 bytes free both get empty values, and other types get neither.
                case 10: {
                    if (freeMemory < 3200000) {
                        dts.setOsType(new JSONArray().toString());
                        dts.setLog("");
                    } else {
                        dts.setOsType(CrashSession.getProcessList().toString());
                        dts.setLog(CrashSession.getSessionLog(context));
                    }
                    break;
                }
                case 11: {
                    if (freeMemory < 3200000) {
                        dts.setLog("");
                    } else {
                        dts.setLog(CrashSession.getSessionLog(context));
                    }
                    break;
                }
                default:
                    break;
            }

            // SdkLog.reportCrash runs before network, action, the encoded time and message, and
            // csc are set, so it sees the record without them.
            SdkLog.reportCrash(context, tag, type, log, time, dts);
            dts.setNetwork(info.toJson().toString());
            dts.setAction(CrashSession.getNetworkName(context));
            // The payload builders URL-decode these fields again.
            dts.setEventTime(URLEncoder.encode(time, "utf-8"));
            dts.setMessage(URLEncoder.encode(log, "utf-8"));
            dts.setCsc(buildStatsArray().toString());
            dts.setCrashedNum(0);
            dts.setUuid(uuid);
            dts.setMaxUploadNum(ConfigStore.getMaxErrorNum(context));
            long end = System.currentTimeMillis();

            SdkLog.logInfo("CommonUtil", "数据采集耗时（毫秒） : " + (end - start));
        } catch (Exception e) {
            CrashHandler.reportException(e);
        }
        return dts;
    }

    /**
     * Stores the record by passing it to a new CrashDao's insert.
     */
    public static void send(Context context, CrashRecord dts) {
        CrashDao dao = new CrashDao(context);
        dao.insert(dts);
    }
}
