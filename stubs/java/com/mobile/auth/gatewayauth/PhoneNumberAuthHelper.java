package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the phone-number sign-in SDK, whose carrier gateway is not available here. It answers through the
 * listener as the SDK does: checkEnvAvailable reports the environment usable (600024); getLoginToken shows a
 * sign-in page (a dialog) whose login button answers 600000 with a new token and whose cancel answers 700000
 * through onTokenFailed.
 */
public class PhoneNumberAuthHelper {
    public static final int SERVICE_TYPE_LOGIN = 2;
    public static final String CODE_ENV_OK = "600024", CODE_SUCCESS = "600000", CODE_CANCEL = "700000";
    public static PhoneNumberAuthHelper instance;

    public TokenResultListener listener;
    public String authSdkInfo;
    public AuthUIConfig uiConfig;
    public AuthUIControlClickListener clickListener;
    public AlertDialog loginPage;
    public final Reporter reporter = new Reporter();

    public static class Reporter {
        public boolean loggerEnabled;

        public void setLoggerEnable(boolean enabled) {
            loggerEnabled = enabled;
        }
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) instance = new PhoneNumberAuthHelper();
        instance.listener = listener;
        return instance;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public void setAuthSDKInfo(String info) {
        authSdkInfo = info;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        uiConfig = config;
    }

    /**
     * The listener is kept but never told of taps here, unlike the SDK, which calls it from its
     * page.
     */
    public void setUIClickListener(AuthUIControlClickListener listener) {
        clickListener = listener;
    }

    /**
     * These three calls do nothing here; in the SDK they change how its sign-in page is shown.
     */
    public void keepAuthPageLandscapeFullSreen(boolean keep) {
    }

    public void keepAllPageHideNavigationBar() {
    }

    public void expandAuthPageCheckedScope(boolean expand) {
    }

    public void checkEnvAvailable(int serviceType) {
        answer(true, answer(CODE_ENV_OK, null));
    }

    /**
     * timeoutMs is not used here, so the dialog waits for a tap however long that takes.
     */
    public void getLoginToken(Context context, int timeoutMs) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loginPage = new AlertDialog.Builder(context).setTitle("一键登录")
                    .setPositiveButton("登录", (d, w) -> answer(true, answer(CODE_SUCCESS, UUID.randomUUID().toString())))
                    .setNegativeButton("取消", (d, w) -> answer(false, answer(CODE_CANCEL, null)))
                    .setCancelable(false).create();
            if (!(context instanceof Activity) || !((Activity) context).isFinishing()) loginPage.show();
        });
    }

    public void quitLoginPage() {
        if (loginPage != null) loginPage.dismiss();
    }

    String answer(String code, String token) {
        try {
            JSONObject o = new JSONObject().put("code", code).put("requestId", UUID.randomUUID().toString());
            if (token != null) o.put("token", token);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void answer(boolean success, String json) {
        if (listener == null) return;
        if (success) listener.onTokenSuccess(json);
        else listener.onTokenFailed(json);
    }
}
