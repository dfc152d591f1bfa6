/*
 * Static helpers for the SDK classes; the class is abstract, so it is reached only through its
 * static methods. Callers in this code use prepare, which takes a context and an activity.
 */
package com.sdk.agent;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public abstract class SdkUtils {


    /**
     * Parses key, not s; a parse failure only prints the stack trace, so the method returns
     * normally on any input.
     */
    public static void validateJson(String s, String key) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void prepare(Context ctx, Activity activity) {

    }

    public static void checkNotEmpty(String msg) {
        if (msg == null || msg.equalsIgnoreCase("")) {

        } else {

        }
    }


    public static void reportEvent(String errorCode, String errorMsg, String errorLocation, int platform, String url, String data, int interceptError) {

    }


}
