/*
 * Pairs a name with raw JSON text; toJsonObject parses the text anew on each call, so each call
 * returns a new object.
 */
package report;

import org.json.JSONException;
import org.json.JSONObject;

import app.crash.CrashHandler;

public class JsonPayload {
    public String json;
    public String name;

    public void setName(String str) {
        this.name = str;
    }

    public void setJson(String str) {
        this.json = str;
    }

    public JSONObject toJsonObject() {
        try {
            return new JSONObject(this.json);
        } catch (JSONException e) {
            // Malformed text is reported to CrashHandler and yields null, so callers must check
            // the result.
            CrashHandler.reportException(e);
            return null;
        }
    }
}
