/*
 * Base of the hub screens. Each instance creates its own ScriptInterpreter in onCreate, and
 * showPage then feeds it a registry entry's data and session before running the page's onCreate
 * and building its view. Script calls go through runVmWithCallback to WorkerThread, while timers
 * run on the main-looper handler, which onDestroy clears.
 */
package com.belvivo.kibistore.aty;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.belvivo.kibistore.KibiApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.concurrent.WorkerThread;
import app.jsbridge.ScriptInterpreter;
import app.jsbridge.VmTask;
import app.session.CallbackEntry;
import app.support.log.AppLogger;
import app.view.PageLayout;
import json.Attributes;
import jsvalue.IntegerValue;
import jsvalue.JsonReader;
import layout.LayoutScaler;

/**
 * A hub screen: it owns a UI script VM, shows pages from the registry (layout, data and compiled module) and runs
 * their script functions on the worker pool.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Static and shared by all hub screens: the first nextId call returns "page1", the next
     * "page2".
     */
    public static int pageCounter;
    /** Page layouts already resolved by prepareView; the registry's targets are shared. */
    public static final Set<Attributes> preparedViews = Collections.newSetFromMap(new IdentityHashMap<>());

    public ScriptInterpreter vm;
    public final List<Object> taskQueue = new ArrayList<>();
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public boolean backPressEnabled = true;
    public boolean autoFinish;
    public boolean suspended;
    public String currentUiName;
    /**
     * Maps a view id to the script value its input field is bound to; pushViewData writes edits
     * back through it.
     */
    public final Map<Integer, IntegerValue> registeredViews = new HashMap<>();
    public final Map<String, int[]> viewCache = new HashMap<>();

    public static String nextId() {
        return "page" + (++pageCounter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vm = ScriptInterpreter.create();
        // Marks this screen current right away, before ActivityTracker does so on resume.
        KibiApplication.appState.currentActivity = this;
    }

    /**
     * Shows the registered page name: its module is loaded into the VM, its data becomes the page's scope, its
     * onCreate runs, and its layout becomes the content view.
     */
    public boolean showPage(String name) {
        CallbackEntry page = KibiApplication.appState.findCallback(name);
        if (page == null) {
            // Logs that no layout was found and leaves the current content in place.
            AppLogger.logInfo("没有找到布局信息:" + name);
            return false;
        }
        // Set before the page's onCreate runs, so a timer it schedules is tied to this page.
        currentUiName = name;
        // The functions and the page's session are set before onCreate is run, so that function
        // can reach both.
        vm.loadFunctions(name, page.data);
        vm.setLocal(name, page.mode.newSession());
        runVm(name, "onCreate");
        prepareView(page.target);
        View view = PageLayout.create().createSimpleView(name, this, page.target);
        // A null view leaves the previous content view, yet the page still counts as shown.
        if (view != null) setContentView(view);
        return true;
    }

    /**
     * Lays the page out for this screen once.
     */
    public void prepareView(Attributes target) {
        synchronized (preparedViews) {
            // Set.add is true only the first time, so applyLayout runs once per layout object
            // across all screens; the lock guards the shared set.
            if (preparedViews.add(target)) LayoutScaler.getInstance().applyLayout(target);
        }
    }

    public void runVm(String page, String function) {
        runVmWithCallback(page, function, null);
    }

    public void runVmWithCallback(String page, String function, JsonReader args) {
        // Each call makes a new VmTask holding this screen's VM, the page name, the function name
        // and the arguments, which may be null.
        WorkerThread.submit(new VmTask(vm, page, function, args));
    }

    /**
     * Runs the current page's function every intervalMs while this screen lives.
     */
    public void scheduleTimer(String function, int intervalMs) {
        // Captured once, so a later showPage does not redirect a timer already running.
        String page = currentUiName;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops the chain on a destroyed screen; onDestroy also drops pending posts.
                if (isDestroyed()) return;
                runVm(page, function);
                // The next tick is posted after this one is handed off, so intervals are measured
                // from tick to tick.
                uiHandler.postDelayed(this, intervalMs);
            }
        }, intervalMs);
    }

    /**
     * An edit of a bound input field goes back into the value it is bound to.
     */
    public void pushViewData(int viewId, String text) {
        IntegerValue value = registeredViews.get(viewId);
        // Writes only when the text differs, so a value that already holds it is not set again;
        // unknown view ids are ignored.
        if (value != null && !text.equals(value.asString())) value.setValue(text);
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void suspend() {
        // Only onResume clears it again.
        suspended = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        suspended = false;
        // Back is enabled again on every resume, even if a page disabled it.
        backPressEnabled = true;
    }

    @Override
    public void onBackPressed() {
        if (backPressEnabled) super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        autoFinish = true;
        // A null token removes every pending post on this handler, timers included.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
