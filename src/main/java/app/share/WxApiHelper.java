/*
 * Holds process-wide WeChat SDK state: the app id and one shared IWXAPI instance. register has to
 * run first. It picks the app id from the package name, then creates and registers the API.
 * sendAuthRequest does nothing until that has happened. isWeChatInstalled asks the SDK first and
 * falls back to a PackageManager lookup of the WeChat package.
 */
package app.share;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public abstract class WxApiHelper {
    public static String appId = "WECHAT_APP_ID_PLACEHOLDER_1";
    public static IWXAPI api;

    /**
     * 获取 IWXAPI 实例
     */
    public static IWXAPI getApi() {
        return api;
    }

    /**
     * 注册微信（必须在使用微信功能前调用）
     */
    public static void register(Context context) {

        // Any other package name leaves appId unchanged, which is the first id unless an earlier
        // call set another.
        switch (context.getPackageName()) {
            case "com.zenravio.zysankuoflb":
                appId = "WECHAT_APP_ID_PLACEHOLDER_1";
                break;
            case "com.zenravio.zysankuoflb2":
                appId = "WECHAT_APP_ID_PLACEHOLDER_2";
                break;
            case "com.zenravio.zysankuoflb3":
                appId = "WECHAT_APP_ID_PLACEHOLDER_3";
                break;
        }

        // Only the first call builds the API; later calls may change appId but keep the instance
        // made with the earlier id.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, appId, false);
            api.registerApp(appId);
        }
    }

    /**
     * 检查是否已安装微信
     * @param context 上下文
     * @return true: 已安装, false: 未安装
     */
    public static boolean isWeChatInstalled(Context context) {
        // 方法1：优先使用微信官方 API
        if (api.isWXAppInstalled()) {
            return true;
        }

        // 方法2：备选方案 - 使用 PackageManager 检查
        PackageManager pm = context.getPackageManager();
        // Reached only when the SDK reports WeChat as absent; a NameNotFoundException confirms it
        // is not installed.
        try {
            pm.getPackageInfo("com.tencent.mm", 0);
            return true; // 包名存在，说明已安装
        } catch (PackageManager.NameNotFoundException e) {
            return false; // 包名不存在，说明未安装
        }
    }

    /**
     * 微信登录（发送授权请求）
     */
    public static void sendAuthRequest() {
        // Before register there is no API, so the request is silently dropped.
        if (api == null) return;

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_jlsdk";
        api.sendReq(req);
    }
}
