/*
 * Shows a popup page described by the CallbackEntry registered in app state under its name. On
 * view creation it takes a fresh pageId, loads the entry's functions and a new session into the
 * current activity's VM, builds the content from the entry's target, and posts an "onCreate" task.
 * onResume, onPause and onDestroy post matching tasks on WorkerThread for the same pageId. The
 * static backEnabled flag and backRestored let a popup turn off the activity's back press while it
 * exists.
 */
package com.belvivo.kibistore.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;

import app.resource.LayoutIds;
import app.session.CallbackEntry;
import app.support.log.AppLogger;
import app.concurrent.WorkerThread;
import app.jsbridge.VmTask;
import app.view.PageLayout;

import com.belvivo.kibistore.KibiApplication;
import com.belvivo.kibistore.aty.BaseActivity;

import json.Attributes;
import json.JsonArray;

import jsvalue.JsonReader;
import jsvalue.Session;

public class PopupFrament extends Fragment {
    /**
     * Shared by every popup. onCreateView sets it true before and after building the content, so
     * only a false set while createPopupView runs is seen, and that popup then disables back
     * press.
     */
    public static boolean backEnabled = true;
    public String pageId;
    public String name;
    public JsonReader dataSource;

    /**
     * True only when this popup turned back press off, so onDestroy restores it only in that case.
     */
    public boolean backRestored = false;

    /**
     * Reads only the first entry of "data". Given
     * {data:[{event:{touchoutside:{action:{functionName:"close"}}}}]}, it returns the touchoutside
     * object, from which onCreateView takes "close". A null attrs, a missing event or a missing
     * touchoutside key gives null.
     */
    public Attributes findTouchOutsideEvent(Attributes attrs) {

        if (attrs == null) {
            return null;
        }

        JsonArray data = attrs.getArray("data");
        Attributes o = data.getObject(0);
        Attributes event = o.getObject("event");
        if (event != null) {
            if (event.containsKey("touchoutside")) {
                return event.getObject("touchoutside");
            }
        } else
            return null;
        return null;

    }


    /**
     * The entry is looked up by name at construction, so it has to be registered in app state
     * before the popup is created.
     */
    public PopupFrament(String name, JsonReader ds) {
        this.name = name;
        popupData = KibiApplication.appState.findCallback(name);
        dataSource = ds;

    }

    /**
     * Used when the system recreates the popup: onCreate takes the name back from the "uiname"
     * argument that popWindow sets and queues the popup in its new activity, as popWindow does.
     * The data source is not kept.
     */
    public PopupFrament() {
    }

    public String getName() {
        return name;
    }

    public CallbackEntry popupData;

    public View contentView = null;
    public boolean visible = true;


    public final void onTouchOutside(String cb, View view) {
        AppLogger.logInfo("touchoutside");
        //立即发送到VM
        KibiApplication.appState.currentActivity.runVm(pageId, cb);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (name == null) {
            name = requireArguments().getString("uiname");
            popupData = KibiApplication.appState.findCallback(name);
            ((BaseActivity) requireActivity()).taskQueue.add(this);
        }
        // The status bar is made transparent with dark icons; onDestroy releases this with
        // ImmersionBar.destroy.
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup vg = (ViewGroup) inflater.inflate(LayoutIds.fragment_pop_ui, container, false);
        backEnabled = true;

        BaseActivity curActivity = KibiApplication.appState.currentActivity;

        // A new id is taken on every view creation, so each built view has its own key in the VM.
        pageId = BaseActivity.nextId();
        //获得当前context的vm,然后绑定pageData
        if (curActivity != null) {
            curActivity.vm.loadFunctions(pageId, popupData.data);
            Session out = popupData.mode.newSession();
            // params is set only on a valid session, but the session is stored as the page's local
            // state either way.
            if (out.isValid()) {
                out.getAttributes().put("params", dataSource);
            }
            curActivity.vm.setLocal(pageId, out);
            VmTask v = new VmTask(curActivity.vm, pageId, "onCreate", null);
            WorkerThread.submit(v);
        }

        AppLogger.logInfo("弹窗UI ================" + popupData.key);
        curActivity.prepareView(popupData.target);
        contentView = PageLayout.create().createPopupView(pageId,this, getActivity(), popupData.target,true);
        if (!backEnabled) {
            curActivity = KibiApplication.appState.currentActivity;
            if (curActivity != null) {
                AppLogger.logInfoWithTag("Kibi", "设置不允许返回");
                curActivity.backPressEnabled = false;
            }
            backRestored = true;
        }
        backEnabled = true;

        if (!visible)
            contentView.setVisibility(View.GONE);

        // A clickable backdrop consumes the clicks that reach it, so they do not pass to views
        // under the popup. It is also the view that gets the touchoutside listener.
        vg.setClickable(true);

        vg.addView(contentView);
        Attributes tos = findTouchOutsideEvent(popupData.target);
        if (tos != null) {
            // The function name is read once here; each backdrop click runs it in the VM under
            // this popup's pageId.
            String cb = tos.getObject("action").getString("functionName");
            vg.setOnClickListener(view -> {
                onTouchOutside(cb, view);
            });

        }
        return vg;

    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return null;
    }

    /**
     * Back press is restored only if this popup disabled it. The destroy task is then posted under
     * the same pageId before the content view and entry are dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ImmersionBar.destroy(this);
        BaseActivity curActivity = KibiApplication.appState.currentActivity;
        //panel dismiss以后回复允许返回。
        if (backRestored) {
            if (curActivity != null)
                curActivity.backPressEnabled = true;
            backRestored = false;
        }

        if (curActivity != null) {
            VmTask v = new VmTask(curActivity.vm, pageId, "onDestory", null);

            WorkerThread.submit(v);
        }
        contentView = null;


        popupData = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        BaseActivity curActivity = KibiApplication.appState.currentActivity;

        VmTask v = new VmTask(curActivity.vm, pageId, "onPause", null);
        WorkerThread.submit(v);
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseActivity curActivity = KibiApplication.appState.currentActivity;

        VmTask v = new VmTask(curActivity.vm, pageId, "onResume", null);
        WorkerThread.submit(v);
    }


}
