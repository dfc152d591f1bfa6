/*
 * Robolectric tests that start GameActivity and check how it passes lifecycle, touch, surface, key
 * and script calls on to the game loop, its threads and its overlays. startGame first mounts
 * external storage and writes two minimal scripts, edition.cs and config.cs, into the patch folder
 * the engine reads. It then takes the activity to resumed. Config, GestureTracker, GameLoop and
 * FileUtil keep static state, so each test assigns game and the @After method stops both threads
 * and clears FileUtil.sessions. Script-facing calls go through invokeHandler, which fills a
 * ScriptValue result and returns false for an unknown name.
 */
package com.game.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.engine.Config;
import app.render.FileUtil;
import app.engine.GameLoop;
import app.engine.GestureTracker;
import app.script.table.ObjectList;
import stubs.FileServer;
import app.render.ScriptValue;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /** A script file whose only function, Main_0, has no code. */
    static void writeEmptyScript(File dir, String name) throws IOException {
        // The payload is built in memory first so that its byte count can be written ahead of it
        // as an int.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream payload = new DataOutputStream(bytes);
        payload.writeShort(1);
        payload.writeUTF("Main_0");
        payload.writeShort(1);
        payload.writeShort(0);
        // Four more sections follow, each written as the same pair of shorts.
        for (int section = 0; section < 4; section++) {
            payload.writeShort(1);
            payload.writeShort(0);
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)))) {
            out.writeInt(bytes.size());
            out.write(bytes.toByteArray());
        }
    }

    /** Gives the engine an empty edition.cs and config.cs, in its patch folder. */
    static void writeScripts() throws IOException {
        // Mounted storage is required: with it removed, create shows a dialog and builds no game
        // view, as the last test checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        File patch = new File(context.getExternalFilesDir("zysankuoflb"), "patch");
        patch.mkdirs();
        writeEmptyScript(patch, "edition.cs");
        writeEmptyScript(patch, "config.cs");
    }

    public static GameActivity startGame() throws IOException {
        writeScripts();
        // create, start and resume run in turn, taking the activity to resumed without the visible
        // step that setup() adds.
        return Robolectric.buildActivity(GameActivity.class).create().start().resume().get();
    }

    GameActivity game;

    @After
    public void stopThreads() {
        // Tests that never assign game, like the no-storage one, have no threads to stop.
        if (game != null) stopGame(game);
    }

    /** Ends the game's threads and frees its script session, as the end of its process would. */
    public static void stopGame(GameActivity game) {
        game.updateThread.shutdown();
        game.paintThread.shutdown();
        // Sessions are static, so clearing the array keeps one test's session from reaching the
        // next, while the array keeps its length.
        java.util.Arrays.fill(FileUtil.sessions, null);
    }

    @Test
    public void startRunsTheEngineWithTheSdkGlobals() throws IOException {
        GameActivity activity = game = startGame();
        assertNotNull(activity.gameLoop);
        assertNotNull(activity.sdkBridge);
        // Agent comes from agent.json through the SDK's global variables.
        assertEquals(805, Config.getInt("Agent"));
        // The game loop also serves as the view's renderer.
        assertEquals(activity.gameLoop, activity.gameView.renderer);
    }

    @Test
    public void inputBoxReturnsTheTypedTextToTheScript() throws IOException {
        GameActivity activity = game = startGame();
        // The overlay is shown through the main looper, prefilled with hero, so the looper is
        // drained first.
        activity.sendMessage("hero", "name", 8, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.inputOverlay.getVisibility());
        assertEquals("hero", activity.inputOverlay.editText.getText().toString());

        activity.inputOverlay.editText.setText("knight");
        // Confirming stores the typed text for callbackResult and hides the overlay.
        activity.inputOverlay.confirmButton.performClick();
        ScriptValue result = new ScriptValue();
        assertTrue(activity.invokeHandler("callbackResult", new ScriptValue[0], result));
        assertEquals("knight", result.getString());
        assertEquals(View.GONE, activity.inputOverlay.getVisibility());
    }

    @Test
    public void surfaceGivesThePaintThreadAGlContextOfItsSize() throws Exception {
        GameActivity activity = game = startGame();
        SurfaceView view = activity.gameView;
        // The fake holder creates no surface on its own, so each callback is fired by hand,
        // created before changed as with a real surface.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(view.getHolder());
            c.surfaceChanged(view.getHolder(), 1, 800, 480);
        }
        assertNotNull(activity.gameView.scene);
        assertEquals(800, activity.gameView.scene.viewportW);
        // getScreenSize returns width then height, so index 1 is the 480 passed as height.
        assertEquals(480, activity.gameView.getScreenSize()[1]);
    }

    @Test
    public void touchesReachTheGestureTracker() throws IOException {
        GameActivity activity = game = startGame();
        long t = SystemClock.uptimeMillis();
        activity.gameView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120, 64, 0));
        // updateTracks runs before the getters, so the down event at (120, 64) is taken in before
        // the first pointer is read.
        GestureTracker.updateTracks();
        assertEquals(120, GestureTracker.getFirstX());
        assertEquals(64, GestureTracker.getFirstY());
        assertEquals(1, GestureTracker.getTrackSlot(0));
    }

    @Test
    public void backOutsideTheGameAsksBeforeLeaving() throws IOException {
        GameActivity activity = game = startGame();
        // Back is consumed, returning true, and opens a confirm dialog instead of leaving at once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper lets the positive button's work settle before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenFitsTheMinimumHeightAndTakesTheRatioOffset() throws IOException {
        GameActivity activity = game = startGame();
        Config.setInt("MaxScreenW", 1280);
        Config.setInt("MaxScreenH", 720);
        Config.setInt("MinScreenW", 960);
        Config.setInt("MinScreenH", 640);
        ObjectList ratios = new ObjectList();
        // The list holds ratio and offset pairs: 1.5 with 10, 1.7 with 20, and 2.0 with 30.
        ratios.add(new ScriptValue(1.5f));
        ratios.add(new ScriptValue(10));
        ratios.add(new ScriptValue(1.7f));
        ratios.add(new ScriptValue(20));
        ratios.add(new ScriptValue(2.0f));
        ratios.add(new ScriptValue(30));
        Config.setValue("MaxScreenRatio", new ScriptValue(ratios));
        // The screen ratio 1280/720 ≈ 1.78 is past 1.7 but short of 2.0, so the offset 20 applies.
        // The 40 px it trims are screen pixels: (1280 − 40) / 1.125 = 1102.2, cut to 1102, while
        // the height fits MinScreenH exactly at 720 / 1.125 = 640.
        activity.gameLoop.calcScreenSize(1280, 720);
        // 1280x720 scaled by 720/640 is 1137 wide; the 1.7 step takes 20 px from each side.
        assertEquals(1102, Config.getInt("ScreenW"));
        assertEquals(640, Config.getInt("ScreenH"));
        assertEquals(20f, GameLoop.getOffsetX(), 0.001f);
        assertEquals(1.125f, GameLoop.getScaleRatio(), 0.001f);
    }

    @Test
    public void scriptsFetchAFileOverHttpWithProgress() throws Exception {
        GameActivity activity = game = startGame();
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "www");
        root.mkdirs();
        byte[] content = new byte[5000];
        java.util.Arrays.fill(content, (byte) 'x');
        java.nio.file.Files.write(new File(root, "level1.txt").toPath(), content);
        try (FileServer server = new FileServer(root, 0)) {
            // The state is polled only after both calls: 0 marks a finished fetch, and -1, seen
            // below for a missing file, marks a failed one.
            activity.gameLoop.openResources(server.getUrl() + "level1.txt");
            activity.gameLoop.setResourceFlag("v=1", false);
            // The loop makes up to 300 polls of 10 ms, about three seconds, before the assertion
            // reports a timeout.
            for (int i = 0; i < 300 && activity.gameLoop.getState() != 0; i++) Thread.sleep(10);
            assertEquals(0, activity.gameLoop.getState());
            // With the whole 5000-byte body loaded, the total length, the loaded count and the
            // returned bytes all agree.
            assertEquals(5000, activity.gameLoop.getTotalLength());
            assertEquals(5000, activity.gameLoop.getLoadedBytes());
            assertEquals(5000, activity.gameLoop.getResourceBytes().length);

            activity.gameLoop.openResources(server.getUrl() + "missing.txt");
            activity.gameLoop.setResourceFlag("v=1", false);
            for (int i = 0; i < 300 && activity.gameLoop.getState() != -1; i++) Thread.sleep(10);
            assertEquals(-1, activity.gameLoop.getState());
        }
    }

    @Test
    public void scriptsOpenAndCloseAWebPageOverTheGame() throws IOException {
        GameActivity activity = game = startGame();
        ScriptValue url = new ScriptValue();
        url.setString("http://127.0.0.1/notice.html");
        ScriptValue size = new ScriptValue();
        // The size travels as one string, with width and height separated by a comma.
        size.setString("800,600");
        ScriptValue state = new ScriptValue();
        assertTrue(activity.invokeHandler("showWebPage", new ScriptValue[]{url, size}, new ScriptValue()));
        shadowOf(Looper.getMainLooper()).idle();
        activity.invokeHandler("overlayState", new ScriptValue[0], state);
        // overlayState gives 1 while the web page is shown.
        assertEquals(1, state.getInt());
        assertEquals("http://127.0.0.1/notice.html", shadowOf(activity.webOverlay.webView).getLastLoadedUrl());

        activity.invokeHandler("closeAllOverlays", new ScriptValue[0], new ScriptValue());
        shadowOf(Looper.getMainLooper()).idle();
        // Closing removes the overlay entirely, leaving webOverlay null.
        assertEquals(null, activity.webOverlay);
        // An unknown handler name makes invokeHandler return false.
        assertTrue(!activity.invokeHandler("noSuchFunction", new ScriptValue[0], new ScriptValue()));
    }

    @Test
    public void aScreenshotIsSavedAsPng() throws IOException {
        GameActivity activity = game = startGame();
        // 2 × 2 pixels at 4 bytes each give 16 bytes of RGBA.
        byte[] rgba = new byte[2 * 2 * 4];
        java.util.Arrays.fill(rgba, (byte) 0x7f);
        activity.savePng("shots/one.png", 2, 2, rgba);
        // storageRoot is joined to the path with no separator, so it has to end in one.
        File png = new File(app.ResourceLoader.storageRoot + "shots/one.png");
        byte[] head = java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(png.toPath()), 4);
        // A PNG file starts with byte 0x89 followed by PNG; ISO-8859-1 maps each byte to one char,
        // so the four bytes compare as text.
        assertEquals("\u0089PNG", new String(head, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    @Test
    public void scriptThreadsRunPerFrameAndSessionsAreBounded() throws IOException {
        GameActivity activity = game = startGame();
        FileUtil root = FileUtil.sessions[0];
        ScriptValue arg = new ScriptValue();
        arg.setInt(7);
        // Running config.cs with 7 leaves Arg at 7 and pins the script until applyPending clears
        // the pin.
        FileUtil.execute("config.cs", arg, false, root);
        assertEquals(7, Config.getInt("Arg"));
        assertTrue(FileUtil.isPinned("config.cs"));
        FileUtil.applyPending();
        assertTrue(!FileUtil.isPinned("config.cs"));

        // Opens sessions until the count reaches MAX_SESSIONS, whatever number this test already
        // holds.
        for (int i = FileUtil.getOpenCount(); i < FileUtil.MAX_SESSIONS; i++) FileUtil.startSession(activity.gameLoop, "config.cs", false, true);
        assertEquals(FileUtil.MAX_SESSIONS, FileUtil.getOpenCount());
        try {
            // One session past the limit throws EngineException naming the script instead of
            // opening one.
            FileUtil.startSession(activity.gameLoop, "config.cs", false, true);
            throw new AssertionError("a ninth session opened");
        } catch (app.engine.EngineException full) {
            assertEquals("No free session for config.cs", full.getMessage());
        }
    }

    @Test
    public void theLifecycleReachesTheLoopAndItsThreads() throws IOException {
        writeScripts();
        org.robolectric.android.controller.ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class).create().start().resume();
        GameActivity activity = game = controller.get();
        assertTrue(activity.gameView.running);
        // pause stops the view's loop, and stop then marks the game paused.
        controller.pause();
        assertTrue(!activity.gameView.running);
        controller.stop();
        assertTrue(activity.isPaused());
        long before = System.currentTimeMillis();
        controller.restart().start().resume();
        assertTrue(!activity.isPaused());
        assertTrue(activity.gameView.running);
        // resumeTime is taken at the resume, so it is not earlier than before.
        assertTrue(activity.gameLoop.resumeTime >= before);
    }

    @Test
    public void withoutExternalStorageACardDialogEndsTheGame() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Only create runs: without storage no game view is built, and a dialog reports the
        // missing card.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
        assertEquals(null, activity.gameView);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("未检测到存储卡，无法开始游戏", shadowOf(dialog).getTitle().toString());
        // Its positive button finishes the activity once the looper is drained.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
