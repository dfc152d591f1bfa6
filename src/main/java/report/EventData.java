/*
 * Mutable holder of one reported event, filled by setters and serialized into two JSON shapes
 * under short keys. toBasicJson carries the message but no uuid or operation types, while
 * toFullJson carries uuid and operation types but no message; both share action, event type, log,
 * type, csc, time and count. A JSONException goes to CrashHandler and the partly built object is
 * still returned.
 */
package report;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.crash.CrashHandler;

public class EventData {
    public String eventType = "";
    public String uuid = "";
    public String log = "";
    public String action = "";
    public String type = "";
    public String message = "";
    /**
     * Both JSONArray fields stay null until set.
     */
    public JSONArray operationTypes = null;
    public int count = 0;
    public JSONArray csc = null;
    public String time = "";

    public void setOperationTypes(JSONArray array) {
        // Both branches store the argument, so passing null simply clears the field.
        if (array != null) {
            this.operationTypes = array;
        } else {
            this.operationTypes = null;
        }
    }

    public void setMessage(String str) {
        this.message = str;
    }

    public void setAction(String str) {
        this.action = str;
    }

    public void setEventType(String str) {
        this.eventType = str;
    }

    public void setType(String str) {
        this.type = str;
    }

    public void setTime(String str) {
        this.time = str;
    }

    public void setCount(int i) {
        this.count = i;
    }

    public void setUuid(String str) {
        this.uuid = str;
    }

    public void setCsc(JSONArray array) {
        // Behaves like setOperationTypes: null clears the field.
        if (array != null) {
            this.csc = array;
        } else {
            this.csc = null;
        }
    }

    public void setLog(String str) {
        this.log = str;
    }

    public JSONObject toBasicJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("act", this.action);
            json.put("et", this.eventType);
            json.put("log", this.log);
            json.put("ty", this.type);
            json.put("msg", this.message);
            // With csc null, org.json's put drops the key, so the output has no csc entry rather
            // than a null one.
            json.put("csc", this.csc);
            json.put("tm", this.time);
            // Count goes in as a JSON number, unlike the string fields.
            json.put("ct", this.count);
        } catch (JSONException e) {
            CrashHandler.reportException(e);
        }
        return json;
    }

    public JSONObject toFullJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("act", this.action);
            json.put("et", this.eventType);
            json.put("log", this.log);
            json.put("uuid", this.uuid);
            json.put("ty", this.type);
            // oti is likewise left out while operationTypes is null.
            json.put("oti", this.operationTypes);
            json.put("csc", this.csc);
            json.put("tm", this.time);
            json.put("ct", this.count);
        } catch (JSONException e) {
            CrashHandler.reportException(e);
        }
        return json;
    }
}
