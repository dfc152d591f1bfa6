/*
 * Holds per-session UI state: the current and top activities, screen size, attribute maps,
 * callbacks keyed by action, and a bridge into the current page's script interpreter. Fields are
 * public and set from outside. Getters return them as stored, with defaults of null and 0, and
 * requestCode starts at -1.
 */
package app.session;

import android.app.Activity;
import android.content.Context;

import com.belvivo.kibistore.aty.BaseActivity;

import app.jsbridge.ScriptInterpreter;

import json.Attributes;

import java.util.HashMap;
import java.util.Map;

public class AppSession {
    public BaseActivity currentActivity;
    public Activity topActivity;
    public Context context;
    public Attributes attributes = new Attributes();
    public Attributes dimens = new Attributes();
    public final Bridge bridge = new Bridge();
    public int navigationBarHeight;

    public int requestCode;

    /**
     * Maps an action name to its CallbackEntry; putCallback replaces any entry for the same
     * action, and findCallback returns null for unknown actions.
     */
    public Map callbacks;

    public int flags;

    public int width;

    public int height;

    public boolean loaded = false;

    public final Map extras = new HashMap();
    public final Map pending = new HashMap();

    public AppSession() {
        requestCode = -1;
        callbacks = new HashMap();
    }

    public void clearCallbacks() {
        callbacks.clear();
    }

    /**
     * Returns currentActivity, never topActivity, so the result is null until currentActivity is
     * set.
     */
    public Activity getActivity() {
        if (currentActivity != null) {
            return currentActivity;
        }
        return null;
    }

    public String getBaseUrl() {
        return "https://service.example/qfj/1000";
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public CallbackEntry findCallback(String action) {
        return (CallbackEntry) callbacks.get(action);
    }

    public void putCallback(String action, CallbackEntry entry) {
        callbacks.put(action, entry);
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Stored in dimens under statusbar_h instead of a field, unlike the navigation bar height.
     */
    public void setStatusBarHeight(int statusBarHeight) {
        dimens.putInt("statusbar_h", statusBarHeight);
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    public int getNavigationBarHeight() {
        return navigationBarHeight;
    }

    /**
     * What the downloaders call back through: the current hub page's VM.
     */
    public class Bridge {
        /**
         * Reads vm from currentActivity at call time, so it follows page changes, and throws
         * NullPointerException while no current activity is set.
         */
        public ScriptInterpreter getInterpreter() {
            return currentActivity.vm;
        }

        /**
         * Does nothing when there is no current activity or no function name.
         */
        public void invokeCallback(String page, String function) {
            if (currentActivity != null && function != null) currentActivity.runVm(page, function);
        }
    }
}
