/*
 * Holds carrier name and network type as strings and serializes them into a JSONObject under the
 * keys isp and nt, with empty strings when unset.
 */
package report;

import org.json.JSONException;
import org.json.JSONObject;

import app.crash.CrashHandler;

public class NetworkInfo2 {
    public String isp = "";
    public String networkType = "";

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("isp", this.isp);
            json.put("nt", this.networkType);
        } catch (JSONException e) {
            // The error is reported and the possibly partial object is still returned.
            CrashHandler.reportException(e);
        }
        return json;
    }

    public void setNetworkType(String str) {
        this.networkType = str;
    }

    public void setIsp(String str) {
        this.isp = str;
    }
}
