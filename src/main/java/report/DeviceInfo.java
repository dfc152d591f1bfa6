/*
 * Mutable holder of device and app attributes as strings, filled through plain setters and turned
 * by toJson into a JSONObject under short keys. Fields start as empty strings, so unset values
 * still appear as empty entries. appArgs can add extra keys, taken in pairs from a flat array
 * after the fixed ones. A JSONException is passed to CrashHandler and whatever was built so far is
 * returned.
 */
package report;

import android.util.Log;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import app.crash.CrashHandler;

public class DeviceInfo {
    public String uid = "";
    public String appVersion = "";
    public String packageName = "";
    public String osName = "";
    public String osVersion = "";
    public String model = "";
    public String product = "";
    public String sdkVersion = "";
    public String channelId = "";
    public String versionCode = "";
    public String systemStartDelay = "";
    public String appStartDelay = "";
    public String systemStartTimestamp = "";
    public String appStartTimestamp = "";
    public String memory = "";
    public String cpu = "";
    /**
     * Flat key, value, key, value array; null, the default, adds no extra entries.
     */
    public String[] appArgs = null;

    /**
     * Stores the caller's array reference; toJson reads it in pairs, so its length should be even.
     */
    public void setAppArgs(String[] params) {
        this.appArgs = params;
    }

    public void setAppStartDelay(String str) {
        this.appStartDelay = str;
    }

    public void setAppStartTimestamp(String str) {
        this.appStartTimestamp = str;
    }

    public void setAppVersion(String str) {
        this.appVersion = str;
    }

    public void setChannelId(String str) {
        this.channelId = str;
    }

    public void setCpu(String str) {
        this.cpu = str;
    }

    public void setMemory(String str) {
        this.memory = str;
    }

    public void setModel(String str) {
        this.model = str;
    }

    public void setOsVersion(String str) {
        this.osVersion = str;
    }

    public void setOsName(String str) {
        this.osName = str;
    }

    public void setPackageName(String str) {
        this.packageName = str;
    }

    public void setProduct(String str) {
        this.product = str;
    }

    public void setSdkVersion(String str) {
        this.sdkVersion = str;
    }

    public void setSystemStartDelay(String str) {
        this.systemStartDelay = str;
    }

    public void setSystemStartTimestamp(String str) {
        this.systemStartTimestamp = str;
    }

    public void setUid(String str) {
        this.uid = str;
    }

    public void setVersionCode(String str) {
        this.versionCode = str;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Fixed keys are written first, so an appArgs entry with the same name replaces the
            // value put here.
            json.put("und", this.uid);
            json.put("av", this.appVersion);
            json.put("pgn", this.packageName);
            json.put("on", this.osName);
            json.put("ov", this.osVersion);
            json.put("mt", this.model);
            json.put("pro", this.product);
            json.put("sv", this.sdkVersion);
            json.put("chid", this.channelId);
            json.put("versionCode", this.versionCode);
            json.put("tsd", this.systemStartDelay);
            json.put("asd", this.appStartDelay);
            json.put("tssd", this.systemStartTimestamp);
            json.put("assd", this.appStartTimestamp);
            json.put("memory", this.memory);
            json.put("cpu", this.cpu);
            if (this.appArgs != null) {
                // Logs the whole array, then each pair's starting index, under the SdkInvoker tag
                // before writing.
                Log.i("SdkInvoker", "appArgs:" + Arrays.toString(this.appArgs));
                // appArgs holds key/value pairs one after the other
                for (int index = 0; index < this.appArgs.length; index += 2) {
                    Log.i("SdkInvoker", "" + index);
                    // With ["ch", "a", "k", "b"] the loop puts ch=a at index 0 and k=b at index 2.
                    // An odd length makes the last appArgs[index + 1] read past the end, and that
                    // ArrayIndexOutOfBoundsException is not caught here, so it leaves toJson. A
                    // null value removes that key under org.json's put rules.
                    json.put(this.appArgs[index], this.appArgs[index + 1]);
                }
            }
        } catch (JSONException e) {
            // A JSONException stops the filling early; the returned object then holds only the
            // keys put before it.
            CrashHandler.reportException(e);
        }
        return json;
    }
}
