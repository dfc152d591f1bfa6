/*
 * Routes string actions from the game's script layer to an agent SdkAdapter loaded by reflection,
 * and reports each outcome through stateCode and result, which getState and getResult expose. The
 * constructor must run first: it fixes currentActivity, baseDir and the agent and channel ids,
 * creates the adapter, sends the starting global variables to the ResultCallback, and starts
 * tracking, crash reporting and repeating main-thread tasks. doAction offers every action to the
 * adapter before its own switch. Handlers set stateCode to 1 while working, 2 on success and 3 on
 * failure; work posted to another thread leaves it at 1 until that work runs.
 */
package app.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import app.sdk.ArgsBuilder;
import app.sdk.FileUtils;
import app.sdk.RecordStore;
import app.sdk.ScreenCapture;
import app.sdk.SdkAdapter;

import app.track.DataTracker;
import app.track.SdkStarter;

import app.jsbridge.ScriptInterpreter;

import app.http.AppInfoUtil;
import app.http.AssetCopier;
import app.http.AssetReader;
import app.http.HttpUtil;
import app.http.NotchUtil;
import app.http.WebDialog;

import app.download.DownloadListener;
import app.download.FileDownloader;

import app.device.DeviceInfo;
import app.crash.SdkInit;
import app.share.BaseActivity2;
import app.share.WxApiHelper;
import app.support.log.OrientationUtil;
import app.support.text.DesCipher;
import crashreport.model.ReportDetail;
import crashreport.model.ReportInfo;

import json.Attributes;
import json.JsonParser;

import org.json.JSONObject;
import org.xml.sax.InputSource;

public class SdkBridge implements ActionHandler {
    /**
     * Set by initStoragePath and always ending in a slash; handlers append relative names to it
     * directly, and repairResource deletes everything under it.
     */
    public String baseDir;// 获取项目总路径
    /**
     * Static, so the most recently constructed bridge wins; every handler, ExitTask and
     * ExitDialogListener read it, and it must be set before initStoragePath, loadAgentConfig and
     * getStringRes run.
     */
    public static Activity currentActivity;// 获取运行中的activity对象
    /**
     * Read by key (devid, imei, mac, resolution, or whatever key getDeviceInfo is given); a
     * missing key yields null, which initCrashReport and the tracking calls pass on as is.
     */
    public static Map deviceInfo = new HashMap();
    /**
     * Created by reflection in the constructor from agentClassName; most handlers call it without
     * a null check, so they rely on that step having succeeded.
     */
    public SdkAdapter platform;
    /**
     * Receives the starting global variables once, at the end of adapter setup in the constructor.
     */
    public ResultCallback listener;
    /**
     * Static handle used by the static screenShot and getCountry and by playGameVideo; points at
     * the most recently constructed bridge.
     */
    public static SdkBridge instance;
    /**
     * Default adapter class; the constructor switches to the quick variant for one package name
     * and two agent ids before loading it.
     */
    public String agentClassName = "com.sdk.agent.Agent_impl";
    /**
     * Defaults kept when neither the jl_platform_agent resource nor the agent assets can be read;
     * loadAgentConfig overwrites them otherwise.
     */
    public String agentId = "500";
    public String channelId = "2";
    public String gameUrl;

    public boolean enabled = true;

    public ReportDetail gameInfo;
    public ReportInfo payInfo;
    /**
     * Preference file name shared by saveAppRecord and readAppRecord.
     */
    public final String recordKey = "gameRecod";
    public boolean loggedOut;
    /**
     * Decides whether Initialize calls initAgent (the first time) or the adapter's reInitialize
     * (every later time).
     */
    public boolean initialized = false;
    /**
     * Set true by resume and by setSdkPaused with "true", cleared by setSdkPaused with anything
     * else; getSdkPaused reports it.
     */
    public boolean sdkPaused = false;
    /**
     * Static guard so initCrashReport starts crash reporting once per process; isCrashOpen clears
     * it to allow another start.
     */
    public static boolean crashReportStarted = false;

    public String crashAlertFlag = "true";
    public int crashAlertValue = 999;
    /**
     * True between pause and resume; reconnectGame succeeds only while it is set.
     */
    public boolean inBackground = false;
    public String currentName = "";
    public boolean allDownloaded;
    /**
     * Starts at 1 and becomes 2 when a video copy or the video file check fails; nothing in this
     * class sets it back.
     */
    public static int videoStatus = 1;// 视频状态
    public String buildNumber;
    /**
     * When false, runOnUiThread runs the task inline on the calling thread instead of posting it.
     */
    public boolean postToMainThread = true;
    public String dataDir;
    public String dataFileName;
    public String activeUrl;
    public static int gameType = 1;// 配置游戏小标题
    public int pendingCount;
    /**
     * Outcome of the last action: 1 busy, 2 success, 3 failed; it starts at 2, so getState reports
     * success before any action has run.
     */
    public int stateCode;

    public String roleName = "";
    /**
     * Built once by the first MicroFileUpdate from that call's base URL; later calls keep it, so a
     * different base URL in their args[0] is not applied.
     */
    public FileDownloader downloader = null;
    public boolean overlayEnabled = true;
    public boolean submitted = false;
    /**
     * Relative file names still to fetch; downloadNext takes one per call until the queue is
     * empty.
     */
    public Queue pendingFiles = new ArrayDeque<>();
    /**
     * Compile-time constants, which lets doAction use them as switch case labels.
     */
    public final String selectServerAction = "SelectServer";
    public final String nameChangeAction = "NameChange";
    public final String guidEndAction = "GuidEnd";
    /**
     * Values handed back by getResult; each handler replaces it only on paths that produce output,
     * so a failed action can leave the previous result in place.
     */
    public Object[] result;
    public Object[] lastArgs;
    /**
     * Created in the constructor on the calling thread's Looper; screenTask and failedReportTask
     * post themselves back onto it.
     */
    public Handler mainHandler;
    public String appId = "698";
    /**
     * Kept across calls: findVersionKey overwrites it only on a match, so a key found for an
     * earlier video is reused when a later lookup finds none.
     */
    public String matchedKey = "";


    /**
     * Ordered setup; each step depends on fields filled by the steps before it, so reordering
     * changes which ids, paths and file names the later steps see.
     */
    public SdkBridge(Activity activity, ResultCallback listener) {
        // Creating the Handler first lets screenTask and the report timer post to it; the
        // no-argument Handler needs a Looper on the constructing thread.
        mainHandler = new Handler();
        stateCode = 2;
        currentActivity = activity;
        this.listener = listener;
        instance = this;
        String gameIdKey = "gameids";

        // gameId selects a sub-folder of baseDir and of the agent assets; a missing preference
        // becomes an empty string, so neither gets a sub-folder.
        String gameId = PrefStore.getString(activity, "gameid", gameIdKey);
        if (gameId == null) {
            gameId = "";
        }
        initStoragePath(gameId);
        // loadAgentConfig must precede initPackageType, which builds dataFileName from agentId;
        // for example, agentId 500 with package_app weapon gives weap_500.bin.
        loadAgentConfig(gameId);
        initPayData();
        initPackageType();// 初始化游戏小标题
        // Checked after loadAgentConfig so that the final appId and agentId decide the adapter
        // class.
        if (appId.equalsIgnoreCase("698") && activity.getPackageName().equalsIgnoreCase("com.zenravio.zysankuoflb") && (agentId.equalsIgnoreCase("803") || agentId.equalsIgnoreCase("808"))) {
            agentClassName = "com.sdk.agent.Agent_impl_quick";
        }
        SdkStarter.start(activity);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.init(activity);

        try {
            // Any failure while loading, casting or starting the adapter is only logged, and
            // platform keeps its prior value, which is null for a new bridge.
            Class<?> agentCls = Class.forName(agentClassName);
            platform = (SdkAdapter) agentCls.newInstance();
            platform.appAttachBaseContext(activity);
            platform.appOnCreate(this);
        } catch (Exception e) {
            DebugLog.log("platform error：" + e);
        }

        platform.onCreate();
        // The first refresh runs 2000 ms after construction; screenTask then reschedules itself.
        mainHandler.postDelayed(screenTask, 2000);
        ArgsBuilder serviceState = new ArgsBuilder();
        // The adapter contributes its own globals for the current agent and channel before the
        // bridge adds Build, Model, LastPatch, LastPatchChild and NotchHeight.
        serviceState.addAll(platform.getGlobalVarStr(new ArgsBuilder(), agentId, channelId));
        // Build is added only when agent.json supplied a build value.
        if (buildNumber != null) {
            serviceState.put("Build", "Number", buildNumber);
        }
        String gameModelKey = "Model";
        Object gameModel = ScriptInterpreter.getGlobal(gameModelKey);
        serviceState.put(gameModelKey, "String", String.valueOf(gameModel));

        String lastPatchKey = "LastPatch";
        Object lastPatchObj = ScriptInterpreter.getGlobal(lastPatchKey);

        String lastPatchChildKey = "LastPatchChild";
        Object lastPatchChildObj = ScriptInterpreter.getGlobal(lastPatchChildKey);

        // 未取到补丁号时使用默认值
        int bigLastPatchNum = 1000;
        int bigLastPatchChild = 0;
        // Both patch values are replaced together when either one is missing: LastPatch 5 with no
        // LastPatchChild becomes 1000 and 0, not 5 and 0.
        if (lastPatchObj == null || lastPatchChildObj == null) {
            lastPatchObj = bigLastPatchNum;
            lastPatchChildObj = bigLastPatchChild;
        }
        serviceState.put(lastPatchKey, "Number", String.valueOf(lastPatchObj));
        serviceState.put(lastPatchChildKey, "Number", String.valueOf(lastPatchChildObj));
        // 写入刘海高度
        int notchHeight = NotchUtil.getNotchHeight(activity);
        serviceState.put("NotchHeight", "Number", notchHeight + "");
        DebugLog.log("初始化全局变量:" + Arrays.toString(serviceState.toArray()));
        // The callback receives the flattened key, type and value array once per construction.
        listener.onInitGlobalVars(serviceState.toArray());// 回调初始化结果

        // Tracking starts after initPackageType so that DataTracker gets the game's dataDir and
        // dataFileName; for packages that set neither, both are null.
        this.startDataTracking();
        this.initCrashReport();

        // overlayEnabled defaults to true, and initPackageType only ever sets it to true.
        if (this.overlayEnabled) {
            WxApiHelper.register(activity);
        }

        // The network report runs on its own thread so the constructor does not wait for it.
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                reportNetworkState(activity);

            }
        });
        dumpThreads();

        // These calls are made for their side effects; their return values are discarded and any
        // exception is only logged.
        try {

            AppInfoUtil.logStackTrace("");


            AppInfoUtil.getProcessName(activity);


            AppInfoUtil.isOtherAppUsed(activity);


            AppInfoUtil.getInstallerPackage(activity);


        } catch (Exception e) {
            DebugLog.warn("获取信息失败：" + e.getMessage());

        }
    }

    public final void doLogin(String loginType) {
        this.platform.login(loginType);
    }

    public final void onWeChatLogin() {
        this.shareWeChat();
    }

    /**
     * loggedOut is set before the adapter's logout, so it is already true when any adapter
     * callback runs.
     */
    public final void doLogout() {
        this.loggedOut = true;
        this.platform.logout();
    }

    /**
     * Downloads one queued file per call into baseDir plus targetDir. downloadCallback.onFinish
     * calls back here on a new thread, so the queue drains as a chain of one download at a time.
     * An empty queue ends the chain with result ["true"] and success.
     */
    public final void downloadNext(String targetDir) {
        if (this.pendingFiles.size() > 0) {
            String fileName = (String) this.pendingFiles.poll();
            this.downloader.download(fileName, this.baseDir + targetDir, this.downloadCallback);
        } else {
            this.allDownloaded = true;
            this.result = new Object[]{"" + this.allDownloaded};
            this.setStateSuccess();
        }
    }

    /**
     * zipName[0] is the zip's path relative to baseDir and zipName[1] is its expected MD5; the
     * archive is unpacked into the folder named by the path's first two segments.
     */
    public void unzipPatch(String patchCheckKey, Object[] zipName) {
        if (zipName != null && zipName.length != 0) {
            try {
                String patchFilePath = String.valueOf(zipName[0]);
                String apcacheMd5 = this.baseDir + zipName[0];
                // For patch/v12/update.zip the target is baseDir plus patch/v12; a path with fewer
                // than two segments throws, and the catch turns that into failure.
                String unzipDir = this.baseDir + patchFilePath.split("/")[0] + "/" + patchFilePath.split("/")[1];
                String comApcacheMd5 = FileUtils.fileMd5(apcacheMd5);
                String checkComApcacheMd5 = String.valueOf(zipName[1]);
                // The MD5 comparison ignores case; a mismatch deletes the zip before failure is
                // reported.
                if (comApcacheMd5.equalsIgnoreCase(checkComApcacheMd5)) {
                    // 更新状态
                    String updateIni = String.valueOf(FileUtils.unzipAndVerify(apcacheMd5, unzipDir, this.baseDir, true));
                    // result holds unzipAndVerify's outcome as text, and the state is success even
                    // when that outcome is false.
                    this.result = new Object[]{updateIni};
                    this.pendingCount = 0;
                    this.stateCode = 2;
                } else {
                    FileUtils.deleteRecursive(apcacheMd5);
                    this.result = new Object[]{"false"};
                    this.stateCode = 3;
                }
            } catch (Exception e) {
                // Exceptions, including a missing zipName[1], set failure without touching result,
                // which keeps its previous value.
                this.setStateFailed();
            }

        } else {
            this.result = new Object[]{"false"};
            this.setStateFailed();
        }
    }


    public final void unzipPatchAsync(String startPatchKey, Object[] zipName) {
        this.unzipPatch(startPatchKey, zipName);
    }


    /**
     * 等级提升
     */
    public void levelUp(String action, Object[] args) {
        // Parsing happens on the calling thread, so bad arguments throw into doAction; the adapter
        // call and the switch to success happen later on the main thread, leaving the state at 1
        // until then.
        this.setStateBusy();
        this.gameInfo.parseLevel(args);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                platform.onLevelUP(gameInfo);
                setStateSuccess();
            }
        });
    }

    /**
     * 创建角色
     */
    public void createRole(String action, Object[] args) {
        // Same flow as levelUp but parses the role header; CreateRole and CreateRole2 both land
        // here.
        this.setStateBusy();
        this.gameInfo.parseHeader(args);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                platform.onCreateRole(gameInfo);
                setStateSuccess();
            }
        });
    }


    /**
     * 开启 CrashReport途径
     */
    public void initCrashReport() {

        // The resource lookups come before the guard, so a missing resource throws on every call,
        // not only the first.
        String appIds = getStringRes(currentActivity, "URL_listenCrash", "string");
        String gameIds = getStringRes(currentActivity, "URL_Realname_gameId", "string");
        String agentIds = getStringRes(currentActivity, "agent", "string");
        if (crashReportStarted) {

            return;
        }
        crashReportStarted = true;
        DebugLog.log("crashUrl:" + appIds);

        // Alternating key and value pairs; any key absent from deviceInfo is passed as null.
        String[] args = new String[]{"devid", (String) deviceInfo.get("devid"), "imei", (String) deviceInfo.get("imei"), "mac", (String) deviceInfo.get("mac"), "resolution", (String) deviceInfo.get("resolution")};
        SdkInit.init(currentActivity.getApplicationContext(), gameIds, agentIds, appIds, true, args);
    }

    /**
     * Unlike initCrashReport, this has no once-only guard and blanks devid, imei and mac, passing
     * only resolution; it does not change stateCode.
     */
    public final void initCrashReporter(String gameCreateRole, Object[] args) {
        String appId = getStringRes(currentActivity, "URL_listenCrash", "string");
        String gameId = getStringRes(currentActivity, "URL_Realname_gameId", "string");
        String agentIds = getStringRes(currentActivity, "agent", "string");
        DebugLog.log("crashUrl:" + appId);
        String[] argsNew = new String[]{"devid", "", "imei", "", "mac", "", "resolution", (String) deviceInfo.get("resolution")};
        SdkInit.init(currentActivity.getApplicationContext(), gameId, agentIds, appId, true, argsNew);
    }

    /**
     * 设置崩溃提醒
     */
    public final void setCrashAlert(String action, Object[] args) {
        // args[0] is stored as text and args[1] is parsed as an int. The flag is assigned first,
        // so a non-numeric args[1] leaves the flag updated and the number unchanged, and doAction
        // turns the exception into failure.
        if (args != null) {
            if (args.length >= 2) {
                this.crashAlertFlag = String.valueOf(args[0]);
                this.crashAlertValue = Integer.parseInt("" + args[1]);
            }

        }
    }

    /**
     * Runs synchronously on the calling thread, so success is set as soon as the adapter returns.
     */
    public void register(String action, Object[] args) {
        this.setStateBusy();
        this.platform.onRegister(args);
        this.setStateSuccess();
    }

    public void setResult(Object[] result) {
        this.result = result;
    }

    /**
     * A new Handler on the main Looper is made per call; when posting, the task runs later even if
     * the caller is already on the main thread, so its effects are not visible on return.
     */
    public void runOnUiThread(Runnable runnable) {
        if (postToMainThread) {
            new Handler(currentActivity.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }

    public void setStateBusy() {
        this.stateCode = 1;
    }

    @Override
    public int getState() {
        return this.stateCode;
    }

    @Override
    public Object[] getResult() {
        return this.result;
    }

    @Override
    public void doAction(String action, Object[] args) {
        // Single entry point for the script layer. Each call replaces lastArgs, and the chosen
        // handler's outcome is read back through getState and getResult.
        try {
            this.lastArgs = args;
            DebugLog.log("doAction " + action);
            if (args != null) {
                DebugLog.log("args:" + Arrays.toString(args));
            }
            // 先让 适配器去分发 ,如果其中有处理 就不走下面的流程
            this.platform.doAction(action, args);
            // The adapter sees every action first; if doAction_cover claims it, nothing here
            // changes stateCode or result, so the values from the previous action remain.
            if (this.platform.doAction_cover(action, args)) {
                return;
            }

            // Several names share a handler: LevelUp and Level_up, CreateRole and CreateRole2,
            // submit and submitGameInfo. Handlers such as pause, resume, trackData, showUrlView,
            // setCrashAlert, isCrashOpen, setSdkPaused and setClipboardText never set stateCode,
            // so getState still shows the previous action's outcome after them.
            switch (action) {
                case "ResourceRepair":
                    this.repairResource(action, args);
                    break;
                case "Initialize":
                    this.initialize(action, args);
                    break;
                case "requestGetData":
                    this.requestGetData(action, args);
                    break;
                case "requestPostData":
                    this.requestPostData(action, args);
                    break;
                case "Exit":
                    this.exit(action, args);
                    break;
                case "NPCLogin":
                    this.npcLogin(action, args);
                    break;
                case "Login":
                    this.login(action, args);
                    break;
                case "Logout":
                    this.logout(action, args);
                    break;
                case "Pause":
                    this.pause(action, args);
                    break;
                case "Resume":
                    this.resume(action, args);
                    break;
                case "Result":
                    this.onResult(action, args);
                    break;
                case "Start":
                    this.onStart(action, args);
                    break;
                case "Stop":
                    this.onStop(action, args);
                    break;
                case "Destroy":
                    this.destroy(action, args);
                    break;
                case "Intent":
                    this.onIntent(action, args);
                    break;
                case "LevelUp":
                    this.levelUp(action, args);
                    break;
                case "Level_up":
                    this.levelUp(action, args);
                    break;
                case "Register":
                    this.register(action, args);
                    break;
                case "CreateRole":
                    this.createRole(action, args);
                    break;
                case "Pay":
                    this.pay(action, args);
                    break;
                case "CreateRole2":
                    this.createRole(action, args);
                    break;
                case "submit":
                case "submitGameInfo":
                    this.submitGameInfo(action, args);
                    break;
                case "DeviceInfo":
                    this.getDeviceInfo(action, args);
                    break;
                case "DataTracking":
                    this.trackData(action, args);
                    break;

                case "ShowUrlView":
                    this.showUrlView(action, args);
                    break;
                case "getNetState":
                    this.getNetState(action, args);
                    break;
                case "ReconnectGame":
                    this.reconnectGame(action, args);
                    break;
                case "upzipPatch":
                    this.startUnzipPatch(action, args);
                    break;
                case "ScreenShot":
                    screenShot(action, args);
                    break;
                case "SetClipboardTxt":
                    this.setClipboardText(action, args);
                    break;
                case "GetCopy":
                    this.getClipboard(action, args);
                    break;
                case "SetState":
                    this.setState(action, args);
                    break;
                case "DevicesInfoS":
                    // Built and answered inline: the JSON text from DeviceInfo.buildInfoJson
                    // becomes the single result element.
                    this.setResult(new Object[]{(new DeviceInfo()).buildInfoJson(currentActivity).toString()});
                    this.setStateSuccess();
                    break;
                case "initializeCrash":
                    this.initCrashReporter(action, args);
                    break;
                case "SetCopy":
                    this.setClipboardValue(action, args);
                    break;
                case "MicroFileUpdate":
                    this.microFileUpdate(action, args);
                    break;
                case "playGC":
                    this.playGameVideo(action, args);
                    break;
                case "SetPlatformExtra":
                    this.setPlatformExtra(action, args);
                    break;
                case selectServerAction:
                    this.selectServer(action, args);
                    break;
                case nameChangeAction:
                    this.changeRoleName(action, args);
                    break;
                case guidEndAction:
                    this.guidEnd(action, args);
                    break;
                case "saveAppRecord":
                    this.saveAppRecord(action, args);
                    break;
                case "readAppRecord":
                    this.readAppRecord(action, args);
                    break;
                case "AESDecode":
                    this.aesDecode(args);
                    break;
                case "AESEncode":
                    this.aesEncode(action, args);
                    break;
                case "SetPayUrl":
                    this.setPayUrl(action, args);
                    break;
                case "SetVersionJson":
                    this.setVersionJson(action, args);
                    break;
                case "SetActiveUrl":
                    this.setActiveUrl(action, args);
                    break;
                case "SetTimeOut":
                    this.setTimeOut(action, args);
                    break;
                case "isNetAddressable":
                    this.isNetAddressable(action, args);
                    break;
                case "SetGameUrl":
                    this.setGameUrl(action, args);
                    break;
                case "SystemSetting":
                    this.openSystemSettings(action, args);
                    break;

                case "GetPackageSign":
                    this.getPackageSign();
                    break;
                case "GetPackageName":
                    this.getPackageName();
                    break;
                case "SwitchAccount":
                    this.switchAccount();
                    break;
                case "GetPackVersion":
                    this.getPackVersion();
                    break;
                case "deleteDir":
                    this.deleteDir(action, args);
                    break;
                case "openCrashAlertView":// 开关 崩溃提示
                    this.setCrashAlert(action, args);
                    break;
                case "IsOpenCrash":
                    this.isCrashOpen(action, args);
                    break;
                case "sdkpaused":
                    this.getSdkPaused(action, args);
                    break;
                case "setSdkpaused":
                    this.setSdkPaused(action, args);
                    break;
                case "getOaid":
                    this.getOaid(action, args);
                    break;
                case "restartApp":
                    this.restartApp2(args);
                    break;
                case "getInstallId":
                    this.getInstallId(args);
                    break;
                case "getUIGlobal":
                    this.getUiGlobal(args);
                    break;
                case "getUserIP":
                    this.getUserIp(args);
                    break;
                // Unknown action names fail without touching result.
                default:
                    this.setStateFailed();
                    break;
            }
            return;
        } catch (Exception e) {
            // Only exceptions thrown on the calling thread reach this catch; failures inside
            // posted or background tasks are not seen here.
            DebugLog.log("doaction error:" + e.getMessage());
        }
        this.setStateFailed();
    }

    /**
     * Maps the script's values 1, 2 and 3 to busy, success and failed. For example, ["2"] sets
     * stateCode 2, and any other value, such as "0", sets failed.
     */
    public final void setState(String action, Object[] args) {
        String stateArg = String.valueOf(args[0]);
        int stateCode = -1;
        switch (stateArg) {
            case "1":
                stateCode = 0;
                break;
            case "2":
                stateCode = 1;
                break;
            case "3":
                stateCode = 2;
                break;
            default:
        }

        switch (stateCode) {
            case 0:
                this.setStateBusy();
                break;
            case 1:
                this.setStateSuccess();
                break;
            case 2:
                this.setStateFailed();
                break;
            default:
                this.setStateFailed();
        }

    }

    /**
     * Picks gameType from the package_app string resource and, for most games, also the tracking
     * folder and a file name keyed by agentId. s80 and sankuo set no data folder, leaving dataDir
     * and dataFileName null. fanren2 and sankuo2 both map to type 8. A missing resource is caught
     * and printed, leaving gameType at its static value.
     */
    public final void initPackageType() {
        try {
            String packageName = getStringRes(currentActivity, "package_app", "string");
            DebugLog.log(packageName);

            if (packageName.trim().equals("s80")) {
                gameType = 1;
                DebugLog.log("超能继承者");
            }
            if (packageName.trim().equals("sankuo")) {
                gameType = 2;
                DebugLog.log("龙纹三国");
            }

            if (packageName.trim().equals("weapon")) {
                gameType = 3;
                this.dataDir = "weapdata";
                this.dataFileName = "weap_" + this.agentId + ".bin";
                DebugLog.log("兵器少女");
            }
            if (packageName.trim().equals("chenyuan")) {
                gameType = 4;
                this.dataDir = "cydata";
                this.dataFileName = "cy_" + this.agentId + ".bin";
                DebugLog.log("尘缘");
            }
            if (packageName.trim().equals("ddz")) {
                gameType = 5;
                this.dataDir = "lordata";
                this.dataFileName = "ddz_" + this.agentId + ".bin";
                DebugLog.log("斗地主");
            }
            if (packageName.trim().equals("fanren")) {
                gameType = 6;
                this.dataDir = "frdata";
                this.dataFileName = "fr_" + this.agentId + ".bin";
                DebugLog.log("凡人");
            }
            if (packageName.trim().equals("mjj")) {
                gameType = 7;
                this.dataDir = "mjjdata";
                this.dataFileName = "mjj_" + this.agentId + ".bin";
                DebugLog.log("名将集");
            }
            if (packageName.trim().equals("fanren2")) {
                gameType = 8;
                this.dataDir = "fanren2data";
                this.dataFileName = "fr2_" + this.agentId + ".bin";
                DebugLog.log("凡人2");

            }

            if (packageName.trim().equals("sankuo2")) {
                gameType = 8;
                this.dataDir = "sankuo2data";
                this.dataFileName = "sanuo_" + this.agentId + ".bin";
                this.overlayEnabled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the network type and sends it as a network tracking event with the current devid; it
     * runs on the thread started by the constructor.
     */
    public final void reportNetworkState(Activity activity) {
        String networkType = DeviceInfo.getNetworkType(activity);


        String reportDeviceId = (String) deviceInfo.get("devid");

        DataTracker.trackEvent(activity, true, "network", agentId, channelId, reportDeviceId, new Object[]{"network", true, "networkinfo", networkType});
    }

    /**
     * parseFields both stores and validates the order. Only a valid order reaches the adapter, and
     * success is set on the main thread after platform.pay returns.
     */
    public void pay(String payStatus, Object[] args) {
        this.setStateBusy();
        // 解析payInfo 保存起来
        boolean isPayInfoValid = this.payInfo.parseFields(args);
        if (isPayInfoValid) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 正常支付流程
                    platform.pay(payInfo);
                    setStateSuccess();
                }
            });

        } else {
            this.setStateFailed();
        }
    }

    /**
     * Must run before any handler, because levelUp, createRole, submitGameInfo and pay use these
     * objects without a null check.
     */
    public final void initPayData() {
        gameInfo = new ReportDetail();
        payInfo = new ReportInfo();
    }

    /**
     * submitted stays true until the next Initialize resets it.
     */
    public void submitGameInfo(String action, Object[] args) {
        this.submitted = true;
        this.setStateBusy();
        this.gameInfo.parseDetail(args);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                platform.submitGameInfo(gameInfo);
                setStateSuccess();
            }
        });
    }

    /**
     * Always ends in failed state 3 with result unchanged; it never reports a network state.
     */
    public final void getNetState(String action, Object[] args) {
        this.setStateBusy();

        try {
            throw new NullPointerException();
        } catch (Exception e) {
            this.setStateFailed();
        }
    }

    /**
     * Synchronous adapter call; any exception it throws becomes failure here rather than in
     * doAction.
     */
    public final void guidEnd(String action, Object[] args) {
        this.setStateBusy();

        try {
            this.platform.GuidEnd(args);
            this.setStateSuccess();
        } catch (Exception e) {
            this.setStateFailed();
            e.printStackTrace();
        }
    }

    public void reconnectGame(String action, Object[] args) {
        this.setStateBusy();
        if (this.inBackground) {
            this.setStateSuccess();
        } else {
            this.setStateFailed();
        }
    }

    /**
     * Strips all double quotes, then splits on commas: a resource value of "a","b" gives [a, b],
     * and spaces around entries are kept.
     */
    public String[] getGlobalVarKeys() {
        return getStringRes(currentActivity, "globalvar", "string").replace("\"", "").split(",");
    }

    public void setStateSuccess() {
        this.stateCode = 2;
    }

    public void setStateFailed() {
        this.stateCode = 3;
    }

    /**
     * Starts a fresh, unpooled thread per task, with no limit on how many run at once.
     */
    public void runOnBackground(Runnable networRjob) {
        Thread t = new Thread(networRjob);
        t.start();
    }

    /**
     * args[0] is cast to String, so a non-String key throws into doAction; an absent key fails
     * without changing result.
     */
    public final void getDeviceInfo(String action, Object[] args) {
        this.setStateBusy();
        String key = (String) args[0];
        String value = (String) deviceInfo.get(key);
        if (value == null) {
            this.setStateFailed();
        } else {
            this.result = new Object[]{value};
            this.setStateSuccess();
        }
    }

    /**
     * With four or more args, args[2] and args[3] set the dialog size fractions; otherwise
     * landscape uses 0.5 by 1.0 and portrait uses 1.0 by 0.5. A null or empty URL does nothing,
     * and no path here changes stateCode.
     */
    public void showUrlView(String action, Object[] args) {
        String url = (String) args[0];
        if (url != null && !url.equalsIgnoreCase("")) {
            if (args.length >= 4) {
                WebDialog.setDialogSize(Float.parseFloat("" + args[2]), Float.parseFloat("" + args[3]));
            } else if ("landscape".equals(OrientationUtil.getOrientation(currentActivity))) {
                WebDialog.setDialogSize(0.5F, 1.0F);
            } else {
                WebDialog.setDialogSize(1.0F, 0.5F);
            }

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog(url);
                }
            });
        }
    }

    /**
     * Creates and shows the dialog at once on the current thread; showUrlView posts it to the main
     * thread first.
     */
    public static void showDialog(final String url) {
        DebugLog.log(url);
        WebDialog dialog = new WebDialog(currentActivity, url);
        dialog.show();
    }

    /**
     * args[0] is the event id and args[1] is the text "true" to set the flag; everything from
     * index 2 is forwarded, so [login, true, k, v] sends extras [k, v]. An id of CreateRole, in
     * any case, also notifies the adapter. Fewer than two args throws into doAction.
     */
    public final void trackData(String gameCreateRole, Object[] args) {
        if (String.valueOf(args[0]).equalsIgnoreCase("CreateRole")) {
            this.platform.CreateRole(args);
        }
        String id = (String) args[0];
        String dev = (String) args[1];
        boolean devkeyTrue = "true".equals(dev);
        Object[] otherArgs = Arrays.copyOfRange(args, 2, args.length);
        String reportDid = (String) deviceInfo.get("devid");
        DataTracker.trackEvent(currentActivity, devkeyTrue, id, agentId, channelId, reportDid, otherArgs);
    }

    /**
     * pause and resume only forward to the adapter and flip inBackground; resume also marks
     * sdkPaused as true.
     */
    public void pause(String action, Object[] args) {
        this.platform.onPause();
        this.inBackground = true;
    }

    public void resume(String action, Object[] args) {
        this.platform.onResume();
        this.inBackground = false;
        this.sdkPaused = true;
    }


    /**
     * args must be [Integer requestCode, Integer resultCode, Intent]; a wrong type throws
     * ClassCastException into doAction.
     */
    public void onResult(String action, Object[] args) {

        this.platform.onActivityResult((Integer) args[0], (Integer) args[1], (Intent) args[2]);
        ((Integer) args[0]).intValue();
    }

    public void onStart(String action, Object[] args) {
        this.platform.onStart();
    }

    public void onStop(String action, Object[] args) {
        this.platform.onStop();
    }

    public void destroy(String action, Object[] args) {
        this.platform.onDestroy();
    }

    public void onIntent(String action, Object[] args) {
        this.platform.onNewIntent((Intent) args[0]);
    }

    /**
     * 上报正常数据
     */
    public final void startDataTracking() {
        try {
            // Order matters: DataTracker needs its folder and file before it resends stored
            // failures, and the activation event is sent only when hasSentActive reports none yet
            // for this agent and channel.
            DataTracker.init(currentActivity, this.dataDir, this.dataFileName);
            DataTracker.resendFailed();
            this.startFailedReportTimer();
            boolean haveSendActive = DataTracker.hasSentActive(currentActivity, agentId, channelId);
            DebugLog.log("hadSendActive:" + haveSendActive);
            if (!haveSendActive) {
                String reportDeviceIdABC = (String) deviceInfo.get("devid");
                DataTracker.sendActive(currentActivity, agentId, channelId, reportDeviceIdABC);

            }
        } catch (Exception e) {
            DebugLog.log("DataTracking error:" + e);
        }

    }

    //开启定时任务，每隔10分钟，检查是否有失败的数据没上传，有的话，重新上传。
    public final void startFailedReportTimer() {
        DebugLog.log("startCheckFailedReportTimer");
        // The flag is checked here and again on each run, so clearing DataTracker.reportEnabled
        // ends the cycle after the current wait.
        if (DataTracker.reportEnabled) {
            mainHandler.postDelayed(failedReportTask, 600000L);
        }
    }

    /**
     * Reschedules itself on mainHandler: each run resends stored failures, then queues the next
     * run 600000 ms later.
     */
    public Runnable failedReportTask = new Runnable() {
        @Override
        public void run() {
            DataTracker.resendFailed();
            if (DataTracker.reportEnabled) {
                mainHandler.postDelayed(failedReportTask, 600000L);
            }
        }
    };

    // 每隔2秒刷新一次设备信息
    public Runnable screenTask = new Runnable() {
        @Override
        public void run() {
            // Reposts itself before refreshing, so the 2000 ms cadence continues whether or not an
            // activity is present.
            mainHandler.postDelayed(screenTask, 2000L);
            Activity activity = SdkBridge.currentActivity;
            if (activity != null) {
                DeviceInfo.refresh(activity);
            }
        }
    };

    /**
     * doExit runs on the main thread and hands the adapter an ExitTask, whose onExit shows the
     * confirmation dialog.
     */
    public void exit(String action, Object[] args) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doExit();
            }
        });
    }

    public void logout(String action, Object[] args) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doLogout();
            }
        });

    }

    /**
     * Marks busy, then verifies and unpacks on a new thread; getState stays at 1 until unzipPatch
     * finishes there.
     */
    public void startUnzipPatch(String startPatchKey, Object[] zipName) {
        this.stateCode = 1;
        this.runOnBackground(new Runnable() {
            @Override
            public void run() {
                unzipPatchAsync(startPatchKey, zipName);
            }
        });
    }

    public void npcLogin(String npcLoginKey, Object[] args) {
    }

    /**
     * Null args log in with an empty type; onekey goes to doLogin; wxlogin and qqlogin both go
     * through shareWeChat; any other type does nothing. An empty array throws at args[0] into
     * doAction. None of these paths sets success here.
     */
    public void login(String type, Object[] args) {
        String loginType = args == null ? "" : String.valueOf(args[0]);
        if (args == null || loginType.equalsIgnoreCase("onekey")) {
            this.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            doLogin(loginType);
                        }
                    }
            );
        } else {
            if (loginType.equalsIgnoreCase("wxlogin") || loginType.equalsIgnoreCase("qqlogin")) {
                this.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                onWeChatLogin();
                            }
                        }
                );
            }

        }
    }

    /**
     * Runs on the main thread when reached from login, which the Toast needs. Without the app
     * installed it fails; otherwise it sends the auth request and leaves the state at 1.
     */
    public final void shareWeChat() {
        this.setStateBusy();
        if (!WxApiHelper.isWeChatInstalled(currentActivity)) {
            Toast.makeText(currentActivity, "检查到未安装微信，请先安装微信。", Toast.LENGTH_SHORT).show();
            this.setStateFailed();
        } else {
            WxApiHelper.sendAuthRequest();
        }

    }


    /**
     * Argument layout is [baseUrl, targetDir, connectTimeout, writeTimeout, readTimeout, files...,
     * last] when there are five or more args, else [baseUrl, targetDir, files..., last]. The last
     * element is never queued.
     */
    public final void microFileUpdate(String fileName, Object[] args) {
        // The temp folder under baseDir is cleared before every batch.
        FileUtils.deleteRecursive(this.baseDir + "/temp");
        this.currentName = String.valueOf(args[1]);
        if (args.length >= 5) {
            // The timeouts are static on FileDownloader, so they apply to every later download
            // too; a non-numeric value throws into doAction before anything is queued.
            FileDownloader.connectTimeout = Integer.parseInt(args[2] + "");
            FileDownloader.writeTimeout = Integer.parseInt(args[3] + "");
            FileDownloader.readTimeout = Integer.parseInt(args[4] + "");
        }

        if (this.downloader == null) {
            String baseURL = args[0] + "/";
            this.downloader = new FileDownloader(baseURL);
        }

        this.allDownloaded = false;
        this.setStateBusy();
        this.pendingFiles.clear();

        // For [url, res, 10, 20, 30, a.png, b.png, end] this queues a.png and b.png; for [url,
        // res, a, b] it queues only a.
        for (int i = args.length >= 5 ? 5 : 2; i < args.length - 1; ++i) {
            String objStr = (String) args[i];
            this.pendingFiles.add(objStr);
        }

        this.downloadNext(this.currentName);
    }


    /**
     * Looks up and starts the video synchronously, then sets busy. Nothing in this path sets
     * success or failure, and video failures are recorded only in videoStatus.
     */
    public final void playGameVideo(String gcName, Object[] args) {
        String versionKey = "" + args[0];
        findVersionKey(this.baseDir, versionKey);
        instance.setStateBusy();
    }

    /**
     * Reads version.json under baseDir and takes the last key, in iteration order, whose value
     * contains zipName: with {"3":"a.we,b.we"} and b.we, matchedKey becomes 3. A missing or
     * unreadable file still proceeds with the current matchedKey.
     */
    public final void findVersionKey(String baseDir, String zipName) {

        String versionString = RecordStore.readText(baseDir + "/version.json");
        if (versionString != null) {
            try {
                JSONObject versionsObj = new JSONObject(versionString);
                Iterator<String> versionKeys = versionsObj.keys();
                while (versionKeys.hasNext()) {
                    String versionKey = versionKeys.next();
                    String versionValue = versionsObj.getString(versionKey);
                    if (versionValue.contains(zipName)) {
                        matchedKey = versionKey;
                    }
                }
                downloadAndPlay(matchedKey, zipName);
            } catch (Exception e) {
                downloadAndPlay(matchedKey, zipName);
            }
        } else {
            downloadAndPlay(matchedKey, zipName);
        }
    }

    /**
     * Any exception from the copy or the launch is printed and swallowed, so doAction never sees
     * it.
     */
    public final void downloadAndPlay(final String key, final String zipName) {
        try {
            playOrDownloadVideo(key, zipName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only onFinish acts, continuing with the next queued file on a new thread; the progress,
     * start and failure callbacks do nothing.
     */
    public DownloadListener downloadCallback = new DownloadListener() {
        @Override
        public void onProgress(long progress, long total) {
        }

        @Override
        public void onFailure() {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish(String savePath) {
            SdkBridge.this.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    nextDownload();
                }
            });
        }

        private void nextDownload() {
            SdkBridge.this.downloadNext(SdkBridge.this.currentName);
        }
    };


    /**
     * With a key, the file is copied synchronously from the comm/key folder under baseDir; with an
     * empty key it is copied by AssetCopier.copyInBackground and played from the callback. The
     * destination replaces every "we" in the name with "mp4": intro.we becomes intro.mp4, and
     * tower.we becomes tomp4r.mp4.
     */
    public final void playOrDownloadVideo(String key, final String zipName) {
        if (!key.equalsIgnoreCase("")) {
            String copyPathApcache = this.baseDir + "comm/" + key + "/" + zipName;
            String copyPathApk = this.baseDir + "/" + zipName.replace("we", "mp4");
            boolean copyResult = AssetCopier.copyFile(copyPathApcache, copyPathApk);
            if (copyResult) {
                this.playVideo(zipName);
            } else {
                DebugLog.log("更新视频文件不存在");
                videoStatus = 2;
            }
        } else {
            AssetCopier.getInstance(currentActivity).copyInBackground(zipName, this.baseDir + zipName.replace("we", "mp4")).setCallback(new AssetCopier.CopyCallback() {
                @Override
                public void onSuccess() {
                    SdkBridge.this.playVideo(zipName);
                }

                @Override
                public void onError(String error) {
                    videoStatus = 2;
                }
            });
        }
    }

    /**
     * Applies the same we-to-mp4 rename and checks for the file under baseDir; if it exists, this
     * opens BaseActivity2 for a result with request code 1045 and no transition animation.
     */
    public final void playVideo(String zipName) {

        File videoFile = new File(this.baseDir + zipName.replace("we", "mp4"));
        if (!videoFile.exists()) {
            DebugLog.warn("GC文件不存在");
            videoStatus = 2;
        } else {
            Intent intent = new Intent();
            intent.setClass(currentActivity, BaseActivity2.class);
            intent.putExtra("videoName", zipName.replace("we", "mp4"));
            currentActivity.startActivityForResult(intent, 1045);
            currentActivity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Deletes the whole baseDir tree, including patches, downloads and version.json; success
     * depends only on the delete's return value.
     */
    public void repairResource(String resFileKey, Object[] args) {
        this.setStateBusy();
        if (FileUtils.deleteRecursive(this.baseDir)) {
            this.setStateSuccess();
        } else {
            this.setStateFailed();
        }

    }

    /**
     * args[0] is a path relative to baseDir. Null args fail, and a null args[0] becomes the text
     * null through String.valueOf.
     */
    public final void deleteDir(String gameCreateRole, Object[] args) {
        this.setStateBusy();
        if (args == null) {
            this.setStateFailed();
            return;
        }
        String fileDir = String.valueOf(args[0]);
        if (FileUtils.deleteRecursive(this.baseDir + fileDir)) {
            this.setStateSuccess();
        } else {
            this.setStateFailed();
        }
    }

    /**
     * Reports success even when the lookup throws, with an empty string as the id.
     */
    public final void getInstallId(Object[] gameCreateRole) {
        this.setStateBusy();
        String gameInstallId;
        try {
            gameInstallId = DeviceInfo.getInstallId(currentActivity);
        } catch (Exception e) {
            e.printStackTrace();
            gameInstallId = "";
        }
        this.setResult(new Object[]{gameInstallId});
        this.setStateSuccess();
    }

    public final void getUiGlobal(Object[] args) {
    }

    /**
     * Both true and false clear crashReportStarted, so the next initCrashReport call starts crash
     * reporting again; other values change nothing. A null args[0] throws into doAction.
     */
    public final void isCrashOpen(String gameCreateRole, Object[] args) {
        if (args == null) {
            return;
        }
        if (args[0].equals("false")) {
            crashReportStarted = false;
        } else {
            if (args[0].equals("true")) {
                crashReportStarted = false;
            }

        }

    }

    /**
     * Success is set right after the settings screen is launched, without waiting for the user to
     * return.
     */
    public final void openSystemSettings(String key, Object[] args) {
        this.setStateBusy();
        // 跳转系统设置页面
        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        currentActivity.startActivity(intent);
        this.setStateSuccess();
    }

    /**
     * Reports the current process name, or an empty string when getProcessName finds none, and
     * still succeeds.
     */
    public final void getPackageName() {
        this.setStateBusy();
        String gamePack = getProcessName(currentActivity);
        this.setResult(new Object[]{gamePack});
        this.setStateSuccess();
    }

    /**
     * Each signing certificate is hashed with SHA, Base64-encoded without line breaks and
     * URL-encoded. result is [processName, hash], and with several signatures the last one wins.
     * With none, result is untouched and the state stays at 1.
     */
    public final void getPackageSign() {
        this.setStateBusy();

        try {
            String processName = getProcessName(currentActivity);
            PackageInfo packageInfo = currentActivity
                    .getPackageManager()
                    .getPackageInfo(processName,
                            PackageManager.GET_SIGNATURES);
            String s = "";

            Signature[] signatures = packageInfo.signatures;

            for (Signature signature : signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                s = Base64.encodeToString(md.digest(), Base64.DEFAULT).replace("\n", "");
                s = URLEncoder.encode(s);
                this.setResult(new Object[]{processName, s});
                this.setStateSuccess();
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            this.setStateFailed();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            this.setStateFailed();
        }
    }

    /**
     * Leaves the state at 1 after asking the adapter to switch; nothing here sets success.
     */
    public final void switchAccount() {
        this.setStateBusy();
        this.platform.switchAccount();
    }

    /**
     * result is [versionCode as text, versionName]; the local variable named versionName holds the
     * numeric code.
     */
    public final void getPackVersion() {
        this.setStateBusy();

        try {
            PackageManager manager = currentActivity.getPackageManager();
            String gamPack = currentActivity.getPackageName();
            PackageInfo info = manager.getPackageInfo(gamPack, 0);
            String versionCode = info.versionName;
            String versionName = "" + currentActivity.getPackageManager().getPackageInfo(gamPack, 0).versionCode;
            this.setResult(new Object[]{versionName, "" + versionCode});
            this.setStateSuccess();
        } catch (Exception e) {
            this.setStateFailed();
        }
    }

    /**
     * Returns the first clip item's text. An empty clipboard fails, and an item without text
     * throws inside the try and also fails.
     */
    public void getClipboard(String action, Object[] args) {
        try {
            this.setStateBusy();
            ClipboardManager copy = (ClipboardManager) currentActivity.getSystemService("clipboard");
            ClipData clipData = copy.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0) {
                String copyString = clipData.getItemAt(0).getText().toString();
                this.setResult(new Object[]{copyString});
                this.setStateSuccess();
            } else {
                this.setStateFailed();
            }
        } catch (Exception e) {
            this.setStateFailed();
        }

    }

    /**
     * Uses ClipboardManager.setText with trimmed text and never sets stateCode; a null or
     * non-String args[0] is printed and ignored.
     */
    public void setClipboardText(String action, Object[] args) {
        try {
            String copyText = (String) args[0];
            ClipboardManager copy = (ClipboardManager) currentActivity.getSystemService("clipboard");
            copy.setText(copyText.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores args[0] as a plain-text clip with no label. An empty string fails, and a null args[0]
     * is copied as the text null.
     */
    public void setClipboardValue(String action, Object[] args) {

        try {
            {
                this.setStateBusy();
                ClipboardManager copy = (ClipboardManager) currentActivity.getSystemService("clipboard");
                if (String.valueOf(args[0]).equalsIgnoreCase("")) {
                    this.setStateFailed();
                    return;
                }

                ClipData clip = ClipData.newPlainText((CharSequence) null, String.valueOf(args[0]));
                copy.setPrimaryClip(clip);
                this.setStateSuccess();
            }
        } catch (Exception e) {
            this.setStateFailed();
        }

    }

    /**
     * Success is set as soon as the capture is requested, not when a file exists; args[0] names
     * the capture file.
     */
    public static void screenShot(String action, Object[] args) {
        instance.setStateBusy();
        String fileName = String.valueOf(args[0]);

        ScreenCapture.requestScreenCapture(currentActivity, fileName);
        instance.setStateSuccess();
    }

    /**
     * Argument layout is [url, remark, format, timeoutMs?, extraCount?, key, value, ...]. Called
     * from doAction, the action name is never empty, so any non-null args enter the main branch,
     * and fewer than three args then fail at args[2].
     */
    public final void requestGetData(String requestId, Object[] args) {
        this.setStateBusy();

        try {
            if (args == null) {
                throw new Exception();
            } else if (args.length >= 2 || !TextUtils.isEmpty(requestId)) {
                String requestUrl = String.valueOf(args[0]);
                String remark = String.valueOf(args[1]);
                String resultFormat = String.valueOf(args[2]);
                // The default timeout is 5000 ms; args[3] overrides it, and a non-numeric value
                // fails the request.
                int timeoutMs = 5000;
                if (args.length >= 4) {
                    timeoutMs = Integer.parseInt("" + args[3]);
                }

                Map<String, String> param = parseExtraMap(args);
                String[] resultArr = app.support.log.HttpUtil.fetchBodyAndHeaders(requestUrl, remark, timeoutMs, param);
                if (resultArr == null) {
                    throw new Exception();
                }
                // A json format requires the body, resultArr[0], to parse as a JSON object, and an
                // xml format requires well-formed XML; any other format skips the check. A body
                // that does not parse fails the whole request, and result keeps its old value.
                if ("json".equalsIgnoreCase(resultFormat)) {
                    try {
                        new JSONObject(resultArr[0]);
                    } catch (Exception e) {
                        throw e;
                    }
                } else if ("xml".equalsIgnoreCase(resultFormat)) {
                    try {
                        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(resultArr[0])));
                    } catch (Exception e) {
                        throw e;
                    }
                }

                this.setResult(resultArr);
                DebugLog.log("requestGetData:" + Arrays.toString(resultArr));
                this.setStateSuccess();
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            this.setStateFailed();
            DebugLog.log("GET REQ Fail");
        }
    }

    /**
     * args[4] counts array slots after index 4, not pairs: with args[4] = "4", the pairs are
     * (args[5], args[6]) and (args[7], args[8]). Fewer than five args gives an empty map; null or
     * empty args gives null; a bad count or an index past the end also gives null.
     */
    public static Map<String, String> parseExtraMap(Object[] args) {
        Map<String, String> resultMap = null;
        if (args != null && args.length >= 1) {
            String extraCount = null;
            if (args.length >= 5) {
                extraCount = String.valueOf(args[4]);
            }

            int i;
            try {
                resultMap = new HashMap();
                if (extraCount != null && !extraCount.equalsIgnoreCase("0")) {
                    i = 5;

                    for (int end = i + Integer.parseInt(extraCount); i < end; i += 2) {
                        resultMap.put(String.valueOf(args[i]), String.valueOf(args[i + 1]));
                    }
                }
            } catch (Exception e) {
                resultMap = null;
            }

            return resultMap;
        } else {
            return null;
        }
    }

    /**
     * Argument layout is [url, key, format, int, extraCount?, key, value, ...]; args[3] is parsed
     * as an int and passed to postForm as its third argument. Only null args fail early; a shorter
     * array fails when an index is missing. The json and xml body check works as in
     * requestGetData.
     */
    public final void requestPostData(String action, Object[] args) {
        this.setStateBusy();

        try {
            if (args == null) {
                throw new Exception();
            } else if (args.length < 1 && TextUtils.isEmpty(action)) {
                throw new Exception();
            } else {
                String reqUrl = String.valueOf(args[0]);
                String gameKey = String.valueOf(args[1]);
                String gameDid = String.valueOf(args[2]);
                int extraStart = Integer.parseInt("" + args[3]);
                Map<String, String> extraMap = parseExtraMap(args);
                String[] postResult = app.support.log.HttpUtil.postForm(reqUrl, gameKey, extraStart, extraMap);
                if (postResult == null) {
                    throw new Exception();
                }
                if ("json".equalsIgnoreCase(gameDid)) {
                    try {
                        new JSONObject(postResult[0]);
                    } catch (Exception e) {
                        throw e;
                    }
                } else if ("xml".equalsIgnoreCase(gameDid)) {
                    try {
                        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(postResult[0])));
                    } catch (Exception e) {
                        throw e;
                    }
                }

                this.setResult(postResult);
                DebugLog.log("requestPostData:" + Arrays.toString(postResult));
                this.setStateSuccess();
            }
        } catch (Exception e) {
            this.setStateFailed();
        }
    }

    /**
     * Reads the stored value from the jlgameoaid preferences; only when that read throws does it
     * fall back to DeviceInfo.getSafeOaid. It always reports success.
     */
    public final void getOaid(String action, Object[] args) {
        this.setStateBusy();
        String oaidKey = "jlgameoaid";
        String oaidVal = "oaid";
        String oaidTxt = "";

        try {

            oaidTxt = PrefStore.getString(currentActivity, oaidKey, oaidVal);
        } catch (Exception e) {
            e.printStackTrace();
            oaidTxt = DeviceInfo.getSafeOaid(currentActivity);
        }

        this.setResult(new Object[]{oaidTxt});
        this.setStateSuccess();
    }

    /**
     * Activity.runOnUiThread runs the restart at once when already on the main thread; stateCode
     * is not changed.
     */
    public final void restartApp2(Object[] args) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScriptInterpreter.getInstance().getBridge().restartApp();
            }
        });
    }

    /**
     * Returns the script globals X-Real-IP and X-Forwarded-For as they are, either of which may be
     * null, and always succeeds.
     */
    public final void getUserIp(Object[] args) {
        this.setStateBusy();
        String IP_X_Real_IP = "X-Real-IP";
        String IP_X_Forwarded_For = "X-Forwarded-For";
        Object kWordIpReal = ScriptInterpreter.getGlobal(IP_X_Real_IP);
        Object kWordIpForWard = ScriptInterpreter.getGlobal(IP_X_Forwarded_For);
        this.setResult(new Object[]{kWordIpReal, kWordIpForWard});
        this.setStateSuccess();
    }


    //角色名称修改

    public final void changeRoleName(String action, Object[] args) {

        this.setStateBusy();

        try {
            this.platform.RoleNameChange(args);
            this.setStateSuccess();

        } catch (Exception e) {
            this.setStateFailed();
            e.printStackTrace();
        }
    }

    /**
     * The try covers only the posting; an exception from SelectService on the main thread is not
     * caught here, and success is set only after it returns.
     */
    public final void selectServer(String action, final Object[] args) {
        this.setStateBusy();
        try {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    platform.SelectService(args);
                    setStateSuccess();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            this.setStateFailed();
        }

    }

    /**
     * args[0] is the key and args[1] the value, both as text; a one-element array throws and fails
     * through the catch.
     */
    public final void saveAppRecord(String gameCreateRole, Object[] args) {
        this.setStateBusy();

        try {
            if (args.length == 0) {
                this.setStateFailed();
            } else {
                String gameRecordKey = String.valueOf(args[0]);
                String gameRecordVal = String.valueOf(args[1]);
                PrefStore.putString(currentActivity, this.recordKey, gameRecordKey, gameRecordVal);
                this.setStateSuccess();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.setStateFailed();
        }
    }

    /**
     * The result is the value stored for args[0] in the gameRecod preferences.
     */
    public final void readAppRecord(String gameCreateRole, Object[] args) {
        this.setStateBusy();

        try {
            if (args.length == 0) {
                this.setStateFailed();
            } else {
                String gameRecordKey = String.valueOf(args[0]);
                String RecordValue = PrefStore.getString(currentActivity, this.recordKey, gameRecordKey);
                this.setResult(new Object[]{RecordValue});
                this.setStateSuccess();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.setStateFailed();
        }

    }

    /**
     * args[0] is the key and args[1] the content passed to DesCipher; any cipher error fails and
     * leaves result unchanged. aesEncode uses the same layout.
     */
    public final void aesDecode(Object[] args) {
        this.setStateBusy();

        try {
            String key = String.valueOf(args[0]);
            String content = String.valueOf(args[1]);
            String res = DesCipher.decrypt(content, key);
            this.setResult(new Object[]{res});
            this.setStateSuccess();
        } catch (Exception e) {
            this.setStateFailed();
        }

    }

    public final void aesEncode(String action, Object[] args) {
        this.setStateBusy();

        try {
            String key = String.valueOf(args[0]);
            String content = String.valueOf(args[1]);
            String res = DesCipher.encrypt(content, key);
            this.setResult(new Object[]{res});
            this.setStateSuccess();
        } catch (Exception e) {
            this.setStateFailed();
        }

    }

    /**
     * Stores args[0] in roleName. An empty array fails, and null args throws into doAction.
     */
    public final void setPayUrl(String action, Object[] args) {
        this.setStateBusy();
        if (args.length < 1) {
            this.setStateFailed();
        } else {
            this.roleName = String.valueOf(args[0]);
            this.setStateSuccess();
        }
    }

    /**
     * Writes args[0] to baseDir plus args[1] (default version.json) after pruning it: the JSON
     * must contain version, and only version and integer-like keys survive. For
     * {"version":"2","7":"a.we","tmp":1}, the tmp entry is removed.
     */
    public final void setVersionJson(String action, Object[] args) {
        this.setStateBusy();

        try {
            if (args.length < 1) {
                throw new Exception();
            } else {
                String content = String.valueOf(args[0]);
                String fileName = "version.json";
                if (args.length >= 2) {
                    fileName = String.valueOf(args[1]);
                }

                String filePath = this.baseDir + fileName;
                Attributes json = JsonParser.parse(content);
                Set keys = json.keySet();
                // Iterating over a copy of the key set lets entries be removed from json inside
                // the loop.
                List keyList = new ArrayList(keys);
                if (!keyList.contains("version")) {
                    throw new Exception();
                } else {
                    for (int i = 0; i < keyList.size(); ++i) {
                        String key = (String) keyList.get(i);

                        try {
                            // Integer keys are kept when getEntry succeeds; a non-integer key is
                            // kept only if it is version, and every other key falls through to
                            // remove.
                            Integer.parseInt(key);

                            try {
                                json.getEntry(key);
                                continue;
                            } catch (Exception e) {
                            }
                        } catch (Exception e) {
                            if (key.equalsIgnoreCase("version")) {
                                json.getEntry(key);
                                continue;
                            }
                        }

                        json.remove(key);
                    }

                    content = json.toJsonString();
                    if (!RecordStore.writeFile(content, filePath)) {
                        throw new Exception();
                    } else {
                        this.setStateSuccess();
                    }
                }
            }
        } catch (Exception e) {
            this.setStateFailed();
            e.printStackTrace();
        }
    }

    /**
     * Sets DataTracker's static activation URL and parameter for all later reports; fewer than two
     * args throws into doAction.
     */
    public final void setActiveUrl(String action, Object[] args) {
        this.setStateBusy();
        DataTracker.activeUrl = String.valueOf(args[0]);
        DataTracker.activeParam = String.valueOf(args[1]);
        this.setStateSuccess();
    }

    /**
     * Ignores its arguments and only reports success.
     */
    public final void setTimeOut(String action, Object[] args) {
        this.setStateBusy();
        this.setStateSuccess();
    }

    /**
     * Without args it probes a fixed default URL. The probe runs on a new thread, result becomes
     * ["true"] or ["false"] from HttpUtil.post, and the state stays at 1 until it returns.
     */
    public final void isNetAddressable(String action, Object[] args) {
        this.setStateBusy();
        final String url = args != null && args.length != 0 ? String.valueOf(args[0]) : "https://www.baidu.com";
        this.runOnBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean reachable = HttpUtil.post(url, null);
                    SdkBridge.this.setResult(new Object[]{"" + reachable});
                    SdkBridge.this.setStateSuccess();
                } catch (Exception e) {
                    SdkBridge.this.setStateFailed();
                }
            }
        });
    }

    /**
     * The first call starts the adapter with args; later calls ask it to reinitialize and ignore
     * args. Both run on the main thread, and neither sets a final state here, so the state stays
     * at 1.
     */
    public void initialize(String action, Object[] args) {
        this.setStateBusy();
        this.submitted = false;
        if (this.initialized) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    platform.reInitialize();
                }
            });
        } else {
            this.initialized = true;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initAgent(args);
                }
            });
        }
    }

    public final void initAgent(Object[] args) {
        this.platform.Initialize(args);
    }

    /**
     * A new ExitTask is created for each exit request.
     */
    public final void doExit() {
        this.platform.exit(new ExitTask(this));
    }

    public final void setPlatformExtra(String action, Object[] args) {
        this.setStateBusy();
        this.platform.SetPlatformExtra(args);
        this.setStateSuccess();
    }

    /**
     * args[0] goes to roleName, args[1] to activeUrl and args[2] to gameUrl; fewer than three args
     * fail.
     */
    public final void setGameUrl(String action, Object[] args) {
        this.setStateBusy();
        if (args != null && args.length >= 3) {
            this.roleName = String.valueOf(args[0]);
            this.activeUrl = String.valueOf(args[1]);
            this.gameUrl = String.valueOf(args[2]);
            this.setStateSuccess();
        } else {
            this.setStateFailed();
        }
    }


    /**
     * Reports ["true"] with success only while sdkPaused is set; otherwise it fails with result
     * unchanged.
     */
    public final void getSdkPaused(String action, Object[] args) {
        this.setStateBusy();
        if (this.sdkPaused) {
            this.setResult(new String[]{"true"});
            this.setStateSuccess();
        } else {
            this.setStateFailed();
        }
    }

    /**
     * Only "true", in any case, sets the flag; null, empty or other values clear it. A non-String
     * args[0] throws ClassCastException into doAction, and stateCode is not changed.
     */
    public final void setSdkPaused(String action, Object[] args) {
        if (args != null && args.length != 0) {
            String sdkState = (String) args[0];
            if ("true".equalsIgnoreCase(sdkState)) {
                this.sdkPaused = true;
            } else {
                this.sdkPaused = false;
            }

        } else {
            this.sdkPaused = false;
        }
    }

    /**
     * Targets below 23 use a folder named by app_name_en at the external storage root; others use
     * the app's external files dir of that name, and a null dir throws out of the constructor. A
     * game id adds a sub-folder: with base /x/App/ and id g1, baseDir becomes /x/App//g1/.
     */
    public final void initStoragePath(String gameId) {
        String appNameEn = currentActivity.getString(currentActivity.getResources().getIdentifier("app_name_en", "string", currentActivity.getPackageName()));

        int targetSdkVersionToInt = currentActivity.getApplicationInfo().targetSdkVersion;
        if (targetSdkVersionToInt < 23) {
            this.baseDir = Environment.getExternalStorageDirectory() + "/" + appNameEn + "/";
        } else {
            File desc = currentActivity.getExternalFilesDir(appNameEn);
            this.baseDir = Objects.requireNonNull(desc).getAbsolutePath() + "/";
        }

        if (!gameId.isEmpty()) {
            this.baseDir = this.baseDir + "/" + gameId + "/";
        }

    }

    /**
     * Tries three sources in order, with later ones overriding earlier ones. First comes the
     * jl_platform_agent resource as agent,channel, for example 500,2. Only if that throws does it
     * read the agent asset in the same format, then agent.json, which also sets appId and
     * buildNumber. Each source that fails keeps the values set so far.
     */
    public final void loadAgentConfig(String gameId) {
        // 优先使用 string属性配置来获取 设备基础数据
        try {
            String agentXml = getStringRes(currentActivity, "jl_platform_agent", "string");
            String[] agentArr = agentXml.split(",");
            // agentId is assigned before channelId, so a value with no comma, such as 500, sets
            // agentId to 500 and then throws into the fallback.
            agentId = agentArr[0];
            channelId = agentArr[1];
            DebugLog.log("xml agent:" + agentId + " channel:" + channelId);
        } catch (Exception e) {
            DebugLog.log("get agent xml  error");

            boolean useTxtAgent;
            try {
                useTxtAgent = gameId != null && !gameId.equalsIgnoreCase("");
                String agentFileName = useTxtAgent ? gameId + "/" + "agent" : "agent";
                byte[] agentBytes = AssetReader.readAssetBytes(currentActivity, agentFileName);
                if (agentBytes == null) {
                    throw new RuntimeException("get agent error");
                }

                String agent = new String(agentBytes, StandardCharsets.UTF_8);
                if (agent.equalsIgnoreCase("")) {
                    throw new RuntimeException("get agent error");
                }

                String[] agentArr = agent.split(",");
                agentId = agentArr[0];
                channelId = agentArr[1];
            } catch (Exception agentError) {
                DebugLog.log("agent文件不存在");
            }

            // agent.json is read even when the agent asset succeeded, so its values win. Fields
            // are assigned one at a time, so a missing channel key leaves appId and agentId
            // updated but channelId and buildNumber as before.
            try {
                useTxtAgent = gameId != null && !gameId.equalsIgnoreCase("");
                String agentJsonFileName = useTxtAgent ? gameId + "/" + "agent.json" : "agent.json";
                byte[] agentBytes = AssetReader.readAssetBytes(currentActivity, agentJsonFileName);
                String agentJson = new String(agentBytes, StandardCharsets.UTF_8);
                if (agentJson.equalsIgnoreCase("")) {
                    throw new RuntimeException("get agent error");
                }

                JSONObject json = new JSONObject(agentJson);
                appId = json.getString("appid");
                agentId = json.getString("agent");
                channelId = json.getString("channel");
                buildNumber = json.getString("build");
            } catch (Exception jsonError) {
                DebugLog.log("agent.json文件不存在");
            }

        }
    }

    /**
     * Walks up to the root thread group and logs every live thread; activeCount is only an
     * estimate, so slots may be null and threads started meanwhile may be missing.
     */
    public final void dumpThreads() {
        try {
            ThreadGroup root = Thread.currentThread().getThreadGroup();
            while (root.getParent() != null) {
                root = root.getParent();
            }

            int count = root.activeCount();
            Thread[] threads = new Thread[count];
            root.enumerate(threads);

            for (int i = 0; i < count; i++) {
                Thread t = threads[i];
                if (t != null) {
                    DebugLog.warn("线程名: " + t.getName() + ", 状态: " + t.getState());
                }
            }

        } catch (Exception e) {
            DebugLog.warn("获取子线程失败");
        }
    }


    /**
     * getIdentifier returns 0 for an unknown name, and getString(0) then throws
     * Resources.NotFoundException, which callers either catch or pass up.
     */
    public static String getStringRes(Context context, String name, String defType) {
		return context.getString(context.getResources().getIdentifier(name, defType, context.getPackageName()));
	}

    /**
     * Finds this process by pid among the running app processes; no match, a null process list or
     * any error yields an empty string.
     */
    public static String getProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Static but driven through instance, so a bridge must exist. It always ends in success and
     * falls back to CN when the locale cannot be read.
     */
    public static String getCountry(Context context) {
        instance.setStateBusy();
        try {
            String country = context.getResources().getConfiguration().locale.getCountry();
            instance.setStateSuccess();
            return country;
        } catch (Exception e) {
            e.printStackTrace();
            instance.setStateSuccess();
            return "CN";
        }
    }

    /**
     * Returns the static videoStatus: 1 until a video copy or file check fails, then 2.
     */
    public int getVideoState() {
        return videoStatus;
    }
}
