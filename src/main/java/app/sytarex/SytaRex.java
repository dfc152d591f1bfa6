/*
 * Wraps a one-tap phone number login helper. init stores the activity, picks the auth key by
 * package name, builds the token listener, obtains the helper and styles its login page.
 * checkEnvironment and requestLoginToken then drive the helper, and their results come back
 * through the listener, which maps result codes onto SdkBridge result, success or failure calls.
 * The static activity is read by requestLoginToken and the page config, so init must run before
 * either. Without a helper, checkEnvironment reports failure while requestLoginToken does nothing.
 */
package app.sytarex;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.widget.ImageView;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import app.game.DebugLog;
import app.game.SdkBridge;

public class SytaRex {
    /**
     * Default key; init overwrites it only when the package name matches one of its cases,
     * otherwise this value is kept.
     */
    public static String authInfo ="vNzdeJ+V7mN6lTTN30fDrfSkyERgQbmyDHg44OBNbTMHeNxu7y2l/VWchNKxUObasrARusD34WVgcNQ8v0mYcjs1ENHoekRyoNM7ckGaYFZA+IcUZe4WVxrlqFJqlSX9i80Oa2nci1a65uv7RDAzmHLUP+3r0txji/imBXfB7z0SGxH5JfilJT/vi6ZpXDE8KdGeDsdCCGyrKYq1g4SlAOmdL7AEf+aL3NraQbvyAu6GSmriFohhFCep/pyF3iyWK8crW7SGp8Vgjeix5DcxCFHj3aLjVM6gN6OgzQhaQ/CTEnEacJSigT==";
    public PhoneNumberAuthHelper authHelper;
    public TokenResultListener tokenListener;
    public ProgressDialog loadingDialog;
    /**
     * Static, so it is shared by all instances; it is assigned only in init and read when a token
     * is requested and when the page is configured.
     */
    public static Activity activity;

    /**
     * Receives each click event the login page reports, as registered in applyAuthUIConfig, and
     * only logs its type; context and params are not used.
     */
    public static void handleUiClick(String type, Context context, String params) {
        DebugLog.log(type);
    }


    public SytaRex(){
    }
    /**
     * The check's outcome comes back through tokenListener, where code 600024 becomes success;
     * only a missing helper is reported here, as a failure.
     */
    public void checkEnvironment(){
        if(authHelper != null){
            authHelper.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN);
        }else{
            SdkBridge.instance.setStateFailed();
        }
    }
    /**
     * Opens the login page on the stored activity with timeOut passed straight through; does
     * nothing until init has produced a helper.
     */
    public void requestLoginToken(int timeOut){
        if(authHelper != null)
        {
            authHelper.getLoginToken(activity, timeOut);
        }
    }
    /**
     * Does nothing while loadingDialog is null.
     */
    public void dismissLoading(){
        Dialog dialog = loadingDialog;
        if(dialog != null)
        {
            dialog.dismiss();
        }
    }
    /**
     * Must run first, because the other calls depend on the activity, the listener and the helper
     * it sets up.
     */
    public void init(Activity activity){
        SytaRex.activity = activity;
        // Pick the SDK key that belongs to this package
        switch (activity.getPackageName()){
            case "com.zenravio.zysankuoflb":
                authInfo ="6fgjIC3hWSnmfTKWFDiYj5/1cmOWZ9vZKn2UqpSR2qr/lWff0KiBdc3eq9JMqIItMDcM85K0ulEuVniRpuOK2/YCEiQV1Cvt67o4AtphfQBXZhSXYdGczejcv23uzFdBlOL4aHqQwhlRio7IauShKt2WDq82Lkc0fDvcMxtGD49AMD9IsZvV2I0COI63vYkoshsp5qIx8e/cvnwUI8JzwhoAQeB5GbVMyWlTYwPqohQX9K+sLLxtkGJSiatMDGz9C0O9meWE8T/2wp0MKFb8ds3DTyxCAkmjaqEveHjzM96i27U2ZbpDHE==";
                break;
            case "com.zenravio.zysankuoflb2":
                authInfo ="vNzdeJ+V7mN6lTTN30fDrfSkyERgQbmyDHg44OBNbTMHeNxu7y2l/VWchNKxUObasrARusD34WVgcNQ8v0mYcjs1ENHoekRyoNM7ckGaYFZA+IcUZe4WVxrlqFJqlSX9i80Oa2nci1a65uv7RDAzmHLUP+3r0txji/imBXfB7z0SGxH5JfilJT/vi6ZpXDE8KdGeDsdCCGyrKYq1g4SlAOmdL7AEf+aL3NraQbvyAu6GSmriFohhFCep/pyF3iyWK8crW7SGp8Vgjeix5DcxCFHj3aLjVM6gN6OgzQhaQ/CTEnEacJSigT==";
                break;
            case "com.zenravio.zysankuoflb3":
                authInfo ="LCMyAup+AlYwU0eGw6ZPFKKiraKAylizy2tYl698/8zaSUu2KDFPrmKK8iVx/bBoCERziwgeqWBN7T/zPkTARTqwDVcoThbs68YOXWhcqg6H8eOBRtHVdMctouaHP8m9L7fDnseT6F2PeLH62WgzH2+OX4KTwxu8I4lDGbSGI/NdDdjUH5uoXxTFk8MraSDX1zYMT/eOvRwoMVX2Up3zb6vxZJfzdm1llaaJff+m2xC77yk/o8Cd5JUkgBEoL6RCoqx1OC2NXIYLNvaSFYlCMhU5OvgRMxKNo0/vd/6HOxF6G+YmMlsdoL==";
                break;
        }
        // The listener must exist before getInstance, which receives it, so that all later
        // callbacks reach this class.
        createTokenListener();
        authHelper = PhoneNumberAuthHelper.getInstance(activity, tokenListener);
        if (authHelper != null) {
            // The key is set before any environment check or token request can use the helper.
            authHelper.setAuthSDKInfo(authInfo);
            configAuthPage();
        }else{
            // The bridge may not exist yet, so failure is reported only when it does.
            if(SdkBridge.instance != null){
                SdkBridge.instance.setStateFailed();
            }
        }
    }
    /**
     * Requires a non-null authHelper; init calls it only after checking. The page style is applied
     * first, then the page is kept landscape full screen with the navigation bar hidden.
     */
    public final void configAuthPage(){
        applyAuthUIConfig();
        authHelper.keepAuthPageLandscapeFullSreen(true);
        authHelper.keepAllPageHideNavigationBar();
        authHelper.expandAuthPageCheckedScope(true);
    }

    public void closeLoginPage(){
        if(authHelper != null){
            DebugLog.log("注销登录页面");
            authHelper.quitLoginPage();
        }
    }
    /**
     * Routes every helper result onto SdkBridge; any code it does not recognise is treated as a
     * failure.
     */
    public final void createTokenListener(){
        tokenListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                try {
                    TokenRet ret = TokenRet.fromJson(s);
                    int into = -1;
                    // Maps the result code to a local branch: 600000 goes to 2, 600001 to 1,
                    // 600024 to 0; any other code leaves -1 and falls to the default failure
                    // branch.
                    switch (ret.getCode()) {
                        case "600000":
                            into = 2;
                            break;
                        case "600001":
                            into = 1;
                            break;
                        case "600024":
                            into = 0;
                            break;
                    }
                    switch (into) {
                        case 0:
                            if(SdkBridge.instance != null){
                                SdkBridge.instance.setStateSuccess();
                            }
                            break;
                        case 1:
                            dismissLoading();
                            break;
                        case 2:
                            // A token was delivered, so the login page is closed before the result
                            // is handed on.
                            closeLoginPage();
                            // The request id is forwarded as the first result element under the
                            // name openid, followed by the token and the login tag. setResult runs
                            // before setStateSuccess, so the result is already in place when
                            // success is signalled.
                            String openid = ret.getRequestId();
                            String token = ret.getToken();
                            if(SdkBridge.instance != null){
                                SdkBridge.instance.setResult(new Object[]{openid,token,"onkeyLogin"});
                                SdkBridge.instance.setStateSuccess();
                            }
                            break;
                        default:
                            if(SdkBridge.instance != null){
                                SdkBridge.instance.setStateFailed();
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTokenFailed(String s) {
                DebugLog.log(s);
                dismissLoading();
                closeLoginPage();
                if(SdkBridge.instance != null){
                    SdkBridge.instance.setStateFailed();
                }
            }
        };
    }

    /**
     * Requires authHelper and the static activity to be set. Offsets, widths and heights go
     * through dpToPx, so the 150 by 100 dp dialog is sized in device pixels, while the number,
     * button and slogan text sizes are passed as plain dp values.
     */
    public final void applyAuthUIConfig(){
        authHelper.setUIClickListener((type, context, params) -> handleUiClick(type, context, params));
        // Links three app agreements; the connector texts and operator index 2 place the carrier
        // agreement among them, and setPrivacyState(false) leaves the agreement checkbox unchecked
        // at first.
        AuthUIConfig.Builder config = new AuthUIConfig.Builder()
                 .setAppPrivacyOne("《隐私协议》", "https://www.gamestudio.example/support/1.html")
                .setAppPrivacyTwo("《儿童隐私协议》", "http://www.gamestudio.example/support/3.html")
                .setAppPrivacyThree("《用户协议》", "http://www.gamestudio.example/support/2.html")
                .setAppPrivacyColor(-7829368, Color.parseColor("#002E00"))
                .setPrivacyConectTexts(new String[]{",", "", "和"})
                 .setPrivacyOperatorIndex(2)
                 .setPrivacyState(false)
                 .setNavHidden(true)
                 .setNavReturnHidden(true)
                 .setDialogBottom(false)
                 .setProtocolAction("com.aliqin.mytel.protocolWeb")
                 .setPackageName(activity.getPackageName())
                 .setNavColor(Color.TRANSPARENT)
                 .setWebNavColor(Color.BLUE)
                 .setSwitchOffsetY_B(DpUtil.dpToPx(activity, 23))
                 .setSwitchAccHidden(false).setSwitchAccText("其他手机号码登录")
                 .setSwitchAccTextSizeDp(DpUtil.dpToPx(activity, 4))
                 .setSwitchAccTextColor(Color.GRAY)
                 .setLogoHidden(false)
                 .setLogoOffsetY(0)
                 .setLogoImgPath("login_logo").setLogoWidth(DpUtil.dpToPx(activity, 50)).setLogoHeight(DpUtil.dpToPx(activity, 25)).setLogoScaleType(ImageView.ScaleType.FIT_CENTER)
                 .setNumFieldOffsetY(DpUtil.dpToPx(activity, 26)).setNumberSizeDp(17)
                 .setLogBtnWidth((DpUtil.dpToPx(activity, 100))).setLogBtnMarginLeftAndRight(15)
                 .setLogBtnHeight(DpUtil.dpToPx(activity, 15)).setLogBtnTextSizeDp(16).setLogBtnBackgroundPath("login_btn_bg")
                 .setLogBtnOffsetY(DpUtil.dpToPx(activity, 40))
                 .setSloganText("为了您的账号安全，请先绑定手机号").setSloganOffsetY(DpUtil.dpToPx(activity, 33)).setSloganTextSizeDp(11)
                 .setPageBackgroundPath("dialog_page_background")
                 .setAuthPageActIn("in_activity", "out_activity")
                 .setAuthPageActOut("in_activity", "out_activity")
                    .setVendorPrivacyPrefix("《")
                    .setVendorPrivacySuffix("》")
                 .setDialogWidth(DpUtil.dpToPx(activity, 150))
                 .setDialogHeight(DpUtil.dpToPx(activity, 100))
                 .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The builder has no effect until it is created and handed to the helper, which happens
        // here.
        authHelper.setAuthUIConfig(config.create());
    }
}
