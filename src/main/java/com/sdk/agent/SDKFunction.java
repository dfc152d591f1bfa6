/*
 * Native side of the script bridge: it handles tracking events, launching a downloaded game, and
 * restarting the app at the splash screen. Besides their arguments, the handlers read shared state
 * from KibiApplication.appState (current or top activity, attributes), so that state must be
 * filled before the script calls in. DataTracking takes a positional array: event name, enabled
 * flag, then any number of extra properties. doNaviToGame and restartApp both end by finishing the
 * activity they started from.
 */
package com.sdk.agent;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.game.activity.GameActivity;
import com.belvivo.kibistore.KibiApplication;
import com.belvivo.kibistore.aty.BaseActivity;

import app.device.DeviceInfo;
import app.game.SdkBridge;
import app.jsbridge.NativeBridge;
import app.jsbridge.ScriptInterpreter;
import app.support.log.AppLogger;
import app.support.log.ExternalFileStore;

import json.Attributes;

import app.track.DataTracker;

import resources.ids.AnimationIds;

import jsvalue.JsonReader;

public class SDKFunction extends NativeBridge {
    public SDKFunction(ScriptInterpreter interpreter) {
        super(interpreter);
    }

    /**
     * Converts elements from (inclusive) to to (exclusive) into plain objects, placing element j
     * at index j - from. With size 5, from 2 and to 5 the copy has 3 slots holding elements 2, 3
     * and 4. A to smaller than from gives a negative length and throws.
     */
    private Object[] copyOfRange(JsonReader original, int from, int to) {
        int newLength = to - from;
        Object[] copy = new Object[newLength];
        for (int i = 0, j = from; j < to && j <= original.size(); i++, j++) {
            copy[i] = original.get(j).asValue().toObject();
        }
        return copy;
    }

    @Override
    public void DataTracking(JsonReader param) {
        // Element 0 is the event name and element 1 the enabled flag; everything from index 2
        // onward becomes props.
        String event = param.get(0).asString();
        boolean enabled = param.get(1).asBoolean();
        Object[] rest = new Object[param.size() - 2];
        Object[] props = copyOfRange(param, 2, param.size());
        // ctx is whatever activity is current and is passed to getSafeOaid and trackEvent as it
        // is.
        BaseActivity ctx = KibiApplication.appState.currentActivity;
        String oaid = DeviceInfo.getSafeOaid(ctx);
        // getGlobal must return an Integer: the cast throws on any other type and on null. The
        // values are sent to the tracker as decimal strings.
        int agent = (int) ScriptInterpreter.getGlobal("agent");
        int channel = (int) ScriptInterpreter.getGlobal("channel");
        DataTracker.trackEvent(ctx, enabled, event, "" + agent, "" + channel, oaid, props);

    }


    @Override
    public void doNaviToGame(String arg0, String arg1, String arg2) {
        AppLogger.logInfo("开始拉起游戏");
        String path = KibiApplication.storagePath;

        String gameAppid = arg0;
        String gameVersion = arg1;
        String Orientation = arg2;
        // For appid "g1" and version "3" this gives "g1/3/", and patchDirectory becomes
        // storagePath + "/g1/3/".
        String assetPath = gameAppid + "/" + gameVersion + "/";
        BaseActivity ctx = KibiApplication.appState.currentActivity;//需要当前界面启动

        // Without a current activity there is nothing to start the game from, so the call returns
        // with no log line.
        if (ctx == null) {
            return;
        }

        Intent intent = new Intent(ctx, GameActivity.class);
        intent.putExtra("assetPath", assetPath);
        intent.putExtra("patchDirectory", path + "/" + assetPath);
        intent.putExtra("Orientation", Orientation); //横竖屏
        intent.putExtra("GameAppid", gameAppid); //游戏Appid
        intent.putExtra("GameVersion", gameVersion); //游戏版本

        // Agent, channel and sdkver come from the app attributes here, not from the script globals
        // that DataTracking reads.
        Attributes a = KibiApplication.appState.attributes;
        int agent = a.getInt("agent");
        int channel = a.getInt("channel");

        intent.putExtra("Agent", agent);
        intent.putExtra("Channel", channel);
        intent.putExtra("sdkver", a.getInt("sdkver"));
        // Passes the app id to writeExternalFile under the name "startgame" before the activity
        // switch.
        ExternalFileStore.writeExternalFile("startgame", gameAppid);

        // A zero transition is set before startActivity and the fade pair after it. finish then
        // removes the launching activity, so it is not left under the game.
        ctx.overridePendingTransition(0, 0);
        ctx.startActivity(intent);
        ctx.overridePendingTransition(AnimationIds.fade_in, AnimationIds.fade_out);
        ctx.finish();
    }

    @Override
    public void restartApp() {
        AppLogger.logInfo("restartApp.....");
        // Prefers the top activity from app state and falls back to SdkBridge.currentActivity; if
        // both are null the restart is abandoned with a log line.
        Activity mContext = KibiApplication.appState.getTopActivity();
        if (mContext == null){
            mContext = SdkBridge.currentActivity;
        }
        if (mContext == null) {
            AppLogger.logInfo("restartApp fail");
            return;
        }
        //回到splash
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.killBackgroundProcesses(mContext.getPackageName());

        // Built from the application context and started with CLEAR_TASK | NEW_TASK, so the splash
        // becomes the root of a fresh task and the activities already in that task are removed.
        Intent intent = new Intent(mContext.getApplicationContext(), SplashActivity.class);
        // 添加标志以清除消息堆栈并创建一个新的活动
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        // 启动新的启动页
        mContext.startActivity(intent);

        // 结束当前的活动
        mContext.finish();
    }
}
