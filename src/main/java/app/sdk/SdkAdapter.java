/*
 * Base class for platform SDK integrations. The host first calls appAttachBaseContext and
 * appOnCreate to hand over the activity and the SdkBridge, then forwards activity lifecycle
 * callbacks, which do nothing by default, and game events such as login, pay, exit and role
 * reports, which every subclass must implement.
 */
package app.sdk;

import android.app.Activity;
import android.content.Intent;

import crashreport.model.ReportDetail;
import crashreport.model.ReportInfo;
import app.game.SdkBridge;

public abstract class SdkAdapter {
    /**
     * null until appAttachBaseContext is called.
     */
    public Activity activity;
    /**
     * null until appOnCreate is called; a subclass must not use it before then.
     */
    public SdkBridge platform;
    //平台TAG
    public static final String TAG = "SdkInvoker";

    public void appAttachBaseContext(Activity appActivity) {
        activity = appActivity;
    }

    public abstract void CreateRole(Object[] params);

    // 应用启动的时候调用
    public void appOnCreate(SdkBridge platform) {
        this.platform = platform;
    }

    public abstract void GuidEnd(Object[] params);

    public abstract void Initialize(Object[] params);

    public void onCreate() {
        // onCreate
    }

    public abstract void RoleNameChange(Object[] params);

    public void onRegister(Object[] params) {
        // 默认空实现
    }

    public abstract void SelectService(Object[] params);

    public void onStart() {
        // onStart
    }

    public abstract void SetPlatformExtra(Object[] params);

    public void onResume() {
        // onResume
    }

    /**
     * doAction runs a named command with its arguments, while doAction_cover takes the same inputs
     * and returns a boolean result.
     */
    public abstract void doAction(String cmd, Object[] parameters);

    public abstract boolean doAction_cover(String cmd, Object[] parameters);

    public void onPause() {
        // onPause
    }

    public abstract void exit(ExitCallback callback);

    /**
     * Receives an ArgsBuilder together with the game id and user name, and returns a flat string
     * array.
     */
    public abstract String[] getGlobalVarStr(ArgsBuilder params, String gameId, String userName);

    public void onStop() {
        // onStop
    }

    public abstract void login(String callBack);

    public abstract void logout();

    public void onRestart() {
        // onRestart
    }

    public abstract void onCreateRole(ReportDetail report);

    public abstract void onLevelUP(ReportDetail reportInfo);

    public void onDestroy() {
        // onDestroy
    }

    public abstract void pay(ReportInfo report);


    /**
     * 重新初始化SDK
     */
    public abstract void reInitialize();

    public abstract void submitGameInfo(ReportDetail report);

    public abstract void switchAccount();

    public void onNewIntent(Intent intent) {
        // onNewIntent
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

}
