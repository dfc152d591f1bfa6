/*
 * Adapts a game's command-driven SDK interface: the game sends string IDs to doAction_cover, which
 * routes each to a handler that reports back through the inherited platform object by setting it
 * busy, optionally filling platform.result, then marking success or failure. Role and server
 * fields are updated from the game's role, level and server callbacks and kept in this instance.
 * onCreate reads the report address, posts a one-time activation report when the agent id is
 * "805", and creates the one-key login helper. Device identifiers are gathered by the getSDK*
 * helpers, and SDK_getLogData flattens them into one key/value array.
 */
package com.sdk.agent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.device.DeviceInfo;
import app.game.DebugLog;
import app.game.PrefStore;
import app.game.SdkBridge;
import app.sytarex.SytaRex;
import app.sdk.ArgsBuilder;
import app.sdk.ExitCallback;
import app.sdk.SdkAdapter;
import crashreport.model.ReportDetail;
import crashreport.model.ReportInfo;
import network.HttpClientUtil;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Results go back to the game through the inherited platform object rather than through return
 * values, so a handler that only calls setStateBusy leaves the caller waiting on a later callback.
 */
public class Agent_impl extends SdkAdapter {
    /**
     * Command IDs that doAction_cover matches case-insensitively; the string values are what the
     * game sends, and they need not match the field names (deviceInfo holds "SDK_getLogData").
     */
    final String deviceInfo = "SDK_getLogData";
    final String share = "ShareToWX";
    final String showServicer = "ShowServicer";
    final String userCenter = "UserCenter";
    final String channelID = "ChannelId";
    final String OaId = "OaId";
    final String AaId = "AaId";
    final String VaId = "VaId";
    final String AnId = "AnId";
    final String AccountId = "AccountId";
    final String DistinctId = "DistinctId";
    final String SDKUUID = "SdkUuid";
    final String ExtendId = "ExtendId";
    final String GameLogin = "GameLogin";
    final String isShowUserCenter = "isShowUserCenter";
    final String currentChannel = "CurrentChannel";
    final String SetProductId = "SetProductId";
    final String SdkUid = "SdkUid";
    final String OpenLoginFailCount = "OpenLoginFailCount";
    final String setGoogleProductId = "setGoogleProductId";


    /**
     * sdkuids starts empty and is what the SdkUid command returns; initGoogleProductId keeps the
     * last id passed to setGoogleProductId.
     */
    String sdkuids = "", initGoogleProductId;
    /**
     * sdk_init is one of the two flags that initSuccess needs before it reports success;
     * isSetGoogleProductid records that setGoogleProductId has stored an id.
     */
    boolean sdk_init, isSetGoogleProductid;
    /**
     * Holds the raw first argument of the OpenLoginFailCount command as text.
     */
    String isOpenLoginFail = "false";
    /**
     * Default identifier values copied into SDK_getLogData; position_id starts as "0" and the
     * others as empty strings.
     */
    String m_idfa = "", m_idfv = "", m_position_id = "0", m_account_id = "", m_distinctId = "";
    /**
     * loginFailNum defaults to 3 until isOpenLoginFailCount parses a new count.
     */
    int loginFailNum = 3, role_vip = 1;
    /**
     * Server and role state written by onCreateRole, SelectService, submitGameInfo, CreateRole and
     * onLevelUP; the latest call wins.
     */
    String server_id = "", server_name = "";
    String role_lev = "", role_creatRole = "";
    String role_id = "", role_name = "", role_lingshi = "0", role_zhanli = "1000";
    /**
     * isSeleServer is set by SelectService; isReStartGame by submitGameInfo; isGameLogin by
     * GameLogin; game_init pairs with sdk_init for initSuccess.
     */
    boolean isReStartGame, isSeleServer,isGameLogin,game_init;
    /**
     * Stays null until onCreate; hasSytaRex and login("onekey") call it directly, so they require
     * onCreate to have run first.
     */
    SytaRex aliSytaRex;

    /**
     * Sets busy, preloads oaid from the cached PrefStore entry ("jlgameoaid"/"oaid"), then waits
     * for the MsaInitializer callback. Success and the result array are reported only from that
     * callback, so the caller stays busy until it fires.
     */
    private void getOAid(Object[] args) {
        platform.setStateBusy();
        oaid = PrefStore.getString(activity, "jlgameoaid", "oaid");
        // Runs when the identifier supplier is ready; the fresh OAID replaces the cached value in
        // the shared oaid field.
        MsaInitializer.init(activity, true, true, true, supplier -> {
            oaid = supplier.getOAID();
            SdkUtils.prepare(activity, activity);
            // Saving the value lets synchronizationActive and later launches read it before this
            // callback has run again.
            PrefStore.putString(activity, "jlgameoaid", "oaid", oaid);
            platform.result = new Object[]{oaid};
            platform.setStateSuccess();
        });
    }

    /**
     * Reports success only when both flags are set, then clears both so the next initialization
     * has to set them again.
     */
    private void initSuccess() {
        if (game_init && sdk_init) {
            platform.setStateSuccess();
            sdk_init = false;
            game_init = false;
        }
    }

    String channel, agent;

    /**
     * Sets both flags before calling initSuccess, so every call reports success immediately and
     * leaves both flags cleared.
     */
    @Override
    public void Initialize(Object[] args) {
        game_init = true;
        sdk_init = true;
        initSuccess();
    }

    /**
     * Only raises sdk_init; because it does not call initSuccess, it never reports to the platform
     * on its own.
     */
    public void SDKInit() {
        Log.e("SdkInvoker", "SDK 初始化");
        sdk_init = true;
    }

    private void setSdkNotify() {

    }

    /**
     * SetRegion
     */
    private void SetRegion(Object[] args) {
        platform.setStateBusy();
        if (args == null) {
            platform.setStateFailed();
        }

        platform.setStateSuccess();
    }

    private void fbLike(Object[] args) {
        platform.setStateBusy();
    }

    private void HistoryAccount(Object[] args) {
        platform.setStateBusy();
    }

    private void GetOtherOpenId(Object[] args) {
        platform.setStateBusy();
    }

    /**
     * SetPlatformExtra
     */
    @Override
    public void SetPlatformExtra(Object[] args) {

    }

    @Override
    public void doAction(String ID, Object[] args) {

    }

    /**
     * Returns true when ID matched a known command and its handler ran, and false otherwise so the
     * caller can fall back. The first branch that matches wins. For example, "oaid" goes to the
     * synchronous OaId, while "getOAid" takes the asynchronous path through the MSA callback.
     */
    @Override
    public boolean doAction_cover(String ID, Object[] args) {

        // The constant is the receiver here; every later branch calls equalsIgnoreCase on ID.
        if (this.deviceInfo.equalsIgnoreCase(ID)) {
            this.SDK_getLogData();
            return true;
        } else if (ID.equalsIgnoreCase(this.share)) {
            this.ShareToWX(args);
            return true;
        } else if (ID.equalsIgnoreCase(showServicer)) {
            this.showServicer();
            return true;
        } else if (ID.equalsIgnoreCase(userCenter)) {
            this.userCenter();
            return true;
        } else if (ID.equalsIgnoreCase(OaId)) {
            this.OaId();
            return true;
        } else if (ID.equalsIgnoreCase(AccountId)) {
            this.AccountId();
            return true;
        } else if (ID.equalsIgnoreCase(AnId)) {
            this.AnId();
            return true;
        } else if (ID.equalsIgnoreCase(DistinctId)) {
            this.DistinctId();
            return true;
        } else if (ID.equalsIgnoreCase(channelID)) {
            this.channelID();
            return true;
        } else if (ID.equalsIgnoreCase(SDKUUID)) {
            SDKUUID();
            return true;
        } else if (ID.equalsIgnoreCase(VaId)) {
            VaId();
            return true;
        } else if (ID.equalsIgnoreCase(AaId)) {
            // AaId and ExtendId read args[0] directly, so these two commands need at least one
            // argument.
            AaId(String.valueOf(args[0]));
            return true;
        } else if (ID.equalsIgnoreCase(ExtendId)) {
            ExtendId(String.valueOf(args[0]));
            return true;
        } else if (ID.equalsIgnoreCase(GameLogin)) {
            GameLogin(ID, args);
            return true;
        } else if (ID.equalsIgnoreCase(isShowUserCenter)) {
            isShowUserCenter(ID, args);
            return true;
        } else if (ID.equalsIgnoreCase(currentChannel)) {
            CurrentChannel(ID, args);
            return true;
        } else if (ID.equalsIgnoreCase(SdkUid)) {
            SdkUid();
            return true;
        } else if (ID.equalsIgnoreCase(OpenLoginFailCount)) {
            isOpenLoginFailCount(args);
            return true;
        } else if (ID.equalsIgnoreCase("QuickLogin")) {
            QuickLogin(args);
            return true;
        } else if (ID.equalsIgnoreCase("GetOtherOpenId")) {
            GetOtherOpenId(args);
            return true;
        } else if (ID.equalsIgnoreCase("ShowKeFU")) {
            ShowKeFU(args);
            return true;
        } else if (ID.equalsIgnoreCase(setGoogleProductId)) {
            setGoogleProductId(args);
            return true;
        } else if (ID.equalsIgnoreCase("floatingWindow")) {
            floatingWindow(args);
            return true;
        } else if (ID.equalsIgnoreCase("shareFb")) {
            Share(args);
            return true;
        } else if (ID.equalsIgnoreCase("getLocalLanguageCode")) {
            getLocalLanguageCode(args);
            return true;
        } else if (ID.equalsIgnoreCase("accoutBind")) {
            guestBind(args);
            return true;
        } else if (ID.equalsIgnoreCase("isGuest")) {
            isGuest(args);
            return true;
        } else if (ID.equalsIgnoreCase("gameReview")) {
            gameReview(args);
            return true;
        } else if (ID.equalsIgnoreCase("fbLike")) {
            fbLike(args);
            return true;
        } else if (ID.equalsIgnoreCase("thinkdataLogin")) {
            thinkdataLogin(args);
            return true;
        } else if (ID.equalsIgnoreCase("thinkdataReport")) {
            thinkdataReport(args);
            return true;
        } else if (ID.equalsIgnoreCase("thinkdataCusReport")) {
            thinkdataCusReport(args);
            return true;
        } else if (ID.equalsIgnoreCase("thinkingdataLogout")) {
            thinkingdataLogout(args);
            return true;
        } else if (ID.equalsIgnoreCase("setRegion")) {
            SetRegion(args);
            return true;
        } else if (ID.equalsIgnoreCase("HistoryAccount")) {
            HistoryAccount(args);
            return true;
        } else if (ID.equalsIgnoreCase("setSdkProductId")) {
            setSdkProductId(args);
            return true;
        } else if (ID.equalsIgnoreCase("OpenThirdShop")) {
            OpenThirdShop(args);
            return true;
        } else if (ID.equalsIgnoreCase("reportToTTService")) {
            reportToTTService(args);
            return true;
        } else if (ID.equalsIgnoreCase("payTTSuccess")) {
            payTTSuccess(args);
            return true;
        } else if (ID.equalsIgnoreCase("accountRegister")) {
            accountRegister();
            return true;
        } else if (ID.equalsIgnoreCase("paySuccess")) {
            paySuccess(args);
            return true;
        } else if (ID.equalsIgnoreCase("AliAuthToken")) {
            AliAuthToken(args);
            return true;
        } else if (ID.equalsIgnoreCase("AliSdkLogin")) {
            AliSdkLogin(args);
            return true;
        } else if (ID.equalsIgnoreCase("hasSytaRex")) {
            hasSytaRex(args);
            return true;
        } else if (ID.equalsIgnoreCase("initSytaRex")) {
            initSytaRex(args);
            return true;
        } else if (ID.equalsIgnoreCase("getOAid")) {
            getOAid(args);
            return true;
        }
        return false;
    }

    /**
     * Does nothing while aliSytaRex is null, that is, before onCreate; after onCreate it runs init
     * a second time on the same object.
     */
    private void initSytaRex(Object[] args) {
        if (aliSytaRex != null) {
            aliSytaRex.init(activity);
        }
    }

    /**
     * Only marks busy and starts the environment check; this method never reports success or
     * failure itself.
     */
    private void hasSytaRex(Object[] args) {
        platform.setStateBusy();
        aliSytaRex.checkEnvironment();
    }

    private void AliSdkLogin(Object[] args) {
        platform.setStateBusy();
    }

    /**
     * With an empty argument array it reports failure through SdkBridge.instance rather than
     * through platform.
     */
    private void AliAuthToken(Object[] args) {
        if (args.length < 1) {
            SdkBridge.instance.setStateFailed();
            return;
        }
        String.valueOf(args[0]);
    }

    private void OpenThirdShop(Object[] args) {
        String.valueOf(args[0]);
    }

    /**
     * args[0] is the item type and args[1] the price. The event is reported only when agent equals
     * "1006". Any exception, such as missing arguments, an unparsable price or agent not yet set,
     * is printed, and success is still reported.
     */
    private void payTTSuccess(Object[] args) {
        platform.setStateBusy();
        try {
            String type = String.valueOf(args[0]);
            // The price is parsed as a double and truncated toward zero, so "6.9" becomes 6.
            int productPrice = (int) Double.parseDouble(args[1] + "");
            if (agent.equalsIgnoreCase("1006")) {
                SdkUtils.reportEvent("礼包", "购买游戏道具", type, 1, "jlpay", "CNY", productPrice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        platform.setStateSuccess();
    }

    /**
     * agent is set by getGlobalVarStr and is compared outside any try block, so that method must
     * have run before this command arrives.
     */
    private void accountRegister() {
        platform.setStateBusy();
        if (agent.equalsIgnoreCase("1006")) {
            SdkUtils.checkNotEmpty("jlsdk");
        }
        platform.setStateSuccess();
    }

    // The activation and pay report address: the string setting URL_tapApi, read in onCreate.
    String bakurl;

    /**
     * Runs only when SdkBridge.instance.agentId equals "805" and never touches platform state. It
     * posts the OAID, the amount and the install id to bakurl with "?chargecallBack" appended.
     */
    private void paySuccess(Object[] args) {
        if (SdkBridge.instance.agentId.equalsIgnoreCase("805")) {
            String chargeCode = String.valueOf(args[1]);
            // args[1] is the price in whole units, and the result is in hundredths: "12.5" gives
            // 1250. Parsing happens on the caller's thread, outside any try block.
            int productPrice = (int) (Double.parseDouble(chargeCode) * 100);
            String url = bakurl + "?chargecallBack";
            // The network post runs off the calling thread; failures are only printed and are not
            // retried.
            platform.runOnBackground(() -> {
                try {
                    JSONObject rootObj = new JSONObject();
                    rootObj.put("OAID", oaid);
                    rootObj.put("amount", productPrice);
                    rootObj.put("install_id", DeviceInfo.getInstallId(activity));
                    String body = HttpClientUtil.postForm(url, rootObj.toString(), 4000);
                    DebugLog.log("pay success report:" + rootObj.toString() + "  ret:" + body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

    }

    /**
     * args[0] is the event name and args[1] the parameter text. Errors, including a one-element
     * array, are caught and printed; platform state is never changed here.
     */
    private void reportToTTService(Object[] args) {
        if (args == null) {
            return;
        }
        try {
            String eventName = String.valueOf(args[0]);
            String params = String.valueOf(args[1]);
            SdkUtils.validateJson(eventName, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * gameReview
     */
    private void gameReview(Object[] args) {
        platform.setStateBusy();
    }

    /**
     * Fails on a null or empty argument array and otherwise reports success.
     */
    private void thinkdataLogin(Object[] args) {
        platform.setStateBusy();
        if (args == null || args.length == 0) {
            platform.setStateFailed();
            return;
        }
        String username = String.valueOf(args[0]);
        try {
            platform.setStateSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            platform.setStateFailed();
        }
    }

    /**
     * args[1] must be JSON object text. A one-element array or unparsable text lands in the catch
     * block and reports failure.
     */
    private void thinkdataReport(Object[] args) {
        platform.setStateBusy();
        if (args == null || args.length == 0) {
            platform.setStateFailed();
            return;
        }
        String eventName = String.valueOf(args[0]);
        try {
            String properties = String.valueOf(args[1]);
            JSONObject jsonObject = new JSONObject(properties);
            platform.setStateSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            platform.setStateFailed();
        }
    }

    /**
     * args[0] is the event name and the rest are key/type/value triples that become typed JSON
     * values; any parse error or a trailing partial triple ends in failure.
     */
    public void reportThinkingData(Object[] args) {
        platform.setStateBusy();
        if (args == null || args.length == 0) {
            platform.setStateFailed();
            return;
        }

        String name = String.valueOf(args[0]);

        try {
            // Example: {"level_up","lev","Number","12","vip","Boolean","true"} builds
            // {"lev":12,"vip":true}; "Number" uses Integer.parseInt, so "12.5" throws and the
            // command fails.
            JSONObject jsonObject = new JSONObject();
            // Arguments after the event name come in triples: key, type, value.
            for (int i = 1; i < args.length; i += 3) {
                String key = String.valueOf(args[i]);
                String type = String.valueOf(args[i + 1]);
                // Every value starts as its string form, so the "String" case keeps it unchanged.
                Object value = String.valueOf(args[i + 2]);
                switch (type) {
                    case "String":
                        break;
                    case "Boolean":
                        value = Boolean.parseBoolean(String.valueOf(value));
                        break;
                    case "Number":
                        value = Integer.parseInt(String.valueOf(value));
                        break;
                    case "float":
                        value = Float.parseFloat(String.valueOf(value));
                        break;
                    case "Long":
                        value = Long.parseLong(String.valueOf(value));
                        break;
                    // An unrecognised type name stores an empty string under the key rather than
                    // failing.
                    default:
                        value = "";
                        break;
                }
                jsonObject.put(key, value);
            }

            platform.setStateSuccess();

        } catch (Exception e) {
            e.printStackTrace();
            platform.setStateFailed();
        }

    }

    /**
     * Shares reportThinkingData's triple format and its state reporting.
     */
    private void thinkdataCusReport(Object[] args) {
        reportThinkingData(args);
    }


    private void thinkingdataLogout(Object[] args) {
        platform.setStateBusy();
        platform.setStateSuccess();
    }

    /**
     * guest bind
     */
    private void guestBind(Object[] args) {
        platform.setStateBusy();
    }

    private void isGuest(Object[] args) {
        platform.setStateBusy();
        platform.setStateSuccess();
    }

    /**
     * pay
     *
     * @param model ReportInfo
     */
    @Override
    public void pay(ReportInfo model) {
        // Reads the order code, OS version and log tag from the model into locals; platform state
        // is not changed.
        String payOrderID = "" + model.getCode();
        String attach = model.getOsVersion();
        String province = model.getLogTag();
    }


    private void floatingWindow(Object[] args) {

    }


    private void setSdkProductId(Object[] args) {
    }

    /**
     * Ignores calls with no arguments; otherwise stores the first argument as text and marks the
     * id as set, replacing any earlier id.
     */
    private void setGoogleProductId(Object[] args) {
        if (args == null || args.length < 1) {
            return;
        }
        isSetGoogleProductid = true;
        initGoogleProductId = String.valueOf(args[0]);
    }

    private void ShowKeFU(Object[] args) {
        platform.setStateBusy();
        platform.setStateSuccess();
    }

    private void QuickLogin(Object[] args) {
        platform.setStateBusy();

    }

    private void showServicer() {

    }


    private void userCenter() {
        platform.setStateBusy();
        platform.setStateSuccess();
    }


    /**
     * String.valueOf(0) cannot throw, so this returns "0".
     */
    public String getCurrentChannel() {
        try {
            return String.valueOf(0);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reports the channel from getCurrentChannel as a one-element result.
     */
    private void CurrentChannel(String ID, Object[] args) {
        platform.setStateBusy();
        platform.result = new Object[]{this.getCurrentChannel()};
        platform.setStateSuccess();
    }

    /**
     * isShowUserCenter
     *
     * @param ID
     * @param args
     */
    private void isShowUserCenter(String ID, Object[] args) {
        platform.setStateBusy();
        platform.setStateSuccess();
    }

    /**
     * GameLogin
     *
     * @param ID
     * @param args
     */
    private void GameLogin(String ID, Object[] args) {
        // Marks busy and sets isGameLogin; success is not reported here.
        platform.setStateBusy();
        isGameLogin = true;
    }


    /**
     * args[0] is stored as text and also parsed as an int, so "5" sets loginFailNum to 5. A
     * non-integer value or an empty array throws to the caller; only a null array is ignored.
     */
    public void isOpenLoginFailCount(Object[] args) {
        if (args == null) {
            return;
        }
        isOpenLoginFail = String.valueOf(args[0]);
        loginFailNum = Integer.parseInt(String.valueOf(args[0]));
    }

    /**
     * Maps the report onto role state: type becomes the server id, uuid the server name, tag the
     * role id and content the role name. Level and VIP are reset to 1.
     */
    @Override
    public void onCreateRole(ReportDetail data) {
        this.server_id = data.getType();
        this.server_name = data.getUuid();
        this.role_id = data.getTag();
        this.role_name = data.getContent();
        // valueOf is String's static method called through an instance, so this yields "1".
        this.role_lev = "".valueOf(1);
        this.role_vip = 1;
    }

    @Override
    public void RoleNameChange(Object[] args) {
    }


    @Override
    public void GuidEnd(Object[] args) {
    }

    /**
     * Changes only the level; the other role fields keep their last values.
     */
    @Override
    public void onLevelUP(ReportDetail data) {
        this.role_lev = data.getLevel() + "";
    }

    /**
     * Builds a JSON object of device and account identifiers, then returns it to the platform as
     * alternating key/value strings; any exception reports failure.
     */
    public void SDK_getLogData() {
        platform.setStateBusy();
        try {
            JSONObject ret = new JSONObject();
            ret.put("uuid", this.getSDKUuId());
            ret.put("oa_id", this.getSDKOaId());
            ret.put("channel", this.getSDKChannelId());
            ret.put("aa_id", this.getSDKAaId());
            ret.put("va_id", this.getSDKVaId());
            ret.put("extend_id", this.getSDKExtendId("Natural"));
            ret.put("adid", this.getSDKAdId("Natural"));
            ret.put("imsi", this.getSDKImsi());
            ret.put("imei", this.getSDKImei());
            ret.put("device_id", this.getDeviceId());
            ret.put("idfa", this.m_idfa);
            ret.put("idfv", this.m_idfv);
            ret.put("an_id", this.getSDKAndroId());
            ret.put("position_id", this.m_position_id);
            ret.put("package_name", this.getPackageName());
            ret.put("account_id", this.getSDKAccountId());
            ret.put("distinct_id", this.getSDKDistinctId());
            // "distinct_id" and "#distinct_id" carry the same value under two keys.
            ret.put("#distinct_id", this.getSDKDistinctId());
            ret.put("country_code", this.getSDKCountryCode());
            // The "last" entries repeat the current package name and the extend id computed from
            // "Natural".
            ret.put("lastpackage_name", this.getPackageName());
            ret.put("lastextend_id", this.getSDKExtendId("Natural"));
            // Flatten into alternating key/value pairs.
            Object[] keyValues = new Object[ret.length() * 2];
            Iterator<String> it = ret.keys();
            String key, value;
            Object ojb;
            int i = 0;
            while (it.hasNext()) {
                key = it.next();
                ojb = ret.get(key);
                value = String.valueOf(ojb);
                keyValues[i++] = key;
                keyValues[i++] = value;
            }
            platform.result = keyValues;
            platform.setStateSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            platform.setStateFailed();
        }
    }

    private void SdkUid() {
        this.platform.setStateBusy();
        this.platform.result = new Object[]{sdkuids};
        this.platform.setStateSuccess();
    }

    /**
     * Expects args[0] as the server name and args[1] as the server id; it marks busy but never
     * reports success.
     */
    @Override
    public void SelectService(Object[] args) {
        this.platform.setStateBusy();
        isSeleServer = true;
        this.server_id = String.valueOf(args[1]);
        this.server_name = String.valueOf(args[0]);
    }

    /**
     * Copies every role field from the report, marks a restart, then submits with type 2;
     * CreateRole uses type 1.
     */
    @Override
    public void submitGameInfo(ReportDetail data) {
        this.isReStartGame = true;
        this.server_id = data.getType();
        this.server_name = data.getUuid();
        this.role_id = data.getTag();
        this.role_name = data.getContent();
        this.role_lev = "" + data.getLevel();
        this.role_creatRole = data.getCreateRole();
        this.role_vip = data.getVipLevel();
        this.role_lingshi = data.getLingshi();
        if (!this.isSeleServer) {
            this.isSeleServer = false;
        }
        this.submitRoleinfo(2);
    }

    /**
     * Reads positional arguments: index 9 supplies both the server id and the server name, 5 the
     * role id and 7 the role name, so the array needs at least ten elements.
     */
    @Override
    public void CreateRole(Object[] args) {
        this.server_id = String.valueOf(args[9]);
        this.server_name = String.valueOf(args[9]);

        this.role_id = String.valueOf(args[5]);
        this.role_name = String.valueOf(args[7]);
        this.role_lev = String.valueOf(1);
        this.role_vip = 1;
        this.submitRoleinfo(1);
    }

    public void submitRoleinfo(int type) {
    }

    public void ShareToWX(Object[] args) {


    }

    /**
     * Returns getSDKAdId with the caller's argument as the fallback value.
     */
    private void AaId(String aa_id) {
        platform.setStateBusy();
        platform.result = new Object[]{this.getSDKAdId(aa_id)};
        platform.setStateSuccess();
    }

    /**
     * getSDKImsi falls back to getSDKAndroId only when this returns null or throws.
     */
    @SuppressLint("HardwareIds")
    private String getIMSI(Context context) {
        return "";
    }

    /**
     * Answers synchronously from DeviceInfo.getSafeOaid, unlike the getOAid command, which waits
     * on the MSA callback.
     */
    private void OaId() {
        platform.setStateBusy();
        platform.result = new Object[]{DeviceInfo.getSafeOaid(activity)};
        platform.setStateSuccess();
    }

    private void VaId() {
        platform.setStateBusy();
        platform.result = new Object[]{this.getSDKVaId()};
        platform.setStateSuccess();
    }

    private void AccountId() {
        platform.setStateBusy();
        platform.result = new Object[]{this.getSDKAccountId()};
        platform.setStateSuccess();
    }

    private void channelID() {
        platform.setStateBusy();
        platform.result = new Object[]{this.getSDKChannelId()};
        platform.setStateSuccess();
    }

    private void SDKUUID() {
        platform.setStateBusy();
        platform.result = new Object[]{this.getSDKUuId()};
        platform.setStateSuccess();
    }

    private void AnId() {
        platform.setStateBusy();
        platform.result = new Object[]{this.getSDKAndroId()};
        platform.setStateSuccess();
    }

    private void ExtendId(String extend_id) {
        platform.setStateBusy();
        platform.result = new Object[]{this.getSDKExtendId(extend_id)};
        platform.setStateSuccess();
    }

    private void DistinctId() {
        platform.setStateBusy();
        platform.result = new Object[]{this.getSDKDistinctId()};
        platform.setStateSuccess();
    }

    String oaid;

    public String getSDKUuId() {
        String res = "";
        return res;
    }

    /**
     * A null result or any exception from DeviceInfo.getOaid becomes an empty string.
     */
    public String getSDKAndroId() {
        try {
            String ret = DeviceInfo.getOaid(activity);
            if (ret == null) {
                throw new Exception();
            }
            return ret;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Any exception while reading the key leaves the empty default in place.
     */
    public String getSDKOaId() {
        String res = "";
        try {
            JSONObject jObj = new JSONObject("");
            res = (String) jObj.getString("MSA_OAID");
        } catch (Exception e) {
        }
        return res;
    }

    public String getSDKAaId() {
        String res = "";
        try {
            JSONObject jObj = new JSONObject("");
            res = (String) jObj.getString("MSA_AAID");
        } catch (Exception e) {
        }
        return res;
    }

    public String getSDKVaId() {
        try {
            JSONObject jObj = new JSONObject("");
            String res = (String) jObj.getString("MSA_VAID");
            if (res == null) {
                throw new Exception();
            }
            return res;
        } catch (Exception e) {
            return "";
        }
    }

    public String getSDKAdId(String aa_id) {
        try {
            if (TextUtils.isEmpty("")) {
                throw new Exception();
            }
            return "";
        } catch (Exception e) {
            return aa_id;
        }
    }

    public String getSDKChannelId() {
        String res = "";
        return res;
    }

    public String getSDKImei() {
        try {
            String ret = DeviceInfo.getOaidOrZero(activity);
            if (ret == null) {
                throw new Exception();
            }
            return ret;
        } catch (Exception e) {
            return "";
        }
    }

    public String getSDKImsi() {
        try {
            String ret = getIMSI(activity);
            if (ret == null) {
                throw new Exception();
            }
            return ret;
        } catch (Exception e) {
            return getSDKAndroId();
        }
    }

    /**
     * Returns m_distinctId, or an empty string when it is null.
     */
    public String getSDKDistinctId() {
        try {
            if (m_distinctId == null && m_distinctId == null) {
                throw new Exception();
            }
            return m_distinctId;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns m_account_id, or an empty string when it is null.
     */
    public String getSDKAccountId() {
        try {
            if (m_account_id == null) {
                throw new Exception();
            }
            return m_account_id;
        } catch (Exception e) {
            return "";
        }
    }

    public String getSDKExtendId(String extendid) {
        try {


            if (TextUtils.isEmpty("")) {
                throw new Exception();
            }
            return "";
        } catch (Exception e) {
            return extendid;
        }
    }

    /**
     * A null country or any exception gives an empty string.
     */
    public String getSDKCountryCode() {
        try {
            String ret = SdkBridge.getCountry(activity);
            if (ret == null) {
                throw new Exception();
            }
            return ret;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Uses the process name from SdkBridge; getMetaDataFromApp also uses this value to look up the
     * application info.
     */
    public String getPackageName() {
        try {
            String ret = SdkBridge.getProcessName(activity);
            if (ret == null) {
                throw new Exception();
            }
            return ret;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Uses the same source as the OaId command, so device_id and that command return the same
     * value.
     */
    public String getDeviceId() {
        try {
            String ret = DeviceInfo.getSafeOaid(activity);
            if (ret == null) {
                throw new Exception();
            }
            return ret;
        } catch (Exception e) {
            return "";
        }
    }

    private void Share(Object[] args) {
        platform.setStateBusy();

    }

    /**
     * getLocalLanguageCode
     *
     * @param args
     */
    public void getLocalLanguageCode(Object[] args) {
        platform.setStateBusy();
        String language = activity.getResources().getConfiguration().locale.getLanguage();
        String country = activity.getResources().getConfiguration().locale.getCountry();
        // Combines language and country with a hyphen, for example "zh-CN"; an empty country
        // leaves a trailing hyphen. The result is set through setResult rather than the result
        // field.
        platform.setResult(new Object[]{language + "-" + country});
        platform.setStateSuccess();
    }

    /**
     * Stores marketID as agent and betaMarketID as channel; payTTSuccess and accountRegister
     * compare agent later. Each put passes a name, a type name and the value as text.
     */
    @Override
    public String[] getGlobalVarStr(ArgsBuilder builder, String marketID, String betaMarketID) {
        this.agent = marketID;
        this.channel = betaMarketID;
        builder.addAll(SdkBridge.instance.getGlobalVarKeys());
        builder.setAgent(this.agent);
        builder.setChannel(this.channel);
        builder.setWillCheckExit(true);
        builder.setNeedPayOrder(false);
        // Below API level 26 the Quality variable is forced to 0.
        if (Build.VERSION.SDK_INT < 26) {
            builder.put("Quality", "Number", 0 + "");
        }
        builder.put("NPCLogin", "Boolean", true + "");
        builder.put("HadLoginCacel", "Boolean", false + "");
        builder.put("Outline", "Boolean", false + "");
        builder.put("DownloadInitialResource", "Boolean", false + "");
        return builder.toArray();
    }

    /**
     * Reads the boolean "quitdialog" from the manifest meta-data; it is false when the bundle is
     * missing, the key is absent or the package is not found.
     */
    private boolean getMetaDataFromApp() {
        boolean result = false;
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle == null) {
                return false;
            }
            result = bundle.getBoolean("quitdialog");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Calls the exit callback at once, without showing any dialog.
     */
    @Override
    public void exit(ExitCallback exitGame) {
        exitGame.onExit();
    }

    /**
     * Marks busy; only the "onekey" type requests a login token, and the completion state is not
     * set in this method. A null type throws.
     */
    @Override
    public void login(String type) {
        platform.setStateBusy();
        if (type.equalsIgnoreCase("onekey")) {
            aliSytaRex.requestLoginToken(4000);
        }
    }

    /**
     * logout
     */
    @Override
    public void logout() {
        // Logout reports success at once.
        platform.setStateBusy();
        platform.setStateSuccess();
    }

    /**
     * reinitialize
     */
    @Override
    public void reInitialize() {
        // Reports success without first marking busy.
        platform.setStateSuccess();
    }

    /**
     * switchAccount
     */
    @Override
    public void switchAccount() {
        // Only marks busy; no completion is reported here.
        platform.setStateBusy();
    }

    /**
     * on activity result
     *
     * @param requestCode int
     * @param resultCode  int
     * @param data        Intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * onStart
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * onCreate
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // bakurl must be read before synchronizationActive, which builds its URL from it.
        bakurl = SdkBridge.getStringRes(activity, "URL_tapApi", "string");
        // The activation report is sent only for agent id "805", the same agent id that paySuccess
        // checks.
        if (platform.agentId.equalsIgnoreCase("805")) {
            synchronizationActive();
        }
        // The one-key login object is created only here, so initSytaRex does nothing if it is
        // called before onCreate.
        aliSytaRex = new SytaRex();
        // The helper needs the activity, so it is initialised right after creation; initSytaRex
        // may call init again later.
        aliSytaRex.init(activity);
        // Sets sdk_init only; initialization success is reported through Initialize.
        this.SDKInit();
        this.setSdkNotify();
    }


    /**
     * Reads the cached OAID and, while the stored activation flag is still null, posts it once per
     * call in the background. Its return value is false on every path.
     */
    public boolean synchronizationActive() {
        oaid = PrefStore.getString(activity, "jlgameoaid", "oaid");
        DebugLog.log("oaid------" + oaid);
        String pgurl = bakurl + "?callBack";
        // The flag is written only after the server accepts a report, so every onCreate before
        // that posts again.
        String gamename = PrefStore.getString(activity, "synchronizationActive", "synchronizationActive");
        // Report activation only until the server has accepted it once.
        if (gamename == null) {
            // oaid is whatever PrefStore held at this point and may be missing on a first launch
            // before getOAid has stored one; the same value is sent as OAID, AAID and VAID.
            platform.runOnBackground(() -> {
                try {
                    JSONObject rootObj = new JSONObject();
                    rootObj.put("OAID", oaid);
                    rootObj.put("AAID", oaid);
                    rootObj.put("VAID", oaid);
                    rootObj.put("install_id", DeviceInfo.getInstallId(activity));
                    // Posts to bakurl with "?callBack" appended, passing 2000 as the timeout
                    // argument; paySuccess passes 4000.
                    String body = HttpClientUtil.postForm(pgurl, rootObj.toString(), 2000);
                    DebugLog.log("taptap ret:" + body);
                    // A body that is not JSON or has no "err_no" throws into the catch block,
                    // leaving the flag unset so the next launch retries.
                    JSONObject result = new JSONObject(body);
                    String retcode = result.getString("err_no");
                    // Only an "err_no" of "0" marks activation as done.
                    if (retcode.equalsIgnoreCase("0")) {
                        PrefStore.putString(activity, "synchronizationActive", "synchronizationActive", "true");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
        return false;
    }

    /**
     * onStop
     */
    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * onRestart
     */
    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * onPause
     */
    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * onNewIntent
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onRegister(Object[] args) {
        super.onRegister(args);
    }

    /**
     * on window focus changed
     *
     * @param hasFocus boolean
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        // Forwards to SdkAdapter; like the other lifecycle hooks here, it adds no work of its own.
        super.onDestroy();
    }


    /**
     * onBackPressed
     */
    public void onBackPressed() {
    }
}
