/*
 * Android entry point of the hub. onCreate fills the shared static appState and storagePath before
 * any activity exists, reading the screen size, agent attributes and page registry. It then
 * registers ActivityTracker, which keeps appState's activity references current for code that runs
 * without a Context.
 */
package com.belvivo.kibistore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.belvivo.kibistore.aty.BaseActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.boot.Config;
import app.concurrent.WorkerThread;
import app.http.AssetReader;
import app.session.AppSession;
import app.session.CallbackEntry;
import app.support.log.ResourceUtil;
import app.view.Dimens;
import json.Attributes;
import json.JsonParser;
import jsvalue.JsonValues;
import resources.StringIds;

/**
 * The hub's application: the shared app state (current and top activity, screen size, agent attributes, the page
 * registry), the storage path and the script worker pools.
 */
public class KibiApplication extends Application {
    /**
     * Static and created on class load, so every activity and helper reads the same session.
     */
    public static AppSession appState = new AppSession();
    public static String storagePath = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so later helpers using appState.context find the application.
        appState.context = this;
        storagePath = getFilesDir().getAbsolutePath();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        appState.setWidth(dm.widthPixels);
        appState.setHeight(dm.heightPixels);
        // Set here so pages built by any activity convert dp with the real density.
        Dimens.density = dm.density;
        Config.referer = getString(StringIds.URL_Pay_wxh5_Referer);
        byte[] agent = AssetReader.readAssetBytes(this, "agent.json");
        // A missing agent.json leaves appState.attributes as it was.
        if (agent != null) appState.attributes = JsonParser.parseAttributes(new String(agent, StandardCharsets.UTF_8));
        WorkerThread.preallocate(2, 1, 1);
        loadPages();
        // Registered last, but still before the first activity is created, so every activity
        // passes through the tracker.
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    /**
     * Registers each page shipped as assets/ui/NAME.page.json ({"layout": page, "data": object}) under NAME, with
     * its compiled module assets/ui/NAME.json.
     */
    public void loadPages() {
        try {
            // One try wraps the whole loop, so an IOException on one page stops all pages after it
            // from loading.
            String[] files = getAssets().list("ui");
            if (files == null) return;
            for (String file : files) {
                // Skips every other asset, including the NAME.json modules, which are read
                // alongside their page.
                if (!file.endsWith(".page.json")) continue;
                // For example, "shop.page.json" becomes the name "shop".
                String name = file.substring(0, file.length() - ".page.json".length());
                Attributes page = JsonParser.parseAttributes(ResourceUtil.readAssetText(this, "ui", file));
                String module = ResourceUtil.readAssetText(this, "ui", name + ".json");
                // The data object is turned into text with String.valueOf and parsed again into
                // script values; a missing "data" becomes the text "null".
                appState.putCallback(name, new CallbackEntry(name, page.getAttributes("layout"),
                        JsonValues.parse(String.valueOf(page.get("data"))), module));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps appState.topActivity (any activity) and appState.currentActivity (the hub page in front) up to date.
     */
    public static class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // A newly created activity counts as top even before it resumes.
            appState.topActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            appState.topActivity = activity;
            // Only hub pages become current, so a non-hub activity in front leaves the last hub
            // page as current.
            if (activity instanceof BaseActivity) appState.currentActivity = (BaseActivity) activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Clears only when the dying activity is still the one recorded, so destroying an
            // older activity after a newer one resumed keeps the newer.
            if (appState.currentActivity == activity) appState.currentActivity = null;
            if (appState.topActivity == activity) appState.topActivity = null;
        }
    }
}
