/*
 * Exposes native Android operations to a script interpreter. doFunc receives a function name, the
 * calling instance id and a list of script arguments, and routes each call to a handler that
 * converts the arguments, does UI, file, network or string work, and wraps any result as a script
 * value. Most handlers reach the UI through the application state's current activity and return
 * quietly when none is present. Animation calls share the animators list and must run in order:
 * createAnimator, then appendAnimator for each view, then playAnimator. Network and download work
 * runs off the caller's thread and reports back by running a named script callback in the current
 * activity.
 */
package app.jsbridge;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvivo.kibistore.KibiApplication;
import com.belvivo.kibistore.aty.BaseActivity;
import com.belvivo.kibistore.aty.GamePopActivity;
import com.belvivo.kibistore.aty.SecondFullUIActivity;
import com.belvivo.kibistore.aty.SecondFullUIActivity_Portrait;
import com.belvivo.kibistore.aty.SplashActivity;
import com.belvivo.kibistore.widget.PopupFrament;

import app.download.FileSaver;
import app.download.PatchDownloader;
import app.download.ResourceDownloader;
import app.concurrent.ThreadSignal;
import app.net.AgentHttp;
import app.session.CallbackEntry;
import app.support.log.AssetChecker;
import app.support.log.ExternalFileStore;
import app.support.log.HttpUtil;
import app.support.log.AppLogger;
import app.support.log.OrientationUtil;
import app.support.log.ResourceUtil;

import json.Attributes;
import json.JsonArray;
import json.JsonParser;

import java.io.File;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jsvalue.IntegerValue;
import jsvalue.JsonConverter;
import jsvalue.JsonObject;
import jsvalue.JsonReader;
import jsvalue.JsonValues;
import jsvalue.MessageSink;
import jsvalue.NaNValue;
import jsvalue.NegativeInfinityValue;
import jsvalue.NullValue;
import jsvalue.PositiveInfinityValue;
import jsvalue.UndefinedValue;

public class NativeBridge {
    /**
     * Interpreter whose locals and event registry back getUIModule, fireEvent, registerEvent and
     * removeEvent.
     */
    private final ScriptInterpreter vm;

    public NativeBridge(ScriptInterpreter vm) {
        this.vm = vm;
    }
    /**
     * Reports whether s contains at least one regex metacharacter. The pattern is wrapped in .* on
     * both sides because String.matches must match the whole string, so "a.b" gives true and "ab"
     * gives false.
     */
    public static boolean hasRegexMeta(String s) {
        return s.matches(".*[\\^$.|?*+()\\[\\]{}\\\\].*");
    }

    /**
     * Serializes the arguments of a sysact call for the log line in doFunc.
     */
    public JsonConverter gson = new JsonConverter();
    /**
     * Index of the next expected line in answer. printLog advances it once per replay-mode call,
     * and setAnswer resets it to zero.
     */
    public  int count = 0;
    /**
     * Expected print outputs, one per line. setAnswer fills it, and printLog consumes it in order
     * in replay mode.
     */
    public String[] answer;
    private String unitName;

    /**
     * Blocking fetch that sends data to url. A non-null reply is parsed and stored as the local
     * localKey in the current activity's interpreter, and callbackName then runs on targetName.
     * The callback runs even when the reply is null, so the script must check whether the local
     * was set. With no current activity, nothing is stored or called.
     */
    public static void fetchUrlToLocal( String url, String data, String localKey, String callbackName, String targetName) {
        AppLogger.logInfo("start http url:" + url);
        String apiRes = AgentHttp.getInstance().fetchTextWithData(url, data);
        AppLogger.logInfo("url ret :" + apiRes);

        // Read after the blocking fetch, so the result goes to whichever activity is current when
        // the reply arrives.
        BaseActivity topActivity = KibiApplication.appState.currentActivity;
        if (topActivity == null) return;

        if (apiRes != null) {
            MessageSink value = JsonValues.parse(apiRes);
            AppLogger.logInfo("setLocal:" + localKey);
            topActivity.vm.setLocal(localKey, value);
        }
        if (callbackName != null) {
            topActivity.runVm(targetName, callbackName);
        }
    }

    /**
     * Blocking GET that overwrites result with [true, parsedValue] on a non-null reply. On a null
     * reply, result keeps whatever the caller put in it; httpTest relies on this to return its
     * [false, ""] default.
     */
    public static void fetchUrlIntoResult(String url, JsonReader result) {
        String apiRes = AgentHttp.getInstance().fetchText(url);
        AppLogger.logInfo("url ret :" + apiRes);

        if (apiRes != null) {
            MessageSink value = JsonValues.parse(apiRes);
            // Clearing first removes the caller's default entries, so the success pair sits at
            // indices 0 and 1.
            result.clear();
            result.addBoolean(true);
            result.add(value);
        }
    }
    /**
     * Runs on a ThreadSignal worker for sys. After a 100 ms sleep it appends true and a fixed
     * integer to ret, which sys returns once awaitDone unblocks.
     */
    public static void runSysCommand(String type, MessageSink value, JsonReader ret) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        AppLogger.logInfo("Log::exectuing sys in vm "+type + " " + value);
        ret.addBoolean(true);
        ret.addInt(2025);
    }
    /**
     * Animators collected between createAnimator and playAnimator. Null means no collection is
     * open, and appendAnimator then ignores the call.
     */
    private List<Animator> animators;
    /**
     * Deletes storagePath and everything under it, depth first. Each subdirectory is emptied by
     * the recursive call before its own delete, because File.delete removes only empty
     * directories. A missing path is a no-op, and a plain file path is simply deleted.
     */
    public static void clearGameDir(String storagePath) {
        File dir = new File(storagePath);
        if (!dir.exists()) {
            return;
        }
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        clearGameDir(f.getAbsolutePath());
                    }
                    f.delete();
                }
            }
        }
        dir.delete();
    }
    /**
     * Static setter for a bridge's animator list. playAnimatorSequence passes null through it to
     * close the collection after starting.
     */
    public static void setAnimators(NativeBridge webInterface, List animators) {
        webInterface.animators = animators;
    }
    public static void setQRCode(String data, int width, int height, ViewGroup view, float bottomRightOffset){
    }
    /**
     * Single shared toast, so a new message can cancel the one still on screen instead of queueing
     * behind it.
     */
    private static Toast toast;

    public static Toast getToast() {
        return toast;
    }

    public static void setToast(Toast toast) {
        NativeBridge.toast = toast;
    }

    /**
     * Shows msg as a short toast on the current activity's UI thread, cancelling any earlier toast
     * first. Does nothing when there is no current activity.
     */
    public static void showToast(String msg) {
        Activity a = KibiApplication.appState.currentActivity;
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getToast()!= null)
                {
                    getToast().cancel();
                }
                setToast(  Toast.makeText(a,msg, Toast.LENGTH_SHORT));
                getToast().show();
            }
        });
    }
    /**
     * Mimics script substring semantics on top of Java's substring. Negative indices become 0,
     * indices past the length are clamped to it, and a start greater than end is swapped. Example:
     * ("hello", 4, 1) becomes start 1, end 4 and returns "ell". ("hello", -2, null) returns the
     * whole string, and ("hello", 9, null) returns "".
     */
    public static String jsSubstring(String s, int startIdx, Integer endIdx) {
        int start = startIdx;
        // -1 is only a placeholder; end is read only when endIdx is non-null.
        int end = endIdx==null?-1:endIdx;

        // 处理负数或越界
        start = Math.max(start, 0);
        if (endIdx != null) {
            end = Math.max(end, 0);
            // 处理start>end交换
            if (end < start) {
                int temp = start;
                start = end;
                end = temp;
            }
            // 处理endIdx > s.length()
            end = Math.min(end, s.length());
        }
        // 处理startIdx > s.length()
        start = Math.min(start, s.length());

        // Clamping start after the swap keeps start <= end <= length, so substring never receives
        // out-of-range indices.
        return endIdx==null?s.substring(start):s.substring(start, end);
    }

    /**
     * Opens a new full-screen UI activity that loads url, passed as the "childui" extra. The
     * landscape class is chosen only when the current activity reports "landscape"; every other
     * orientation value gets the portrait class. The current activity stays open.
     */
    public static void jumpUI(String url) {
        BaseActivity curActivity = KibiApplication.appState.currentActivity;
        if (curActivity == null)
        {
            return;
        }
        boolean isLandscape = "landscape".equals(OrientationUtil.getOrientation(curActivity));
        Class uiClass = isLandscape?SecondFullUIActivity.class:SecondFullUIActivity_Portrait.class;
        Intent intent = new Intent(curActivity, uiClass);
        intent.putExtra("childui",url);
        curActivity.startActivity(intent);
    }

    /**
     * Replaces the current screen: starts the new UI through jumpUI, then finishes the activity
     * that was current before the jump.
     */
    public static void redirectUI(String url) {
        Activity curActivity = KibiApplication.appState.currentActivity;
        if (curActivity==null) return;
        jumpUI(url);
        curActivity.finish();
    }
    public static void popGameUI(JsonArray data) {
    }

    /**
     * Builds a float property animator that runs from "from" to "to" over duration milliseconds;
     * it is not started here.
     */
    public ObjectAnimator createAnimator(View target, String propertyName, float from, float to, int duration) {
        ObjectAnimator aniLocal = ObjectAnimator.ofFloat(target, propertyName, from, to);
        aniLocal.setDuration(duration);
        return aniLocal;
    }

    /**
     * Opens a new animator collection and discards any animators appended since the last play.
     */
    public void createAnimator() {
        animators = new ArrayList<>();
    }

    /**
     * Expects [viewName, propertyName, from, to, durationMs], and the view is found through
     * findViewByName. The call is dropped with a log line when no collection is open or the view
     * is missing.
     */
    public void appendAnimator(JsonReader package1) {
        if (animators == null) {
            Log.i("Fun","未初始化animators");
            return;
        }
        String id = package1.get(0).asString();
        View view = findViewByName(id);
        if (view == null) {
            AppLogger.logInfo("未找到动画对象:" + id);
            return;
        }
        ObjectAnimator aniLocal = createAnimator(view, package1.get(1).asString(), package1.get(2).asFloat(), package1.get(3).asFloat(), package1.get(4).asInt());
        animators.add(aniLocal);
        AppLogger.logInfo("添加动画:" + package1);
    }

    /**
     * Argument 0 selects the mode: 0 plays one after another, and any other value plays all at
     * once. Optional argument 1 names the script function to run on instanceId when the set ends.
     */
    public void playAnimator(String instanceId,JsonReader package1) {
        int type = package1.get(0).asInt();
        String funName = package1.size() > 1 ? package1.get(1).asString() : null;
        if (type == 0) {
            //按顺序
            playAnimatorSequence(instanceId,funName);
        } else {
            playAnimatorTogether(instanceId,funName);
        }
    }

    /**
     * Plays the collected animators one after another on the UI thread. When the set ends, funName
     * runs on instanceId in whichever activity is current at that moment. An empty or missing
     * collection does nothing and fires no callback.
     */
    public void playAnimatorSequence(String instanceId,String funName) {
        if (animators == null || animators.isEmpty()) return;
        AnimatorSet aniSet = new AnimatorSet();
        aniSet.playSequentially(animators);
        aniSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                System.out.println("Animator 动画执行完毕");
                if (funName != null) {
                    BaseActivity a = KibiApplication.appState.currentActivity;
                    if (a != null) {
                        a.runVm(instanceId, funName);
                    }
                }
            }
        });

        Activity topActivity = KibiApplication.appState.currentActivity;
        if (topActivity != null) {
            topActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    aniSet.start();
                    AppLogger.logInfo("播放动画");
                    // The collection is closed right after start, so later appendAnimator calls
                    // are ignored until createAnimator runs again. The started set keeps its own
                    // references to the animators.
                    setAnimators(NativeBridge.this,null);
                }
            });
        }
    }

    /**
     * Plays the collected animators at the same time. Unlike the sequential path, the collection
     * is left open, so a later play repeats these animators along with any appended afterward. The
     * end callback is passed to runVm even when funcName is null.
     */
    public void playAnimatorTogether(String instanceId, String funcName) {
        if (animators == null || animators.isEmpty()) return;

        AnimatorSet aniSet = new AnimatorSet();
        aniSet.playTogether(animators);
        aniSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                System.out.println("Animator 动画执行完毕");
                BaseActivity a = KibiApplication.appState.currentActivity;
                if (a != null) {
                    a.runVm(  instanceId, funcName);
                }
            }
        });
        Activity topActivity = KibiApplication.appState.currentActivity;
        if (topActivity != null) {
            topActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    aniSet.start();
                }
            });
        }
    }

    /**
     * Loads a UI script by relative name. Every "./" is removed, so "./pages/home.js" is looked up
     * as "pages/home.js". The asset under "ui" is tried first, and the file "ui/<name>" is read
     * only when the asset read returns null; that result is returned as is.
     */
    public  String requireFile(String file) {
        String fileName = file.replace("./", "");
        String content = ResourceUtil.readAssetText(KibiApplication.appState.currentActivity, "ui", fileName);
        if (content == null) {
            content = ResourceUtil.readFileText("ui/" + fileName);
        }
        return content;
    }

    public final void serialPopUI(JsonReader package1) {
    }

    /**
     * Argument 0 is the popup name; optional argument 1, a list, becomes the new popup's data.
     */
    public final void popUI(JsonReader package1) {
        popWindow(package1.get(0).asString(), package1.size() > 1?package1.get( 1).asList():null, null);
    }

    /**
     * 启动进行游戏，这个不一定马上执行，需要排队
     */
    public void startGame(JsonReader package1) {
        // Reads [gameId, version, orientation]; a null orientation defaults to "portrait". The
        // numeric ids become strings for the main overload, and the call is always treated as a
        // first attempt.
        int gameId = package1.get(0).asInt();
        int version = package1.get(1).asInt();
        String orientation = package1.get(2).isNull()?"portrait":package1.get(2).asString();
        startGame(""+gameId,""+version,orientation,false);
    }

    /**
     * Starts a game only when the current activity is not suspended. If it is suspended and
     * isRetry is false, the same request is posted again after 200 ms. Because false is passed
     * along, a blocked start keeps re-posting itself until the lock clears, while a call with
     * isRetry true is dropped. Otherwise the activity is suspended and back presses are disabled
     * before the readiness check is posted to the UI thread, so a second start in between sees the
     * lock.
     */
    public void startGame(String gameId, String version,String orientation, boolean isRetry) {
        AppLogger.logInfo("startGame...");
        BaseActivity a = KibiApplication.appState.currentActivity;
        if (a == null) {
            return;
        }
        AppLogger.logInfoWithTag("Kibi", "检查锁定");
        if (a.isSuspended()) {
            AppLogger.logInfo("游戏被锁定了");
            if (!isRetry) {
                a.getUiHandler().postDelayed(() -> {
                    tryStartGame(gameId, version,orientation,  isRetry);
                }, 200);
            }
        } else {
            AppLogger.logInfoWithTag("Kibi", "没有锁定");
            a.suspend();
            a.backPressEnabled = false;

            a.runOnUiThread(() -> {
                navigateToGameIfReady(gameId, version, a,orientation);
            });
        }
    }

    /**
     * Entry point of the delayed retry; it logs the attempt and calls startGame with the same
     * arguments.
     */
    public final void tryStartGame(String gameId, String version, String orientation, boolean isRetry) {
        AppLogger.logInfo("尝试启动游戏");
        startGame(gameId, version, orientation, isRetry);
    }

    /**
     * A game is ready when the directory storagePath/gameId/version exists or the asset
     * gameId/version/resource.out is bundled. If neither is present, it shows a toast and undoes
     * the lock taken by startGame, clearing suspended and re-enabling back presses, so the user
     * can try again.
     */
    public final void navigateToGameIfReady(String gameId, String version, BaseActivity a, String orientation) {
        String gameDirPath = KibiApplication.storagePath + "/" + gameId + "/" + version;
        File gameDir = new File(gameDirPath);

        boolean hasExternalResource = gameDir.exists();
        boolean hasInternalResource = AssetChecker.assetExists(a, gameId + "/" + version + "/resource.out");

        if (hasExternalResource || hasInternalResource) {
            doNaviToGame(gameId, version,orientation);
        } else {
            showToast("游戏还未准备就绪");
            a.suspended = false;
            a.backPressEnabled = true;
        }
    }
    public void doNaviToGame(String gameId,String version,String orientation){
    }
    /**
     * Finishes the top activity and removes its task from the recent tasks.
     */
    public final void exitApp() {
        AppLogger.logInfo("exitApp===============>");
        Activity topActivity = KibiApplication.appState.getTopActivity();
        topActivity.finishAndRemoveTask();
    }

    /**
     * Arguments are [url, method, unused, timeoutMs, slotCount, key, value, ...]. At least two are
     * required; argument 2 is read but its value is not used; the timeout defaults to 5000 ms when
     * fewer than four are given. Key and value pairs come from reqDatatoMap. Any exception,
     * including the one thrown for a null response, is caught inside, so the method returns
     * nothing either way.
     */
    public final void requestGetData(JsonReader package1){
        try {
            if(package1==null || package1.size() < 2){
                return ;
            }
            String url = package1.get(0).asString();
            String method = package1.get( 1).asString();
            package1.get( 2).asString();
            int timeOut = package1.size() >= 4? package1.get( 3).asInt() : 5000;
            Map< String,String> map = reqDatatoMap(package1);
            if( HttpUtil.fetchBodyAndHeaders( url, method, timeOut, map ) == null ){
                throw new Exception();
            }
        }catch (Exception exception){
        }
    }

    /**
     * Builds a string map from pairs that start at argument index 5. Argument 4 gives how many
     * slots the pairs occupy, so i steps by 2 from 5 up to 5 + count. Example: count "4" reads
     * keys at 5 and 7 and values at 6 and 8. A missing count or "0" gives an empty map. A
     * non-integer count makes parseInt throw, and the method returns null. A repeated key keeps
     * its last value.
     */
    public Map<String,String > reqDatatoMap(JsonReader package1){
        if( package1==null || package1.size() < 1 ){
            return null;
        }
        String length = null;
        if(package1.size() >= 5){
            length = package1.get(4).asString() ;
        }
        try {
            Map<String,String> map = new HashMap<>() ;
            if(length!=null && !length.equalsIgnoreCase("0")){
                for( int i = 5 ; i < Integer.parseInt( length ) + 5 ; i +=2 ){
                    String key = package1.get( i ).asString();
                    String value = package1.get( i + 1 ).asString();
                    map.put( key, value );
                }
            }
            return map;
        }catch (Exception exception){
            return null;
        }
    }

    public final void agentPay(JsonReader js){
        AppLogger.logInfo("agentPay");
    }

    /**
     * Shows the popup registered under name as a fragment over the activity's content view, and
     * returns null when nothing is shown. That happens when no entry is registered, there is no
     * current activity, the fragment manager is destroyed or has saved its state (a commit would
     * then fail), or the activity is marked autoFinish. The new fragment is appended to the
     * activity's taskQueue, where closePopByName and closePopFragment find it again. The parent
     * argument is not read.
     */
    public PopupFrament popWindow(String name, JsonReader package1, View parent) {
        CallbackEntry item = KibiApplication.appState.findCallback(name);
        BaseActivity topView = KibiApplication.appState.currentActivity;
        if (item == null || topView==null) {
            AppLogger.logInfo("没有找到布局信息:" + name);
            return null;
        }

        FragmentManager fragmentManager = topView.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.isDestroyed() || fragmentManager.isStateSaved()) return null;

        if (topView.autoFinish) {
            return null;
        } else {
            // Closing first keeps at most one popup per name on screen and in the queue.
            closePopByName(name);
            PopupFrament pu = new PopupFrament(name, package1);
            Bundle bundle = new Bundle();
            bundle.putString("uiname",name);
            pu.setArguments(bundle);
            transaction.add(android.R.id.content, pu);
            transaction.commit();

            //将fragment入队列
            topView.taskQueue.add(pu);
            return pu;
        }
    }

    /**
     * Closes queued popups whose name equals name in the current activity's taskQueue. Every entry
     * is cast to PopupFrament, so the queue must hold only popups.
     */
    public final void closePopByName(String name) {
        BaseActivity curActivity = KibiApplication.appState.currentActivity;
        for( int i = 0 ; i < curActivity.taskQueue.size();i++ ) {
            PopupFrament pop = (PopupFrament) curActivity.taskQueue.get(i);
            if(name.equals(pop.getName())){
                closePopFragment(pop);
            }
        }
    }

    /**
     * With no arguments inside a GamePopActivity, the whole activity is finished; otherwise
     * argument 0 names the popups to close.
     */
    public final void closePop(JsonReader package1) {
        Activity activity = KibiApplication.appState.currentActivity;
        if (package1.size () == 0 && activity instanceof GamePopActivity){
            AppLogger.logInfo("关闭GamePop");
            activity.finish();
            return;
        }
        closePopByName(package1.get(0).asString());
    }

    /**
     * Removes pop from the fragment manager and from taskQueue. Nothing happens when there is no
     * current activity, it is destroyed, or it is marked autoFinish.
     */
    public final void closePopFragment(PopupFrament pop) {
        BaseActivity curActivity = KibiApplication.appState.currentActivity ;
        if(curActivity==null) return;
        if (curActivity.isDestroyed() || curActivity.autoFinish){
            return;
        }
        FragmentTransaction transaction = curActivity.getSupportFragmentManager().beginTransaction();
        transaction.remove(pop).commit();
        curActivity.taskQueue.remove(pop);
    }


    /**
     * Finds a view whose id is uniqueKey's hashCode with the sign bit cleared by & 0x7FFFFFFF,
     * which keeps the id non-negative. Views must have been given ids computed the same way. The
     * search covers the current activity's whole window.
     */
    public final View findViewByName(String uniqueKey) {
        return getRootView2().findViewById( uniqueKey.hashCode() & 0x7FFFFFFF );
    }

    /**
     * Root of the current activity's window view tree; a current activity must exist.
     */
    public final View getRootView2() {
        return KibiApplication.appState.currentActivity.getWindow().getDecorView().getRootView();
    }

    public final void setGameData(JsonReader package1) {
    }

    /**
     * Returns the interpreter local stored under instanceId; the arguments are not read.
     */
    public final MessageSink getUIModule(String instanceId,JsonReader package1) {
        return vm.getLocal(instanceId);
    }

    /**
     * Reports as a boolean value whether game [gameId, version] is available: the directory
     * storagePath/gameId/version exists, or the asset gameId/version/game.txt is bundled. This
     * checks game.txt, whereas navigateToGameIfReady checks resource.out. Fewer than two arguments
     * or no current activity give false.
     */
    public final MessageSink checkGameExist(JsonReader package1) {
        if (package1.size() < 2) {
            return new IntegerValue(false);
        }
        BaseActivity activity = KibiApplication.appState.currentActivity;
        if (activity == null) {
            return new IntegerValue(false);
        }
        int gameid = package1.get(0).asInt();
        int version = package1.get(1).asInt();
        String gameDirPath = KibiApplication.storagePath + "/" + gameid + "/" + version;
        File gameDir = new File(gameDirPath);

        boolean hasExternalResource = gameDir.exists();
        String file_txt = gameid+"/"+version+"/game.txt";
        boolean hasInternalResource = AssetChecker.assetExists(activity,file_txt);

        return new IntegerValue(hasExternalResource || hasInternalResource);

    }

    /**
     * Arguments are [functionName, time], both passed to the current activity's scheduleTimer. The
     * call is dropped with a log line when no activity is current.
     */
    public final void startTimer(JsonReader package1) {
        BaseActivity activity = KibiApplication.appState.currentActivity;
        if (activity==null) {
            AppLogger.logInfo("startTimer fail 260");
            return;
        }
        String funcName = package1.get(0).asString();
        int time = package1.get(1).asInt();
        activity.scheduleTimer(funcName, time);
    }

    /**
     * Central dispatch for script calls: name picks the handler, par carries the arguments, and
     * instanceId identifies the calling instance for callbacks and locals. Handlers that produce
     * nothing leave the result undefined, and an unknown name is logged and also returns
     * undefined. Names are case sensitive. "length" and "Length" are listed separately.
     * "redirectUI" takes only a URL, while "RedirectUI" reaches the overload that also accepts a
     * delay.
     */
    public MessageSink doFunc(String instanceId, String name, JsonReader par) {
        MessageSink result = UndefinedValue.INSTANCE;
        switch (name) {
            case "sysact":
                AppLogger.logInfo("sysact, args :"+ gson.toJson(par));
                sysact(par.get(0).asInt(),par.get(1).asObject());
                break;
            case "getInstallid":
                result = getInstallId();
                break;
            case "downloadFile":
                downloadFile(instanceId,par);
                break;
            case "redirectUI":
                AppLogger.logInfo("重定向界面:" + argsToString(par));
                redirectUI(par.get(0).asString());
                break;
            case "RedirectUI":
                redirectUI(par);
                break;
            case "popUI":
                popUI(par);
                break;
            case "print":
                result = printLog(par);
                break;
            case "isVM":
                result = new IntegerValue(true);
                break;
            case "substring":
                result = substring(par);
                break;
            case "length":
            case "Length":
                result = length3(par);
                break;
            case "strToArray":
                result = strToArray(par);
                break;
            case "bigint":
                result= parseBigInt(par.get(0).asString().trim());
                break;
            case "isFinite":
                result = new IntegerValue(par.get(0).asValue().isNumber());
                break;
            case "isNaN":
                result = evalIsNaN(par.get(0));
                break;
            case "parseInt":
                try {
                    // When asInt throws, the result becomes NaN instead of the error propagating.
                    int value = par.get(0).asInt();
                    result = new IntegerValue(value);
                } catch (Exception e) {
                    result =  NaNValue.INSTANCE;
                }
                break;
            case "parseFloat":
                try {
                    float value = par.get(0).asFloat();
                    result = new IntegerValue(value);
                } catch (Exception e) {
                    result = NaNValue.INSTANCE;
                }
                break;
            case "number":
                result = toNumber(par.get(0));
                break;
            case "bool":
                result = toBool(par.get(0));
                break;
            case "str":
                result = toStr(par.get(0));
                break;
            case "int":
                result = toInt(par.get(0));
                break;
            case "float":
                result = toFloat(par.get(0));
                break;
            case "getInstanceId":
                result = new IntegerValue(instanceId);
                break;
            case "getUIModule":
                result = getUIModule(instanceId,par);
                break;
            case "toast":
                showToast(par.get(0).asString());
                break;
            case "isGameExist":
                result = checkGameExist(par);
                break;
            case "restartApp":
                restartApp();
                break;
            case "registerEvent":
                registerEvent(instanceId,par);
                break;
            case "removeEvent":
                removeEvent(instanceId,par);
                break;
            case "fireEvent":
                fireEvent(par);
                break;
            case "startTimer":
                startTimer(par);
                break;
            case "saveLocalRecord":
                saveLocalRecord(par);
                break;
            case "readLocalRecord":
                result = readLocalRecord(par);
                break;
            case "httpGetRequest":
                httpGetRequest(instanceId,par);
                break;
            case "webRequest":
                webRequest(par);
                break;
            case "httpPostRequest":
                httpPostRequest(instanceId,par);
                break;
            case "agentPay":
                agentPay(par);
                break;
            case "closePop":
                closePop(par);
                break;
            case "match":
                result = matchPattern(par);
                break;
            case "search":
                result = searchPattern(par);
                break;
            case "replace":
                result = replacePattern(par);
                break;
            case "split":
                result = split(par);
                break;
            case "setGameData":
                setGameData(par);
                break;
            case "startGame":
               startGame(par);
                break;
            case "delayExecute":
                delayExecute(instanceId,par);
                break;
            case "jumpUI":
                jumpUIWithDelay(par);
                break;
            case "serialPopUI":
                serialPopUI(par);
                break;
            case "formatPatchList":
                result = formatPatchList(par);
                break;
            case "openAppStore":
                openAppStore(par);
                break;
            case "DataTracking":
                DataTracking(par);
                break;
            case "patchFileUpdate":
                patchFileUpdate(instanceId,par);
                break;
            case "requestGetData":
                requestGetData(par);
                break;
            case "httpTest":
                result = httpTest(par);
                break;
            case "saveEngineVersion":
                saveEngineVersion(par);
                break;
            case "sys":
                result = sys(par);
                break;
            case "exitApp":
                exitApp();
                break;
            // Finishes only the current activity, unlike exitApp, which removes the whole task.
            case "exitActivity_": {
                Activity a = KibiApplication.appState.currentActivity;
                if (a!=null)
                    a.finish();
                break;
            }
            case "createAnimator":
                createAnimator();
                break;
            case "appendAnimator":
                appendAnimator(par);
                break;
            case "playAnimator":
                playAnimator(instanceId,par);
                break;
            default:
                AppLogger.logInfo("不支持的原生方法:" + name);
                break;
        }
        return result;
    }
    /**
     * Infinities are numbers, so they give false. Any primitive gives the negation of its isNumber
     * flag, so a non-numeric string gives true. A value with no primitive form, such as an object,
     * gives true.
     */
    public final IntegerValue evalIsNaN(MessageSink value)
    {
        if(value instanceof PositiveInfinityValue || value instanceof NegativeInfinityValue)
        {
            return new IntegerValue(false);
        }
        IntegerValue x = value.asValue();
        if (x != null)
        {
            return new IntegerValue( !x.isNumber());
        }
        return new IntegerValue(true);
    }
    /**
     * Writes the text of argument 2's object to <gameId>/<version>/version.json through FileSaver.
     * Nothing is written when there is no current activity.
     */
    public final void saveEngineVersion(JsonReader package1)
    {
        Activity activity = KibiApplication.appState.currentActivity;
        if (activity == null)
        {
            return;
        }
       int gameid = package1.get(0).asInt();
         int version = package1.get(1).asInt();
         MessageSink jsonData= package1.get(2).asObject();
        FileSaver.writeString(gameid+"/"+version+"/version.json",jsonData.toString());
    }
    /**
     * Joins all arguments with spaces, logs them, and always returns true. In replay mode, each
     * call consumes the next line of answer and compares it with the output. An expected "-0" with
     * a printed "0" counts as a match. A numeric first argument also matches when its double
     * equals the parsed line, so "1.0" matches 1. Any other mismatch is only logged, with the
     * expected line and position. setAnswer must run first.
     */
    public final MessageSink printLog(JsonReader package1)
    {
        String s = joinArgs(package1);
        AppLogger.logInfo("Log::" + s);
        if (ScriptInterpreter.replayMode)
        {
            String j = answer[count++];
            if (j.equals("-0"))
            {
                if (s.equals("0"))
                {
                    return new IntegerValue(true);
                }
            }
            if (package1.get(0).isPrimitive()&&package1.get(0).asValue().isNumber())
            {
                try {
                    double a=package1.get(0).asValue().doubleValue();
                    double b=Double.parseDouble(j);
                    if (a==b)
                    {
                        return new IntegerValue(true);
                    }
                }catch (Exception e)
                {

                }
            }
            if (!j.equals(s))
            {
                AppLogger.logInfo("print:" + package1.get(0) + "  answer:" + answer[count - 1] + "   " + count + "  :" + s);
            }
            return new IntegerValue(true);
        } else {
            AppLogger.logInfo("print:" + s);
            return new IntegerValue(true);
        }
    }

    /**
     * Arguments are [url, optional delayMs]. A delay of 0 redirects at once; any other value posts
     * the redirect to the current activity's uiHandler. The activity finished is whichever is
     * current when the delay expires.
     */
    public void redirectUI(JsonReader package1) {
        int delay= 0;
        String url=package1.get(0).asString();
        if (package1.size() > 1) {
            delay=package1.get(1).asInt();
        }
        if (delay==0)
        {
            redirectUI(url);
        }else
        {
            BaseActivity topActivity=KibiApplication.appState.currentActivity;
            topActivity.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    redirectUI(url);
                }
            },delay);
        }
    }

    /**
     * Same argument shape and timing as the delayed redirectUI, but opens the new UI without
     * finishing the current one.
     */
    public final void jumpUIWithDelay(JsonReader package1) {
        int delay= 0;
        String url=package1.get(0).asString();
        if (package1.size() > 1) {
            delay=package1.get(1).asInt();
        }
        if (delay==0)
        {
            jumpUI(url);
        }else
        {
            BaseActivity topActivity=KibiApplication.appState.currentActivity;

            topActivity.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    jumpUI(url);
                }
            },delay);
        }
    }

    public void DataTracking(JsonReader package1) {
    }

    /**
     * Wraps the install id from OrientationUtil as a script value.
     */
    public final MessageSink getInstallId() {
        return  new IntegerValue(OrientationUtil.getInstallId());
    }
    /**
     * 最简单的，需要支持本地存档；
     */
    public final void saveLocalRecord(JsonReader package1){
        // Arguments are [recordName, list]; the list is saved through ExternalFileStore under that
        // name.
        String name = package1.get(0).asString();
        JsonReader data = package1.get(1).asList();
        ExternalFileStore.saveDefault(name,data);
    }

    /**
     * Loads the record saved under argument 0, with the list in argument 1 as the default.
     * loadOrCreate decides what happens when nothing is stored, and its result is returned as is.
     */
    public final JsonReader readLocalRecord(JsonReader package1){
        String name = package1.get( 0 ).asString();
        JsonReader data = package1.get(1).asList();
        JsonReader results = ExternalFileStore.loadOrCreate(name, data);
        return results;
    }

    /**
     * Converts a value to its script string form. Null, NaN, the infinities and other special
     * values use their own toString. A value without a primitive form becomes "[object Object]",
     * and anything else uses its string view.
     */
    public MessageSink toStr(MessageSink x) {
        if (x instanceof NullValue || x instanceof NaNValue ||  x instanceof PositiveInfinityValue||x instanceof NegativeInfinityValue||x.isSpecial())
        {
            return new IntegerValue( x.toString());
        }
        IntegerValue value = x.asValue();
        if (value == null)
        {
            return new IntegerValue("[object Object]");
        }
        return new IntegerValue( value.asString());

    }
    /**
     * Applies toNumber, then narrows through asInt only when the result is a primitive number; NaN
     * and the infinities pass through unchanged.
     */
    public final MessageSink toInt(MessageSink x) {
        MessageSink r = toNumber(x);
        if (r.isPrimitive() && r.asValue().isNumber()) {
            int n = r.asValue().asInt();
            r = new IntegerValue(n);
        }
        return r;
    }
    /**
     * Same as toInt but narrows to float, so NaN and the infinities also pass through.
     */
    public final MessageSink toFloat(MessageSink x) {
        MessageSink r = toNumber(x);
        if (r.isPrimitive() && r.asValue().isNumber()) {
            float n = r.asValue().asFloat();
            r = new IntegerValue(n);
        }
        return r;
    }
    /**
     * Script-style numeric conversion. Infinities keep their singletons, null becomes 0, a value
     * with no primitive form becomes NaN, and true and false become 1 and 0. Strings are accepted
     * only as "", "Infinity", "-Infinity" or plain decimals. Example: "12" and "-3.5" convert,
     * while "1e3", " 7" and "0x10" give NaN, because the regex allows only an optional minus,
     * digits and an optional fraction.
     */
    public  MessageSink toNumber(MessageSink x) {
        if (x instanceof PositiveInfinityValue)
        {
            return PositiveInfinityValue.INSTANCE;
        }
        if (x instanceof NegativeInfinityValue)
        {
            return NegativeInfinityValue.INSTANCE;
        }
        if (x instanceof NullValue)
        {
            return new IntegerValue(0);
        }
        IntegerValue value = x.asValue() ;
        if (value == null)
        {
            return NaNValue.INSTANCE;
        }
        if (value.isBoolean())
        {
            return new IntegerValue(value.booleanValue()?1:0);
        }
        if (value.isString())
        {
            String n = value.asString();
            if ("".equals(n))
            {
                return new IntegerValue(0);
            }
            if ("Infinity".equals(n))
            {
                return PositiveInfinityValue.INSTANCE;
            }
            if ("-Infinity".equals(n))
            {
                return NegativeInfinityValue.INSTANCE;
            }
            boolean matchNum = n.matches("^-?\\d+(\\.\\d+)?$");
            if (!matchNum)
            {
                return NaNValue.INSTANCE;
            }
        }

       try {
           // Integral kinds become long values. Because == treats 0.0 and -0.0 as equal, any zero
           // takes the double branch, and a negative zero keeps its sign. An exception from the
           // accessors gives NaN.
           if (value.isIntegralKind(value.numberKind()) && value.doubleValue() != -0.0)
           {
               return new IntegerValue(value.longValue());
           }
           else
           {// 负0特殊处理
               return new IntegerValue(value.doubleValue());
           }
        }
        catch (Exception e)
        {
            return NaNValue.INSTANCE;
        }

    }
    /**
     * Script truthiness. A Java null, NaN, null and undefined are false, and objects without a
     * primitive form are true. Booleans keep their value, and strings are true unless empty.
     * Numbers are true unless equal to 0.0, which also covers -0.0. Anything else is true.
     */
    public  MessageSink toBool( MessageSink x) {
        if (x==null)
        {
            return new IntegerValue(false);
        }
        if (x instanceof NaNValue)
        {
            return new IntegerValue(false);
        }
        if (x instanceof NullValue)
        {
            return new IntegerValue(false);
        }

        if (x instanceof UndefinedValue)
        {
            return new IntegerValue(false);
        }
        IntegerValue value = x.asValue();
        if (value == null)
        {
            return new IntegerValue(true);
        }if (value.isBoolean())
        {
            return new IntegerValue(value.booleanValue());
        }if (value.isString())
        {
            return new IntegerValue( !"".equals(value.asString()));
        }
        if(value.isNumber())
        {
            return new IntegerValue( !(0.0 == value.doubleValue()));
        }
        return new IntegerValue(true);
    }
    /**
     * Synchronous wrapper. Argument 0 becomes the command type: its primitive string, or toString
     * for non-primitives. Argument 1 is the payload. runSysCommand fills ret on a ThreadSignal
     * worker while this thread blocks in awaitDone, so the list is complete when returned.
     */
    public final MessageSink sys(JsonReader pa)
    {
        JsonReader ret = new JsonReader();
        MessageSink type = pa.get(0);
        String t=type.toString();
        if (type.isPrimitive())
        {
            t=type.asValue().asString();
        }
        String finalT = t;
        MessageSink finalO =pa.get(1);
        ThreadSignal.getInstance().runAsync(()->{
            runSysCommand(finalT, finalO,ret);
        });
        ThreadSignal.getInstance().awaitDone();
        return ret;
    }



    /**
     * Starts from [false, ""], so a failed fetch still returns a two-element list; on success,
     * fetchUrlIntoResult replaces it with [true, parsedValue]. The call blocks until ThreadSignal
     * reports the worker done.
     */
    public final MessageSink httpTest(JsonReader pa)
    {

        JsonReader ret = new JsonReader();
        ret.addBoolean(false);
        ret.addString("");
        ThreadSignal.getInstance().runAsync(()->{
            fetchUrlIntoResult("https://api.restful-api.dev/objects/4",ret);
        });
        ThreadSignal.getInstance().awaitDone();
        return ret;
    }
   // "match":(x,s)=>
    public final MessageSink matchPattern(JsonReader pa)
    {
        // Argument 0 must hold a compiled Pattern as its raw value. Every match in argument 1 is
        // collected in order; no match, or a non-Pattern argument 0, gives null rather than an
        // empty list. Example: \d+ on "a1b22" gives ["1", "22"].
        Object x = pa.get(0).asValue().getRawValue();
        String s=pa.get(1).asString();
        JsonReader ret = new JsonReader();
        if(x instanceof Pattern )
        {
            Matcher match = ((Pattern)x).matcher(s);
            while(match.find())
            {
                ret.addString(match.group());
            }
        }
        if (ret.isEmpty())
        {
            return NullValue.INSTANCE;
        }
        return ret;
    }


    // "search":(x,s)=>
    public final MessageSink searchPattern(JsonReader pa)
    {
        // Returns the start index of the first match of the Pattern in argument 0 within argument
        // 1, or -1 when nothing matches or argument 0 is not a Pattern. Example: \d on "ab3" gives
        // 2.
        Object x = pa.get(0).asValue().getRawValue();
        String s=pa.get(1).asString();
        boolean a = x instanceof Pattern ;
        int r =-1;
       if(a)
       {
           Matcher match = ((Pattern)x).matcher(s);
           if(match.find())
           {
               r=match.start();
           }
       }

        return wrapResult(r);
    }
    /**
     * Converts a Java result to a script value. Script values pass through, arrays become lists
     * with one raw entry per element, and anything else is wrapped as a single value.
     */
    public MessageSink wrapResult(Object result)
    {
        if (result instanceof MessageSink)
        {
            return (MessageSink) result;
        }
        if (result.getClass().isArray())
        {
            JsonReader r = new JsonReader();
          for(int i =0;i<Array.getLength(result);i++)
          {
              r.addRaw(Array.get(result,i));
          }
            return r;
        }
        return new IntegerValue( result);
    }


    // "replace":(x,s,e)=>
    public final MessageSink replacePattern(JsonReader pa)
    {
        // Arguments are (pattern or string, replacement, subject). A Pattern replaces every match
        // when its flag value is true, and only the first otherwise. A plain string is quoted so
        // it matches literally, and only its first occurrence is replaced. Both paths use Java's
        // replacement syntax, so "$" and "\" in the replacement act as group references and
        // escapes.
        IntegerValue x = pa.get(0).asValue();
        Object xx = x.getRawValue();
        String s=pa.get(1).asString();
        String e =pa.get(2).asString();
        String r = e;
        if(xx instanceof Pattern)
        {
            Object flagValue = x.getFlagValue();
            // A missing flag value counts as false, which selects replaceFirst.
            boolean flag = flagValue!=null&&((Boolean) flagValue);
            Matcher match = ((Pattern)xx).matcher(e);
            if(flag)
            {
                r= match.replaceAll(s);
            }else
            {
                r= match.replaceFirst(s);
            }
        }else
        {
            // 需要做一个replaceFirst
            r = e.replaceFirst(Pattern.quote((String) xx),s);
        }
        return wrapResult(r);
    }

    /**
     * Concatenates every argument's string form with a comma after each, so ["a", "b"] gives
     * "a,b,".
     */
    public final String argsToString(JsonReader pa) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pa.size(); i++) {
            String s = pa.get(i).asString();
            sb.append(s);
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Arguments are (separator, [limit], string). The string is always last, and a limit is read
     * only when exactly three are given. For a Pattern, no limit means Integer.MAX_VALUE, which
     * keeps trailing empty strings. A positive limit goes to Java's split, and zero or below
     * becomes 0, which drops trailing empty strings. Java leaves the unsplit remainder in the last
     * element, so "a,b,c" with limit 2 gives ["a", "b,c"].
     */
    public MessageSink split(JsonReader pa) {
        String s = pa.get(pa.size() - 1).asString();
        int limit = 0;
        Object x = pa.get(0).asValue().getRawValue();
        Integer maxCount;
        if (pa.size() == 3) {
            maxCount = pa.get(1).asInt();
        } else {
            maxCount = null;
        }
        String[] parts;
        if (x instanceof Pattern) {
            if (maxCount != null) {
                if (maxCount.intValue() > 0) {
                    limit = maxCount;
                }
            } else {
                limit = Integer.MAX_VALUE;
            }
            parts = ((Pattern) x).split(s, limit);
        } else {
            parts = split(s, (String) x, maxCount);
        }
        return wrapResult(parts);
    }

    /**
     * Splits on a literal separator. A null string gives an empty array. An empty separator splits
     * into single characters, with count, when given, as the limit. The separator text "undefined"
     * or "null" returns the whole string as one element. Otherwise the separator is quoted and the
     * Pattern limit rules apply, so "a.b" on "." gives ["a", "b"].
     */
    public String[] split(String str,String regex,Integer count)
    {
        if (str==null) return new String[]{};
        if (regex==null||regex.isEmpty()) return str.split("",count==null?str.length():(int)count);
        if( "undefined".equals(regex) || "null".equals(regex)) return new String[]{str};
        int limit= 0;

        if (count!=null)
        {
            limit=count.intValue()>0?count:0;
        } else {
            limit=Integer.MAX_VALUE;
        }
        return str.split(Pattern.quote(regex), limit);
    }

    /**
     * Two arguments mean (start, string) and three mean (start, end, string); jsSubstring does the
     * clamping and swapping.
     */
    public final MessageSink substring(JsonReader pa) {
        if (pa.size() ==2)
        {
            String s = pa.get(1).asString();
            int start= pa.get(0).asInt();
            return new IntegerValue(jsSubstring(s,start ,null));
        }else {
            String s = pa.get(2).asString();
            int start = pa.get(0).asInt();
            int end = pa.get(1).asInt();
            return new IntegerValue(jsSubstring(s, start, end));
        }
    }

    /**
     * Counts the fields of an object, the items of a list, or the characters of a primitive's
     * string form, so 123 gives 3; anything else gives 0.
     */
    public final MessageSink length3(JsonReader args) {
        MessageSink val = args.get(0);
        if (val.isObject())
        {
            return new IntegerValue(val.asObject().size());
        }
        else if (val.isList())
        {
            return new IntegerValue(val.asList().size());
        }else if (val.isPrimitive())
        {
            return new IntegerValue(val.asString().length());
        }else {
            return new IntegerValue(0);
        }
    }
    /**
     * Splits argument 0 using argument 1 as a Java regex rather than a literal, so "." matches any
     * character. The default split drops trailing empty strings, so "a,b,," on "," gives ["a",
     * "b"].
     */
    public final MessageSink strToArray(JsonReader pa)
    {
        String s = pa.get(0).asString();
        String sep = pa.get(1).asString();
        String[] sp = s.split(sep);
        JsonReader r = new JsonReader();
        for(int i =0;i<sp.length;i++)
        {
            r.addString(sp[i]);
        }
        return r;

    }
    /**
     * Parses a decimal integer of any size with an optional sign. The caller trims whitespace
     * first, and any parse failure, including an empty string, gives NaN.
     */
    public final MessageSink parseBigInt(String a)
    {
        try
        {
            BigInteger r =new BigInteger(a);
            return new IntegerValue( r);
        }catch(Exception e)
        {
            return NaNValue.INSTANCE;
        }
    }

    /**
     * Opens argument 0 with an ACTION_VIEW intent from the current activity. A failure, such as no
     * app able to handle the URI, shows an error toast instead of propagating.
     */
    public final void webRequest(JsonReader args )
    {
        try {

            String url = args.get(0).asString();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            KibiApplication.appState.currentActivity.startActivity(intent);
        } catch (Exception e) {
            showToast("添加老师失败，请稍后再试。");
            e.printStackTrace();
        }
    }


    /**
     * Opens the market details page for the package id in argument 0. NEW_TASK starts the store in
     * its own task, and failures such as a missing store app are only printed.
     */
    public final void openAppStore(JsonReader package1) {
            try {
                Uri uri = Uri.parse("market://details?id=" + package1.get(0).asString());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                KibiApplication.appState.currentActivity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Lists the patch zips still to download for a group and area. The record
     * "plist<group>_<area>" holds [lastMainVersion, lastChildIndex], defaulting to [1000, 0], and
     * a main version below 1000 is raised to 1000. Both values are published as the interpreter
     * globals LastPatch and LastPatchChild. Each remaining zip becomes [version_index, fileName,
     * size]. Example: record [1003, 1] with versions 1002 (2 zips), 1003 (3 zips) and 1004 (2
     * zips) yields 1003_2, 1004_0 and 1004_1.
     */
    public final MessageSink formatPatchList(JsonReader package1)
    {
        String group = package1.get(0).asString();
        String area = package1.get(1).asString();
        JsonObject time = package1.get(2).asObject();
        JsonReader def = new JsonReader();
        def.addInt(1000);
        def.addInt(0);
        JsonReader pathRec = ExternalFileStore.loadOrCreate("plist" + group + "_" + area, def);
        if (pathRec==null)
        {
            AppLogger.logInfo("pathRec is null" );
            return UndefinedValue.INSTANCE;
        }
        int localPatchMain = pathRec.get(0).asInt();
        if (localPatchMain<1000)
        {
            localPatchMain=1000;
        }
        int localPatchChild = pathRec.get(1).asInt();
        ScriptInterpreter.setGlobal("LastPatch",new IntegerValue( localPatchMain));
        ScriptInterpreter.setGlobal("LastPatchChild",new IntegerValue( localPatchChild));
        JsonReader result = new JsonReader();
        // Each patch needs a "version" string that parses as int and a "zips" list of [name, size]
        // pairs. Versions older than the recorded main version are skipped whole. Within the
        // recorded version, only zips after the recorded child index are kept.
        JsonReader plist =time.getField("patch").asList();
        for (int i = 0; i<plist.size();i++) {
            JsonObject patch = plist.get(i).asObject();
            int pid = Integer.parseInt(patch.getField("version").asString());
            JsonReader plch =patch.getField("zips").asList();
            if (pid<localPatchMain)
            {
                continue;
            }
            for(int j = 0; j< plch.size();j++) {
                if (pid == localPatchMain & j <= localPatchChild) {
                    continue;
                }
                JsonReader entry = plch.get(j).asList();
                String pkNam = pid+"_"+j;
                String name = entry.get(0).asString();
                int size = entry.get(1).asInt();
                JsonReader t = new JsonReader();
                t.addString(pkNam);
                t.addString(name);
                t.addInt(size);
                result.add(t);
            }
        }
        return result;
    }

    /**
     * 传递一个patch列表过来，这个列表是jsonlist形式
     */
 public final void patchFileUpdate(String instanceId,JsonReader package1){
        // Arguments are [group, area, patchList, target, doneCallback, optional failCallback,
        // optional progressCallback]. PatchDownloader, created for this instance and group, does
        // the download and runs the callbacks.
        String group = package1.get(0).asString();
        String area = package1.get(1).asString();
        JsonReader patchList = package1.get(2).asList();
        String target = package1.get(3).asString();
        String doneCallBack = package1.get(4).asString();
        String failCallBack = null;
        if(package1.size()>5) {
            failCallBack = package1.get(5).asString();
        }
        String progressCallBack=null;
        if(package1.size()>6) {
            progressCallBack = package1.get(6).asString();
        }
        new PatchDownloader(instanceId,group).start(area,patchList,target,doneCallBack,failCallBack,progressCallBack);
 }
 /**
  * Arguments are [url, target, doneCallback, unzipPath, optional failCallback, optional
  * progressCallback]. ResourceDownloader does the transfer and reports through the named callbacks
  * of instanceId.
  */
 public final void downloadFile(String instanceId,JsonReader package1){
     String url = package1.get(0).asString();
     String target = package1.get(1).asString();
     String doneCallBack = package1.get(2).asString();
     String unzipPath = package1.get(3).asString();
     String FailCallBack =null;
     String progressCallBack =null;
     if(package1.size()>4) {
        FailCallBack = package1.get(4).asString();
     }
     if(package1.size()>5) {
         progressCallBack = package1.get(5).asString();
     }
     new ResourceDownloader(instanceId).start(url,target,doneCallBack,unzipPath,FailCallBack,progressCallBack);
 }

    /**
     * 延时调用一个函数
     */
    public final void delayExecute(String instanceId,JsonReader package1) {
        // Arguments are [callbackName, delayMs]. The activity is captured now, so the callback
        // runs in that activity's interpreter after the delay even if another has become current.
        // A current activity must exist at call time.
        String callbackName = package1.get(0).asString();
        int delayMs =  package1.get(1).asInt();
        BaseActivity a = KibiApplication.appState.currentActivity;
        a.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                a.runVm(instanceId, callbackName);
            }
        }, delayMs);
    }

    /**
     * Loads the expected replay output. Surrounding whitespace is trimmed and the text is split on
     * CRLF only. count is reset so the next printLog compares against the first line, and unitName
     * records callPath.
     */
    public void setAnswer(String data, String callPath) {
        count = 0;
        unitName = callPath;
        data = data.trim();
        answer = data.split("\r\n");
    }

    /**
     * Converts the object to Attributes by re-parsing its text form, then sends it with the given
     * level and a fixed page tag.
     */
    public void sysact(int level,JsonObject data) {
        Attributes res = JsonParser.parseAttributes(data.toString());
        AgentHttp.getInstance().sendSysact(level, res, "loginpage");
    }

    /**
     * Dispatches eventId to the interpreter registry, with argument 1 as the payload when it is a
     * list and null otherwise.
     */
    public final void fireEvent(JsonReader package1) {
        String eventId = package1.get(0).asString();
        JsonReader listPackage = package1.get(1).isList()? package1.get(1).asList():null;
         vm.getRegistry().dispatch(eventId, listPackage);
    }

    /**
     * Registers callbackStr of this instance for eventId. The registry's register takes (eventId,
     * instanceId, callback), while unregister takes (instanceId, eventId, callback).
     */
    public final void registerEvent(String instanceId,JsonReader package1) {
        String eventId = package1.get(0).asString();
        String callbackStr = package1.get(1).asString();
        vm.getRegistry().register(eventId, instanceId, callbackStr);
    }
    public final void removeEvent(String instanceId,JsonReader package1){
        String eventId = package1.get(0).asString();
        String callbackStr = package1.get(1).asString();
        vm.getRegistry().unregister(instanceId, eventId, callbackStr);
    }

    /**
     * 下面是对接http接孔
     */
    public final void httpGetRequest(String instanceId,JsonReader package1) {
        // Arguments are [url, localName, optional callbackName], and the fetch runs on a new
        // thread so the caller is not blocked. A non-null reply is parsed and stored as localName
        // in the current activity's interpreter. The callback then runs even when the reply was
        // null.
        String url = package1.get( 0 ).asString();
        String name = package1.get(1).asString();
        String backEvent = null;
        if(package1.size() >2) {
            backEvent = package1.get(2).asString();
        }

        final String finalBackEvent = backEvent;
        String finalUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLogger.logInfo("start http url:" + finalUrl );
                String apiRes = AgentHttp.getInstance().fetchText(finalUrl);
                AppLogger.logInfo("url ret :" + apiRes);

                    BaseActivity topActivity = KibiApplication.appState.currentActivity;
                    if (topActivity == null) return;
                    if (apiRes != null) {
                        MessageSink value = JsonValues.parse(apiRes);
                        AppLogger.logInfo("setLocal:" + name);
                        topActivity.vm.setLocal(name, value);
                    }
                    if (finalBackEvent != null) {
                        topActivity.runVm(instanceId, finalBackEvent);
                    }
            }
        }).start();
    }

    /**
     * Arguments are [url, body, localName, optional callbackName]. The body uses toString rather
     * than asString, so a list or object is sent as its serialized text. fetchUrlToLocal does the
     * blocking work on a new thread and takes the callback before the instance id.
     */
    public final void httpPostRequest(String instanceId,JsonReader params )  {
        String url = params.get(0).asString();
        String pm = params.get( 1).toString();
        String name = params.get( 2).asString();
        String backEvent = params.size() > 3? params.get(3).asString() : null;
        new Thread(()->fetchUrlToLocal(url,pm,name,backEvent, instanceId)).start();
    }

    /**
     * Kills background processes for this package, then starts the splash screen in a fresh task.
     * CLEAR_TASK with NEW_TASK removes the existing activities so the app starts over from the
     * splash, and the top activity is finished as well.
     */
    public void restartApp() {
        AppLogger.logInfo("restartApp.....");
        Activity currentActivity = KibiApplication.appState.getTopActivity();
        ActivityManager vActivityManager = (ActivityManager) currentActivity.getSystemService(
                Context.ACTIVITY_SERVICE);
        vActivityManager.killBackgroundProcesses(currentActivity.getPackageName());
        // 启动Splash 启动话流程

        Intent i = new Intent(currentActivity.getApplicationContext(), SplashActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        currentActivity.startActivity(i);
        currentActivity.finish();
    }

    /**
     * Joins the string forms of all arguments with single spaces; printLog logs and compares this
     * text. A null list gives null, and at least one argument is expected.
     */
    public final String joinArgs(JsonReader args) {
        if (args == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(valueToString(args.get(0)));
        for (int i = 1; i < args.size(); i++) {
            sb.append(" ");
            sb.append(valueToString(args.get(i)));
        }
        return sb.toString();
    }

    /**
     * Primitives use their plain string value; everything else uses its toString form.
     */
    public final String valueToString(MessageSink value) {
        if (value.isPrimitive()) {
            return value.asString();
        }
        return value.toString();
    }

    // 清理目录内容，跳过与excludeName同名的文件或目录，保留目录本身
    public void clearGameDir(String storagePath, String excludeName) {
        // Unlike the static overload, this keeps storagePath itself and skips every entry named
        // excludeName at any depth. A directory that still holds an excluded entry stays, because
        // File.delete fails on a non-empty directory. Example: with excludeName "save", dir/save
        // and dir/a/save survive, so dir/a does too.
        File dir = new File(storagePath);
        if (!dir.exists()) {
            return;
        }
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!f.getName().equals(excludeName)) {
                        if (f.isDirectory()) {
                            clearGameDir(f.getAbsolutePath(), excludeName);
                        }
                        f.delete();
                    }
                }
            }
        }
    }

}
