/*
 * Covers SplashActivity's consent flow. Accepting records consent and an "app_active" flag, posts
 * an "/active" report with agent 805 to the collector on port 8765, and opens GameActivity after a
 * delay on the main looper. Declining shows a farewell toast and records nothing, and the privacy
 * link opens the protocol page with ProtocolDialog.privacyUrl. The third test seeds the consent
 * preference and a stored oaid, which shows that a later start skips the dialog and reuses that
 * value.
 */
package com.sdk.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.game.activity.GameActivity;
import com.zenravio.protocol.Snake_Year_ProtocolActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.game.PrefStore;
import app.protocol.ProtocolDialog;
import resources.ViewIds;
import stubs.CrashCollector;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void acceptingConsentRecordsItReportsActivationAndOpensTheGame() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        // The collector is listening before the tap, so the report sent on acceptance is caught.
        // It closes at the end of this block, before the preference checks.
        try (CrashCollector analytics = new CrashCollector(8765)) {
            consent.findViewById(ViewIds.ly_protocol_ok).performClick();
            String active = null;
            // Polls for up to 2 s (100 × 20 ms) and keeps the last "/active {" post seen. The loop
            // ends as soon as one is found.
            for (int i = 0; i < 100 && active == null; i++) {
                Thread.sleep(20);
                // Locks posts because the collector adds to it from its own thread.
                synchronized (analytics.posts) {
                    for (String post : analytics.posts) if (post.startsWith("/active {")) active = post;
                }
            }
            assertTrue(active.contains("\"agent\":\"805\""));
        }

        assertTrue(ProtocolDialog.isProtocolAccepted(activity));
        assertEquals("true", PrefStore.getString(activity, "app_active", "active"));
        // The game screen opens only after delayed main-looper work, so 1000 ms of looper time is
        // run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void policyLinksOpenTheirPagesAndDeclineSaysGoodbye() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        consent.findViewById(ViewIds.ly_third_url).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Snake_Year_ProtocolActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ProtocolDialog.privacyUrl, page.getStringExtra("url"));

        consent.findViewById(ViewIds.ly_protocol_cancel).performClick();
        assertEquals("亲爱的玩家，感谢您的下载和体验，游戏即将退出。", ShadowToast.getTextOfLatestToast());
        // Declining leaves the consent state unset, so the next start would show the dialog again.
        assertTrue(!ProtocolDialog.isProtocolAccepted(activity));
    }

    @Test
    public void aLaterStartSkipsTheDialogAndReusesTheOaid() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Marks consent as given in the "npcprotocol" preferences, which is what makes the splash
        // build below show no dialog.
        app.getSharedPreferences("npcprotocol", 0).edit().putBoolean("npcprotocolstate", true).commit();
        PrefStore.putString(app, "jlgameoaid", "oaid", "stored-oaid");
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(null, ShadowDialog.getLatestDialog());
        // oaid is a static field on SplashActivity. Here it is filled from the "jlgameoaid"
        // preference rather than fetched again.
        assertEquals("stored-oaid", SplashActivity.oaid);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
