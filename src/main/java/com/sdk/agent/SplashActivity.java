/*
 * Splash screen that waits for the protocol dialog's callback before doing anything. It then reads
 * the agent from agent.json, and for agent 805 loads a stored OAID or requests one. It records
 * first activation once and hands off to GameActivity through the base splash. The OAID lives in a
 * static field, and both it and the activation flag are kept in preferences, so later launches
 * skip those steps. onCreate must set activity before the callback runs, because every helper uses
 * that field.
 */
package com.sdk.agent;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.bun.miitmdid.interfaces.IdSupplier;
import com.game.activity.GameActivity;

import app.http.AssetReader;
import app.game.PrefStore;
import app.jsbridge.ScriptInterpreter;
import app.protocol.ProtocolDialog;
import app.protocol.ProtocolListener;

import java.nio.charset.StandardCharsets;

import app.track.DataTracker;

import org.json.JSONObject;

public class SplashActivity extends com.belvivo.kibistore.aty.SplashActivity {


    /**
     * Empty until it is loaded from preferences or set by saveOaid; checkActiveAndStart sends
     * whatever value it holds at that moment.
     */
    public static String oaid = "";
    public Activity activity;

    /**
     * Passed to ProtocolDialog.show; invoking it starts the OAID and activation sequence.
     */
    public ProtocolListener oaidCallback = () -> onOaidCallback();


    /**
     * Returns "" when agent.json is missing, empty, not JSON or lacks an "agent" key, because all
     * of those cases are caught and only logged.
     */
    public final String readAgent() {
        String agent = "";
        try {
            byte[] fileBytes = AssetReader.readAssetBytes(activity, "agent.json");
            String mchObj = new String(fileBytes, StandardCharsets.UTF_8);
            if (mchObj.equalsIgnoreCase("")) {
                throw new RuntimeException("get agent error");
            }
            JSONObject json = new JSONObject(mchObj);
            agent = json.getString("agent");
        } catch (Exception e) {
            Log.d("Sdkinvoker", "agent文件不存在");
        }
        return agent;
    }

    public final void onOaidCallback() {
        // 在回调函数中直接调用 initOaidAndStart()
        initOaidAndStart();

    }

    public final void saveOaid(IdSupplier _supplier) {
        oaid = _supplier.getOAID();
        //保存OAID
        SdkUtils.prepare(activity, activity);
        PrefStore.putString(activity, "jlgameoaid", "oaid", oaid);
        // The agent is read again from the asset on each call rather than cached.
        DataTracker.trackEvent(activity, false, "synaoaid", readAgent(), "2", "", oaid);
    }

    public final void initOaidAndStart() {
        String agent = readAgent();
        //需要获取OAID的渠道号
        if (agent.equalsIgnoreCase("805")) {
            // A stored OAID skips the MSA request; a null or empty one triggers it, with saveOaid
            // as the callback.
            oaid = PrefStore.getString(activity, "jlgameoaid", "oaid");
            if (oaid == null || oaid.equalsIgnoreCase("")) {
                // Nothing waits for this callback: checkActiveAndStart runs next on the same path
                // whether or not saveOaid has been called yet.
                MsaInitializer.init(activity, true, true, true, supplier -> saveOaid(supplier));
            }
        }
        //初始化其他
        SdkUtils.prepare(activity, activity);
        //执行激活逻辑判断
        checkActiveAndStart();
    }

    public void checkActiveAndStart() {
        //执行激活逻辑判断
        String isactive = PrefStore.getString(activity, "app_active", "active");
        // Anything other than a case-insensitive "true" counts as not yet active, so the
        // activation event is sent and the flag written; on later runs this block is skipped.
        if (isactive == null || !"true".equalsIgnoreCase(isactive)) {
            DataTracker.sendActive(activity, readAgent(), "2", oaid);
            PrefStore.putString(this.activity, "app_active", "active", "true");
        }
        // Runs on every launch, whether or not activation was sent just now.
        setActivityInstance(new GameActivity());
        showSplashLayout("GameActivity");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置全局横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        activity = this;
        // Loaded before the dialog is shown, so the library is in place before any path into
        // MsaInitializer can run.
        System.loadLibrary("msaoaidsec");
        ProtocolDialog.show(activity, false, oaidCallback);
        // Registers SDKFunction as the class the script interpreter uses for native calls.
        ScriptInterpreter.setNativeBridgeClass(SDKFunction.class);

    }

}
