/*
 * Runs SecondFullUIActivity on its shipped home page under Robolectric and checks what the page's
 * VM does. That covers values bound to views in both directions, scripts run on taps and events,
 * HTTP, timers, animators, downloads and patches, and moves to other screens. Views are found by
 * name through byName, which repeats the layout's id scheme. Script work runs on the VM's worker
 * and posts UI work to the main looper. So the tests alternate short sleeps with looper idles in
 * await until a toast, a log line or a finish shows the work is done. Extra page functions are
 * loaded as JSON with loadFunctions and started with runVm.
 */
package com.belvivo.kibistore.aty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HubPageTest {

    static boolean logged(String message) {
        // The page's print output is logged under the tag Storefront with a Log:: prefix, so a
        // match needs the full text, such as Log::hub ready.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Storefront")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    /** Opens the shipped home page as the start does with the extra childui=home. */
    static SecondFullUIActivity openHome() {
        // Most tests need only the activity; tests that recreate the screen use homeScreen for its
        // controller.
        return homeScreen().get();
    }

    static org.robolectric.android.controller.ActivityController<SecondFullUIActivity> homeScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondFullUIActivity.class)
                .putExtra("childui", "home");
        // setup takes the activity through creation to resume, so the page is built and bound
        // before the controller is returned.
        return Robolectric.buildActivity(SecondFullUIActivity.class, intent).setup();
    }

    /** The view a page names id: PageLayout gives it the id's hash without the sign bit. */
    static <T extends android.view.View> T byName(android.app.Activity activity, String id) {
        // Masking with 0x7fffffff clears the sign bit, so a name whose hash is negative still
        // gives a positive id; a hash of -5 becomes 2147483643.
        return activity.findViewById(id.hashCode() & 0x7fffffff);
    }

    /** Lets the VM's worker and the main looper run, 20 ms a round, until done holds or the rounds run out. */
    static void await(int rounds, java.util.function.BooleanSupplier done) throws InterruptedException {
        // done is checked before each round, so this returns at once if it already holds; it never
        // fails on timeout, and leaves that to the caller's assert.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void childUiOpensTheShippedPageRunsItsModuleAndBindsItsValues() throws InterruptedException {
        SecondFullUIActivity activity = openHome();

        TextView title = byName(activity, "title");
        assertEquals("Hub", title.getText().toString());
        // The banner's art comes from the hub's server; until then its placeholder colour shows.
        android.view.View banner = byName(activity, "banner");
        assertTrue(((android.view.ViewGroup) banner).getChildAt(0) instanceof android.widget.ImageView);
        assertTrue(banner.getBackground() != null);
        assertEquals("home", activity.currentUiName);
        // The title is bound to the page's value: a new value shows at once, as download progress does.
        activity.vm.invokeOnUi("home", "title", "Lobby");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lobby", title.getText().toString());
        // The list shows one row per game of the page's data, each bound to its game's name.
        androidx.recyclerview.widget.RecyclerView games = byName(activity, "games");
        // Two games in the page's data give two rows; the row at position 1 shows the second
        // game's name.
        assertEquals(2, games.getAdapter().getItemCount());
        TextView second = (TextView) games.getLayoutManager().findViewByPosition(1);
        assertEquals("Three Kingdoms", second.getText().toString());
        ((jsvalue.IntegerValue) jsvalue.PathLookup.find(activity.vm.getGlobalValue("home.games"), "1.name")).setValue("Heroes");
        assertEquals("Heroes", second.getText().toString());
        // Typing into the bound input goes back into the page's value.
        android.widget.EditText player = byName(activity, "player");
        // setText on the bound input writes straight into home.player with no idle either.
        player.setText("Lu Bu");
        assertEquals("Lu Bu", activity.vm.getNested("home", "player").asString());
        await(100, () -> logged("Log::hub ready"));
        assertTrue(logged("Log::hub ready"));
    }

    @Test
    public void tappingTheButtonRunsThePageScriptWhichOpensAPopup() throws InterruptedException {
        org.robolectric.android.controller.ActivityController<SecondFullUIActivity> screen = homeScreen();
        SecondFullUIActivity activity = screen.get();
        // The click runs the page script on the VM's worker: the toast comes first, and the popup
        // is queued into taskQueue later.
        byName(activity, "play").performClick();
        await(100, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Let's play", ShadowToast.getTextOfLatestToast());
        // The popup arrives after the toast, so the test waits a second time.
        await(100, () -> !activity.taskQueue.isEmpty());
        assertEquals(1, activity.taskQueue.size());
        TextView notice = byName(activity, "notice_text");
        assertEquals("Notice", notice.getText().toString());
        // A configuration change rebuilds the screen, and the popup comes back with it.
        screen.recreate();
        TextView again = byName(screen.get(), "notice_text");
        assertEquals("Notice", again.getText().toString());
        assertEquals(1, screen.get().taskQueue.size());
    }

    @Test
    public void startWithoutFilesSaysNotReadyAndUnlocksThenOpensTheGameOnceItsFilesAreThere() throws InterruptedException {
        // As the launcher does, the SDK's natives take over the hub's.
        app.jsbridge.ScriptInterpreter.setNativeBridgeClass(com.sdk.agent.SDKFunction.class);
        SecondFullUIActivity activity = openHome();
        byName(activity, "start").performClick();
        await(100, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("游戏还未准备就绪", ShadowToast.getTextOfLatestToast());
        // With no game folder, the start action only shows the not-ready toast and enables back
        // press again.
        assertTrue(activity.backPressEnabled);
        // Creating storagePath/698/1 is all the second click needs to open the game.
        new java.io.File(com.belvivo.kibistore.KibiApplication.storagePath + "/698/1").mkdirs();
        byName(activity, "start").performClick();
        // The hub starts the next screen and then finishes, in one pass of the main looper.
        await(100, activity::isFinishing);
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.game.activity.GameActivity.class.getName(), game.getComponent().getClassName());
        // The game intent carries the folder as assetPath with a trailing slash, 698/1/, and
        // landscape as its orientation.
        assertEquals("698/1/", game.getStringExtra("assetPath"));
        assertEquals("landscape", game.getStringExtra("Orientation"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadFetchesAndUnpacksAZipShowingItsSize() throws Exception {
        java.io.File root = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "cdn");
        new java.io.File(root, "hub").mkdirs();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(
                new java.io.FileOutputStream(new java.io.File(root, "hub/patch.zip")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("notes.txt"));
            zip.write("patched".getBytes());
            zip.closeEntry();
        }
        // The server listens on the fixed port 8766 here, not on a free port as elsewhere, because
        // the test gives the page's download action no address.
        try (stubs.FileServer server = new stubs.FileServer(root, 8766)) {
            SecondFullUIActivity activity = openHome();
            byName(activity, "download").performClick();
            await(200, () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("download done", ShadowToast.getTextOfLatestToast());
            TextView size = byName(activity, "size");
            // The size view's text starts with the prefix shown, and the unpacked notes.txt lands
            // directly in storagePath.
            assertTrue(size.getText().toString().startsWith("资源大小："));
            assertTrue(new java.io.File(com.belvivo.kibistore.KibiApplication.storagePath, "notes.txt").exists());
        }
    }

    @Test
    public void aFiredEventRunsTheRegisteredPageFunction() throws InterruptedException {
        SecondFullUIActivity activity = openHome();
        // The three functions are loaded under ev; the test checks only that firing the event ends
        // in the pong toast.
        activity.vm.loadFunctions("ev", "{"
                + "\"reg\": {\"Code\": [1, 0, 1, 1, 0, 0, 1, 0, 2, 36, 2], \"ConstantTable\": [\"ping\", \"onPing\", \"registerEvent\"], \"MaxCallDepth\": 4, \"MaxLocal\": 2},"
                + "\"fire\": {\"Code\": [4, 1, 0, 0, 1, 0, 1, 36, 2], \"ConstantTable\": [\"ping\", \"fireEvent\"], \"MaxCallDepth\": 4, \"MaxLocal\": 2},"
                + "\"onPing\": {\"Code\": [1, 0, 0, 1, 0, 1, 36, 1], \"ConstantTable\": [\"pong\", \"toast\"], \"MaxCallDepth\": 4, \"MaxLocal\": 2}}");
        activity.runVm("ev", "reg");
        // Gives the worker time to run reg before fire runs, so a handler is registered when the
        // event fires.
        Thread.sleep(100);
        activity.runVm("ev", "fire");
        await(100, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("pong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpGetPutsTheReplyIntoAPageValueAndCallsBack() throws Exception {
        java.io.File root = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "api");
        root.mkdirs();
        java.nio.file.Files.write(new java.io.File(root, "news.json").toPath(), "{\"headline\":\"Patch 2 is out\"}".getBytes());
        try (stubs.FileServer server = new stubs.FileServer(root, 0)) {
            SecondFullUIActivity activity = openHome();
            // The URL is the server's address with news.json appended; onNews shows the toast
            // after the reply is stored.
            activity.vm.loadFunctions("net", "{"
                    + "\"get\": {\"Code\": [1, 0, 2, 1, 0, 1, 1, 0, 0, 1, 0, 3, 36, 3], \"ConstantTable\": [\"" + server.getUrl()
                    + "news.json\", \"news\", \"onNews\", \"httpGetRequest\"], \"MaxCallDepth\": 4, \"MaxLocal\": 2},"
                    + "\"onNews\": {\"Code\": [1, 0, 0, 1, 0, 1, 36, 1], \"ConstantTable\": [\"news in\", \"toast\"], \"MaxCallDepth\": 4, \"MaxLocal\": 2}}");
            activity.runVm("net", "get");
            await(150, () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("news in", ShadowToast.getTextOfLatestToast());
            // The JSON reply is stored as the page value news, so headline reads back through
            // getNested.
            assertEquals("Patch 2 is out", activity.vm.getNested("news", "headline").asString());
        }
    }

    @Test
    public void timersRepeatAPageFunctionAndRedirectMovesToAnotherPage() throws InterruptedException {
        SecondFullUIActivity activity = openHome();
        activity.vm.loadFunctions("home", "{"
                + "\"open\": {\"Code\": [1, 0, 0, 1, 0, 1, 36, 1], \"ConstantTable\": [\"notice\", \"jumpUI\"], \"MaxCallDepth\": 4, \"MaxLocal\": 2},"
                + "\"arm\": {\"Code\": [1, 0, 1, 1, 0, 0, 1, 0, 2, 36, 2], \"ConstantTable\": [\"tick\", 100, \"startTimer\"], \"MaxCallDepth\": 4, \"MaxLocal\": 2},"
                + "\"tick\": {\"Code\": [1, 0, 0, 1, 0, 1, 36, 1], \"ConstantTable\": [\"tick\", \"print\"], \"MaxCallDepth\": 4, \"MaxLocal\": 2},"
                + "\"leave\": {\"Code\": [1, 0, 0, 1, 0, 1, 36, 1], \"ConstantTable\": [\"notice\", \"redirectUI\"], \"MaxCallDepth\": 4, \"MaxLocal\": 2}}");
        activity.runVm("home", "arm");
        int ticks = 0;
        // The timer fires through the main looper, so each round moves it 100 ms forward and then
        // counts the Log::tick lines; two ticks show that the timer repeats.
        for (int i = 0; i < 100 && ticks < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // The log keeps every line, so the count starts again from zero each round instead of
            // adding up.
            ticks = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Storefront")) if (item.msg.equals("Log::tick")) ticks++;
        }
        assertTrue(ticks >= 2);

        // jumpUI opens the next screen over the hub, which stays.
        activity.runVm("home", "open");
        await(100, () -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so the check after leave sees only the
        // redirect's start.
        assertEquals("notice", shadowOf(activity).getNextStartedActivity().getStringExtra("childui"));
        assertTrue(!activity.isFinishing());

        activity.runVm("home", "leave");
        // The hub starts the next screen and then finishes, in one pass of the main looper.
        await(100, activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("notice", next.getStringExtra("childui"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRichTextLinkRunsItsActionInThePage() throws InterruptedException {
        SecondFullUIActivity activity = openHome();
        TextView rules = byName(activity, "rules");
        assertEquals("Read the rules", rules.getText().toString());
        // The text is a Spanned holding one ClickableSpan; calling its onClick runs the link's
        // action as a tap would.
        android.text.Spanned text = (android.text.Spanned) rules.getText();
        android.text.style.ClickableSpan[] links = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(rules);
        await(100, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Be kind", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAnimatorFadesAPageViewAndCallsBackWhenDone() throws InterruptedException {
        SecondFullUIActivity activity = openHome();
        activity.vm.loadFunctions("home", "{\"fade\": {\"Code\": [1, 0, 0, 36, 0, 0,"
                + " 1, 0, 5, 1, 0, 4, 1, 0, 3, 1, 0, 2, 1, 0, 1, 1, 0, 6, 36, 5, 0, 1, 0, 7, 1, 0, 4, 1, 0, 8, 36, 2],"
                + " \"ConstantTable\": [\"createAnimator\", \"title\", \"alpha\", 1, 0, 100, \"appendAnimator\", \"faded\", \"playAnimator\"],"
                + " \"MaxCallDepth\": 4, \"MaxLocal\": 2},"
                + " \"faded\": {\"Code\": [1, 0, 0, 1, 0, 1, 36, 1], \"ConstantTable\": [\"faded\", \"toast\"], \"MaxCallDepth\": 4, \"MaxLocal\": 2}}");
        activity.runVm("home", "fade");
        // Each round moves the main looper 50 ms forward so the animation's frames run to the end
        // and its callback fires.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertEquals("faded", ShadowToast.getTextOfLatestToast());
        // A delta of 0 requires the title's alpha to finish at exactly 0.
        assertEquals(0f, byName(activity, "title").getAlpha(), 0f);
    }

    @Test
    public void aPatchListDownloadsChecksAndUnpacksAndRemembersTheLastPatch() throws Exception {
        java.io.File root = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "patches");
        new java.io.File(root, "1001").mkdirs();
        java.io.File zipFile = new java.io.File(root, "1001/1001_1.zip");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zipFile))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("map.txt"));
            zip.write("new map".getBytes());
            zip.closeEntry();
        }
        // The zip's md5 and length go into the single entry of the patch list passed to
        // patchFileUpdate.
        String md5 = app.sdk.FileUtils.fileMd5(zipFile.getPath());
        try (stubs.FileServer server = new stubs.FileServer(root, 0)) {
            SecondFullUIActivity activity = openHome();
            activity.vm.loadFunctions("home", "{\"update\": {\"Code\": [1, 0, 6, 1, 0, 5, 1, 0, 4, 1, 0, 3, 1, 0, 2, 1, 0, 1, 1, 0, 0, 1, 0, 7, 36, 7],"
                    + " \"ConstantTable\": [\"games/cn\", \"" + server.getUrl() + "\", [[\"1001_1\", \"" + md5 + "\", " + zipFile.length() + "]],"
                    + " \"progress\", \"size\", \"onPatched\", \"onPatchFailed\", \"patchFileUpdate\"], \"MaxCallDepth\": 4, \"MaxLocal\": 2},"
                    + " \"onPatched\": {\"Code\": [1, 0, 0, 1, 0, 1, 36, 1], \"ConstantTable\": [\"patched\", \"toast\"], \"MaxCallDepth\": 4, \"MaxLocal\": 2}}");
            activity.runVm("home", "update");
            await(200, () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("patched", ShadowToast.getTextOfLatestToast());
            // The entry unpacks under games/cn inside storagePath, and LastPatch then holds 1001.
            assertTrue(new java.io.File(com.belvivo.kibistore.KibiApplication.storagePath, "games/cn/map.txt").exists());
            assertEquals(1001, ((Number) app.jsbridge.ScriptInterpreter.getGlobal("LastPatch")).intValue());
        }
    }
}
