/*
 * Runs as one Robolectric test that stays in a read-and-act loop until no activity is left, input
 * ends or "quit" arrives. Each launched activity's controller goes onto a stack, with the top
 * last. After every action, settle() runs the main looper, launches any started intents, pops
 * finished activities and prints the top screen, any dialog over it and any new toast. Actions
 * look for their target in the top activity's dialog if one is showing, otherwise in the top
 * activity's window. The two servers are class-wide: they open before the run and close after it.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.jsbridge.ScriptInterpreter;
import com.sdk.agent.SDKFunction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.CrashCollector;
import stubs.FileServer;

/**
 * The start: runs the app in its host, Robolectric, as a phone would. It starts the manifest's launcher, or the
 * activity named by -Dstart.activity with string extras from -Dstart.extras (k=v;k=v), prints what the screen
 * shows, then reads actions from standard input, one a line:
 * tap ID|TEXT, type ID TEXT, back, touch X Y, wait MS, quit.
 * Before the app, it starts on loopback the stand-ins that the app's settings point at: the crash collector on
 * 8765 and the file host on 8766, over the folder -Dstart.files; each request they take is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    final PrintStream out = System.out;
    /**
     * Controllers of the live activities, oldest first. Only the last one, top(), receives
     * actions.
     */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The toast that was last printed. ShadowToast keeps returning the latest toast, so this field
     * lets each toast print only once.
     */
    Toast lastToast;
    /**
     * Stays null when the port is taken; stopServers() checks for that.
     */
    static CrashCollector collector;
    static FileServer files;

    @BeforeClass
    public static void startServers() {
        // A taken port does not stop the run; the app simply runs without that server.
        try {
            collector = new CrashCollector(8765);
            collector.log = line -> System.out.println("== collector " + line);
            System.out.println("== crash and analytics collector on 8765");
        } catch (IOException taken) {
            System.out.println("== port 8765 is taken: no crash collector started (" + taken + ")");
        }
        File folder = new File(System.getProperty("start.files", "files"));
        try {
            files = new FileServer(folder, 8766);
            files.log = line -> System.out.println("== file host " + line);
            System.out.println("== file host on 8766 serves " + folder.getAbsolutePath());
        } catch (IOException taken) {
            System.out.println("== port 8766 is taken: no file host started (" + taken + ")");
        }
    }

    @AfterClass
    public static void stopServers() {
        if (collector != null) collector.close();
        if (files != null) files.close();
    }

    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Intent first;
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            // With no start.activity set, the first activity the package manager resolves for
            // MAIN/LAUNCHER in this package is started.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) throw new IllegalStateException("the manifest names no launcher activity");
            first = main.setComponent(new ComponentName(app, found.get(0).activityInfo.name));
        } else {
            // On a phone the splash has made this registration before any other screen opens.
            ScriptInterpreter.setNativeBridgeClass(SDKFunction.class);
            first = new Intent().setComponent(new ComponentName(app, name));
            // Every extra is a string, and only the first '=' splits a pair: "a=1;b=x=y" gives
            // a="1" and b="x=y". Pairs with no key or no '=' are skipped.
            for (String pair : System.getProperty("start.extras", "").split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) first.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        launch(first);
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Each input line runs one action followed by a settle, so the screen is printed after
        // every action.
        while (!stack.isEmpty() && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            out.println("> " + line);
            // Splits into at most three words, so "touch 10 20" yields w[1] and w[2]. tap and type
            // read the raw line instead, because names may contain spaces.
            String[] w = line.split("\\s+", 3);
            try {
                if (!act(w, line)) break;
            } catch (Throwable t) {
                // A failing action is printed and the loop goes on to the next line.
                out.println("! " + t);
            }
            settle();
        }
        out.println("== end");
    }

    /**
     * Returns false only for quit, which ends the loop; an unknown word prints the list of
     * actions.
     */
    boolean act(String[] w, String line) {
        switch (w[0]) {
            case "quit":
                return false;
            case "wait":
                idle(Long.parseLong(w[1]));
                return true;
            case "back":
                // Back goes first to a dialog shown over the top activity, as it would on a
                // device.
                Dialog d = showingDialog();
                if (d != null) d.onBackPressed();
                else top().onBackPressed();
                return true;
            case "tap": {
                // substring(4) drops "tap ". The rest is matched against id names, texts and hints
                // by find().
                View v = find(root(), line.substring(4).trim());
                if (v == null) out.println("! no view " + line.substring(4).trim());
                else if (!v.performClick()) out.println("! nothing handles the tap");
                return true;
            }
            case "type": {
                // The field's id name or hint may hold spaces: the longest leading words that name a field do.
                String rest = line.substring(4).trim();
                // First tries the whole rest as the field name, then cuts at each earlier space.
                // For "type user name bob", "user name bob" fails, "user name" finds the field,
                // and "bob" is typed. If the whole rest names a field, that field's text is
                // cleared.
                for (int cut = rest.length(); cut > 0; cut = rest.lastIndexOf(' ', cut - 1)) {
                    View v = find(root(), rest.substring(0, cut));
                    if (v instanceof EditText) {
                        ((EditText) v).setText(rest.substring(cut).trim());
                        return true;
                    }
                }
                // The loop ends when no space is left before the cut; only w[1] is echoed as the
                // missing field.
                out.println("! no field " + w[1]);
                return true;
            }
            case "touch": {
                // Touches go to the first SurfaceView on screen, or to the root if there is none.
                // Coordinates are in that view's own pixels.
                View target = surface(root());
                if (target == null) target = root();
                float x = Float.parseFloat(w[1]), y = Float.parseFloat(w[2]);
                long t = SystemClock.uptimeMillis();
                // A down and an up at the same point, 50 ms apart, make one tap.
                target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                return true;
            }
            default:
                out.println("! actions: tap ID|TEXT, type ID TEXT, back, touch X Y, wait MS, quit");
                return true;
        }
    }

    void launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        out.println("== start " + cls.getName() + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
        try {
            // If setup() throws, nothing is pushed, so the screen below stays on top.
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (RuntimeException crash) {
            // As on a device, the exception goes to the thread's default handler (the app's crash handler), and the
            // activity that throws while starting is gone; its cause is shown.
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            if (handler != null) {
                try {
                    handler.uncaughtException(Thread.currentThread(), crash);
                } catch (RuntimeException inHandler) {
                    out.println("! the crash handler failed: " + inHandler);
                }
            }
            Throwable cause = crash;
            while (cause.getCause() != null) cause = cause.getCause();
            out.println("== crashed " + cls.getName() + ": " + crash.getMessage() + " (" + cause + ")");
            return;
        }
        // Surface callbacks run right after the launch, before the first settle prints the screen.
        SurfaceView view = surface(root());
        if (view != null) showSurface(view);
    }

    /** Robolectric fires no surface callbacks: here the window's surface is created at the screen's landscape size. */
    static void showSurface(SurfaceView view) {
        android.util.DisplayMetrics dm = view.getResources().getDisplayMetrics();
        // The longer side becomes the width: a 1080×1920 display gives 1920×1080.
        int w = Math.max(dm.widthPixels, dm.heightPixels), h = Math.min(dm.widthPixels, dm.heightPixels);
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(view.getHolder());
            c.surfaceChanged(view.getHolder(), 1, w, h);
        }
    }

    /** Runs the main looper, follows started and finished activities, then prints the screen. */
    void settle() throws Exception {
        // Runs at most 20 rounds, so activities that keep starting one another cannot loop
        // forever. A round with no launch and no finish ends the loop early.
        for (int round = 0; round < 20; round++) {
            idle(0);
            boolean changed = false;
            Intent next;
            while ((next = nextStarted()) != null) {
                // Intents with no component, such as implicit ones, are only printed, never
                // launched.
                if (next.getComponent() == null) {
                    out.println("== intent " + next);
                    continue;
                }
                launch(next);
                changed = true;
            }
            // Walks from the top down, so removing by index does not shift entries still to be
            // visited.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (a.isFinishing() || a.isDestroyed()) {
                    out.println("== finished " + a.getClass().getName());
                    // Activities that called finish() are taken through pause, stop and destroy
                    // before removal.
                    if (!a.isDestroyed()) stack.get(i).pause().stop().destroy();
                    stack.remove(i);
                    changed = true;
                    // The activity below is restarted and resumed only when the removed one was
                    // the top, that is, when i now equals the new size.
                    if (i > 0 && i == stack.size()) stack.get(i - 1).restart().resume();
                }
            }
            if (!changed) break;
        }
        print();
    }

    /**
     * Takes one started intent at a time, checking each activity from the bottom and then the
     * application context. Each call removes the intent it returns from its shadow's queue.
     */
    Intent nextStarted() {
        for (ActivityController<? extends Activity> c : stack) {
            Intent i = shadowOf(c.get()).getNextStartedActivity();
            if (i != null) return i;
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * With ms 0, runs the looper work that is due. Otherwise it advances the looper clock and
     * sleeps 10 ms at a time, so looper time and real time move together and background threads
     * can post back. A final idle runs whatever became due.
     */
    void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms == 0 ? 0 : 10));
            if (ms > 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** The dialog shown over the top activity; one over an activity further down is hidden by the top one. */
    Dialog showingDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || stack.isEmpty()) return null;
        android.content.Context c = d.getContext();
        // Unwraps ContextWrapper layers down to the Activity that owns the dialog.
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        // Compared by identity: a dialog that belongs to a lower activity counts as not showing.
        return c == top() ? d : null;
    }

    View root() {
        Dialog d = showingDialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    void print() {
        if (stack.isEmpty()) {
            out.println("== no activity left");
            return;
        }
        out.println("== screen " + top().getClass().getName());
        dump(top().getWindow().getDecorView(), 1);
        Dialog d = showingDialog();
        if (d != null) {
            out.println("== dialog " + d.getClass().getName());
            dump(d.getWindow().getDecorView(), 1);
        }
        Toast t = ShadowToast.getLatestToast();
        if (t != null && t != lastToast) {
            lastToast = t;
            out.println("== toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    void dump(View v, int depth) {
        // The decor view at depth 1 always prints, even when GONE. Deeper GONE views and all their
        // children are left out.
        if (v.getVisibility() == View.GONE && depth > 1) return;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < depth; i++) s.append("  ");
        s.append(v.getClass().getSimpleName());
        String id = idName(v);
        if (id != null) s.append(" #").append(id);
        // EditText is a TextView, so its hint shows only when its text is empty.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) s.append(" \"").append(((TextView) v).getText()).append('"');
        else if (v instanceof EditText && ((EditText) v).getHint() != null) s.append(" hint \"").append(((EditText) v).getHint()).append('"');
        if (v.getVisibility() != View.VISIBLE) s.append(" (hidden)");
        // Unnamed ViewGroups are not printed, and their children keep the same depth, so the
        // output lists named containers and leaf views only.
        boolean shown = id != null || !(v instanceof ViewGroup);
        if (shown) out.println(s);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), shown ? depth + 1 : depth);
        }
    }

    String idName(View v) {
        // Gives null for views with no id, or with an id that has no resource name, so such views
        // can never match by id.
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    View find(View v, String key) {
        String id = idName(v);
        // A hint counts only for EditTexts without an id name, so a field that has a name is found
        // by that name.
        CharSequence hint = v instanceof EditText && id == null ? ((EditText) v).getHint() : null;
        if (key.equals(id) || (v instanceof TextView && key.contentEquals(((TextView) v).getText()))
                || (hint != null && key.contentEquals(hint))) {
            // A match that is not shown is passed over, and the search continues into its children
            // and later siblings.
            if (v.isShown()) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Searches depth-first in child order, so the first shown match wins.
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), key);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Depth-first as well, so the first SurfaceView in child order is returned.
     */
    SurfaceView surface(View v) {
        if (v instanceof SurfaceView) return (SurfaceView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SurfaceView s = surface(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }
}
