/*
 * Alternate launcher with no splash UI: onCreate at once builds an Intent for GameActivity with
 * game 698, version 1, and a patch directory under external storage. It adds the agent, channel
 * and sdkver attributes, starts the game and finishes itself. The flow mirrors doNaviToGame in
 * SDKFunction, but with fixed values.
 */
package com.sdk.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import androidx.activity.ComponentActivity;

import com.belvivo.kibistore.KibiApplication;

import java.io.File;
import java.util.Objects;

import com.game.activity.GameActivity;
import app.support.log.ExternalFileStore;

import json.Attributes;

public class SplashActivity2 extends ComponentActivity {


    public Activity activity;



    /**
     * Launches GameActivity at once with a fixed game: app id 698, version 1, asset path "698/1/".
     */
    public void launchGame() {
        String AppName = activity.getResources().getString(activity.getResources().getIdentifier("app_name_en", "string", activity.getPackageName()));
        String path;
        // Below API 23 the path sits in shared external storage under the app_name_en folder.
        // Otherwise it is the app's own external files directory for that name, which must not be
        // null or requireNonNull throws.
        if (activity.getApplicationInfo().targetSdkVersion < android.os.Build.VERSION_CODES.M) {
            path = Environment.getExternalStorageDirectory() + "/" + AppName + "/";
        } else {
            File file = activity.getExternalFilesDir(AppName);

            Objects.requireNonNull(file);
            path = file.getAbsolutePath() + "/";
        }

        Class<?> mch = null;
        try {
            mch = GameActivity.class;
            // Reading the static loadFlag forces GameActivity's class initialization here, inside
            // the try, before the Intent is built.
            int flag = GameActivity.loadFlag;
        } catch (Exception e) {
            e.printStackTrace();
            mch = null;
        }
        Intent intent = new Intent(SplashActivity2.this, mch);

        String assetPath = "698" + "/" + "1" + "/";
        intent.putExtra("assetPath", assetPath);
        intent.putExtra("patchDirectory", path + "/" + assetPath);
        // Unlike doNaviToGame, Orientation, GameAppid and GameVersion are put as ints here, so the
        // receiving activity gets int extras rather than strings.
        intent.putExtra("Orientation", 0); //横竖屏
        intent.putExtra("GameAppid", 698); //游戏Appid
        intent.putExtra("GameVersion", 1); //游戏版本

        Attributes a = KibiApplication.appState.attributes;
        int agent = a.getInt("agent");
        int channel = a.getInt("channel");

        intent.putExtra("Agent", agent);
        intent.putExtra("Channel", channel);
        intent.putExtra("sdkver", a.getInt("sdkver"));
        ExternalFileStore.writeExternalFile("startgame", "698");
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        launchGame();

    }
}
