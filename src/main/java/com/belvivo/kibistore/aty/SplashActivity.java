/*
 * Shows a fixed splash layout, then after SPLASH_MS starts the activity class given by
 * setActivityInstance and finishes itself. setActivityInstance has to be called before the delay
 * runs out, or nothing is opened.
 */
package com.belvivo.kibistore.aty;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.resource.LayoutIds;
import app.support.log.AppLogger;

/**
 * The hub's splash: it shows the splash layout for a moment, then opens the activity set as its next one.
 */
public class SplashActivity extends AppCompatActivity {
    public static final int SPLASH_MS = 1000;
    /**
     * Only its class is used; the instance itself is never shown.
     */
    public Activity activityInstance;

    public void setActivityInstance(Activity next) {
        activityInstance = next;
    }

    public void showSplashLayout(String name) {
        setContentView(LayoutIds.activity_splash);
        AppLogger.logInfo("splash then " + name);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Skips the switch if the splash is already closing or no next activity was set.
            if (isFinishing() || activityInstance == null) return;
            // Starts a new instance of that class rather than returning to the given one.
            startActivity(new Intent(this, activityInstance.getClass()));
            // Finishing keeps the splash out of the back stack.
            finish();
        }, SPLASH_MS);
    }
}
