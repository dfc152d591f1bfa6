/*
 * Uploads everything the two local stores hold in a single request, then uses the reply to decide
 * whether to clear the stores or only trim them. The lazily made singleton keeps the context it
 * was first given; contexts passed to later getInstance calls are ignored.
 */
package app.crash;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.List;

import crashreport.db.CrashDao;
import crashreport.db.CrashRecord;
import crashreport.db.StartDao;
import crashreport.net.ConfigStore;
import crashreport.net.NetworkUtils;
import report.JsonPayload;
import report2.ReportUtil;

/**
 * Sends the backlog: the crash records and start payloads stored while the collector could not be reached, in one
 * post of the form sendReport uses. They are removed when the collector answers {"ret":0}; otherwise each record's
 * upload count goes up, and records past the limit are dropped.
 */
public class Disposable {
    public static Disposable instance;
    public final Context context;

    public Disposable(Context context) {
        this.context = context;
    }

    public static synchronized Disposable getInstance(Context context) {
        if (instance == null) instance = new Disposable(context);
        return instance;
    }

    public void upload() {
        CrashDao crashDao = new CrashDao(context);
        StartDao startDao = new StartDao(context);
        List<?> records = crashDao.queryAll();
        List<?> starts = startDao.queryAll();
        // Nothing happens, not even trimming, when both stores are empty or the device is offline.
        if ((records.isEmpty() && starts.isEmpty()) || !NetworkUtils.isNetworkConnected(context)) return;
        try {
            JSONArray root = new JSONArray();
            for (Object o : records) {
                CrashRecord record = (CrashRecord) o;
                JsonPayload payload = new JsonPayload();
                // Records of type "10" go out as "submit" with the extended payload; every other
                // type goes out as "exception".
                boolean submit = "10".equals(record.getType());
                payload.setName(submit ? "submit" : "exception");
                payload.setJson(submit ? ReportUtil.buildExtendedPayload(record) : ReportUtil.buildPayload(record));
                root.put(payload.toJsonObject());
            }
            for (Object o : starts) root.put(((JsonPayload) o).toJsonObject());
            // The JSON array is Base64-encoded and then URL-encoded, because Base64 output holds
            // '+', '/', '=' and line breaks that a form body would misread.
            String body = "data=" + URLEncoder.encode(Base64.encodeToString(root.toString().getBytes(), Base64.DEFAULT), "UTF-8");
            String response = HttpHandler.postForm(NetworkUtils.getUploadUrl("/cpi/crashlog"), body, ConfigStore.getHttpTimeout(context));
            // Only a non-empty reply whose ret is 0 clears both stores; a reply that is not JSON
            // throws and is handled as a failure.
            if (response != null && !response.isEmpty() && new JSONObject(response).getInt("ret") == 0) {
                crashDao.clearAll();
                startDao.clearAll();
                return;
            }
        } catch (Exception e) {
            SdkLog.logError("Disposable", "backlog upload failed: " + e);
        }
        // Reached on any failure or non-zero ret; a success has already returned above, so it
        // never gets here.
        crashDao.trimOverflow();
        startDao.trimOverflow();
    }
}
