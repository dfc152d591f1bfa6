/*
 * Drives SdkBridge through doAction inside a GameActivity started under Robolectric, and checks
 * the state and result it leaves for the scripts. The tests read state 1 as still running, 2 as
 * success and 3 as failure. Work posted to the main thread, such as dialogs, toasts and activity
 * starts, is finished by idling the main looper. Work done on other threads is awaited by polling
 * getState from the test thread. Each test gets a new game from GameActivityTest.startGame and
 * stops it in stopThreads, so threads started by one test don't run into the next.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.game.activity.GameActivity;
import com.game.activity.GameActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.share.BaseActivity2;
import dialog.ExitDialog;

@RunWith(RobolectricTestRunner.class)
public class SdkBridgeTest {
    GameActivity game;
    SdkBridge sdk;

    @Before
    public void startGame() throws Exception {
        game = GameActivityTest.startGame();
        // The bridge is the one the running game holds, not one built here, so dialogs and started
        // activities belong to this game.
        sdk = game.sdkBridge;
    }

    @After
    public void stopThreads() {
        // Runs after every test, failed or not, so the game's threads end with the test.
        GameActivityTest.stopGame(game);
    }

    static void idle() {
        // Runs every task queued on the main looper now; anything the bridge posts to the UI has
        // not happened until this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneKeyLoginGivesATokenToTheScript() {
        sdk.doAction("Login", new Object[]{"onekey"});
        idle();
        // The login page is showing and waits for the user, so the action is still at 1; the
        // positive button completes it with 2.
        assertEquals(1, sdk.getState());
        AlertDialog page = (AlertDialog) ShadowDialog.getLatestDialog();
        page.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, sdk.getState());
        // Result index 2 holds the login kind, compared as an exact string, and index 1 holds the
        // token, which only has to be non-empty.
        assertEquals("onkeyLogin", sdk.getResult()[2]);
        assertTrue(String.valueOf(sdk.getResult()[1]).length() > 0);
    }

    @Test
    public void weChatLoginFailsWithoutTheApp() {
        sdk.doAction("Login", new Object[]{"wxlogin"});
        idle();
        // Without the app the action fails at once with 3 and shows the expected toast text.
        assertEquals(3, sdk.getState());
        assertEquals("检查到未安装微信，请先安装微信。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void queriesFinishAndUnknownActionsFail() {
        // Queries finish synchronously: the state is 2 right after doAction with no looper idle,
        // while an unknown action name gives 3.
        sdk.doAction("CurrentChannel", null);
        assertEquals(2, sdk.getState());
        sdk.doAction("SdkUid", null);
        assertEquals(2, sdk.getState());
        sdk.doAction("NoSuchAction", null);
        assertEquals(3, sdk.getState());
    }

    @Test
    public void gameInfoTakesAllTwelveFieldsOrNone() {
        Object[] fields = {"tag", "content", 3, "type", "uuid", "detail", "", "process", "time", 9, "model", "14"};
        // An 11-element copy is rejected without touching gameInfo, so tag stays null; the full 12
        // fill the fields, the twelfth, "14", landing in osVersion.
        sdk.doAction("submitGameInfo", java.util.Arrays.copyOf(fields, 11));
        assertEquals(null, sdk.gameInfo.tag);
        sdk.doAction("submitGameInfo", fields);
        assertEquals("tag", sdk.gameInfo.tag);
        assertEquals("14", sdk.gameInfo.osVersion);
    }

    @Test
    public void exitAsksFirstAndCancelKeepsPlaying() {
        sdk.doAction("Exit", null);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitDialog);
        // Cancel only dismisses the dialog; the game activity must not be finishing.
        dialog.findViewById(resources.ViewIds.dialog_cancel).performClick();
        assertTrue(!dialog.isShowing());
        assertTrue(!game.isFinishing());
    }

    @Test
    public void cgVideoPlaysInItsActivityAndATapEndsIt() throws Exception {
        // The video file has to exist in baseDir before playVideo is called.
        new java.io.File(sdk.baseDir).mkdirs();
        new java.io.FileOutputStream(sdk.baseDir + "intro.mp4").close();
        // videoStatus is static, so it is set to 1 before playing and read after the tap, where it
        // must have become 2.
        SdkBridge.videoStatus = 1;
        // Given intro.we, the bridge starts the player with the extra videoName set to intro.mp4,
        // the file created above.
        sdk.playVideo("intro.we");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals("intro.mp4", intent.getStringExtra("videoName"));

        // The player is built from the started intent, the same one the system would deliver; a
        // touch down on its video view finishes it.
        BaseActivity2 player = Robolectric.buildActivity(BaseActivity2.class, intent).setup().get();
        View video = player.findViewById(resources.ViewIds.VideoView_advView);
        long t = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(player.isFinishing());
        assertEquals(2, SdkBridge.videoStatus);
    }

    /** Writes a patch zip holding one file into the SDK's folder and returns its md5. */
    String writePatch(String path) throws Exception {
        java.io.File zip = new java.io.File(sdk.baseDir + path);
        zip.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("level2.txt"));
            out.write("new level".getBytes());
            out.closeEntry();
        }
        // The md5 is of the zip file itself, which is the value upzipPatch checks the zip against.
        return app.sdk.FileUtils.fileMd5(zip.getPath());
    }

    void awaitDone() throws InterruptedException {
        // Polls every 10 ms for at most 200 rounds, about 2 s, while the state stays 1; a timeout
        // shows up as a failed assert in the caller, not as a hang.
        for (int i = 0; i < 200 && sdk.getState() == 1; i++) Thread.sleep(10);
    }

    @Test
    public void aPatchWithTheRightMd5IsUnzippedAndAWrongOneDeleted() throws Exception {
        String md5 = writePatch("comm/1001/patch.zip");
        // The md5 is passed in upper case, so the comparison must ignore case; the entry unpacks
        // next to the zip, in comm/1001.
        sdk.doAction("upzipPatch", new Object[]{"comm/1001/patch.zip", md5.toUpperCase()});
        awaitDone();
        assertEquals(2, sdk.getState());
        assertEquals("true", sdk.getResult()[0]);
        assertTrue(new java.io.File(sdk.baseDir + "comm/1001/level2.txt").exists());

        writePatch("comm/1002/patch.zip");
        // A digest that doesn't match ends with 3, and the zip is deleted.
        sdk.doAction("upzipPatch", new Object[]{"comm/1002/patch.zip", "0123456789abcdef0123456789abcdef"});
        awaitDone();
        assertEquals(3, sdk.getState());
        assertTrue(!new java.io.File(sdk.baseDir + "comm/1002/patch.zip").exists());
    }

    @Test
    public void aMicroUpdateFetchesItsFilesAndFetchesThemAgainWhenTheyAreThere() throws Exception {
        java.io.File root = new java.io.File(game.getCacheDir(), "micro");
        root.mkdirs();
        java.nio.file.Files.write(new java.io.File(root, "a.txt").toPath(), "fresh".getBytes());
        try (stubs.FileServer server = new stubs.FileServer(root, 0)) {
            // The last character of the server URL is dropped before the address is given to the
            // action.
            String url = server.getUrl().substring(0, server.getUrl().length() - 1);
            // The same update runs twice: on the second run micro/a.txt is already in baseDir, and
            // the action must still fetch it and report true.
            for (int run = 0; run < 2; run++) {
                sdk.doAction("MicroFileUpdate", new Object[]{url, "micro", "a.txt", ""});
                awaitDone();
                assertEquals("true", sdk.getResult()[0]);
                assertTrue(new java.io.File(sdk.baseDir + "micro/a.txt").exists());
            }
        }
    }

    @Test
    public void theWeChatAnswerBecomesTheLoginResult() {
        // The entry activity gets the auth response directly; success puts the code into result
        // index 1 and the kind into index 2, then finishes the activity.
        com.zenravio.zysankuoflb.wxapi.WXEntryActivity entry =
                Robolectric.buildActivity(com.zenravio.zysankuoflb.wxapi.WXEntryActivity.class).setup().get();
        com.tencent.mm.opensdk.modelmsg.SendAuth.Resp answer = new com.tencent.mm.opensdk.modelmsg.SendAuth.Resp();
        answer.errCode = com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_OK;
        answer.code = "wx-code-1";
        entry.onResp(answer);
        assertEquals(2, sdk.getState());
        assertEquals("wx-code-1", sdk.getResult()[1]);
        assertEquals("wxLogin", sdk.getResult()[2]);
        assertTrue(entry.isFinishing());

        // The same response object, now carrying the cancel code, moves the bridge to 3.
        answer.errCode = com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL;
        entry.onResp(answer);
        assertEquals(3, sdk.getState());
    }

    @Test
    public void aWebPageOpensInTheSdkDialogAndItsCloseButtonEndsIt() {
        sdk.doAction("ShowUrlView", new Object[]{"http://127.0.0.1/pay.html", "", "0.8", "0.9"});
        idle();
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof app.http.WebDialog);
        assertTrue(page.isShowing());
        // The dialog's own exit image dismisses it without any looper idle.
        page.findViewById(resources.ViewIds.iamge_webdialog_exit).performClick();
        assertTrue(!page.isShowing());
    }
}
