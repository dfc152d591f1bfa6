package app.session;

import android.app.Activity;

import com.belvivo.kibistore.aty.BaseActivity;

import json.Attributes;

import java.util.HashMap;
import java.util.Map;

public class AppSession {
    public BaseActivity activity;

    public int requestCode;

    public Map callbacks;

    public Attributes bridge;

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

    public Activity getActivity() {
        if (activity != null) {
            return activity;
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

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public CallbackEntry getCallback(String action) {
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

    public void setStatusBarHeight(int statusBarHeight) {
        bridge.putInt("statusbar_h", statusBarHeight);
    }
}
