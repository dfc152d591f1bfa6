/*
 * Checks that a game start reports its activation to the local collector on port 8765, and that a
 * refused report leaves no record while an accepted one stops later reports. activations() filters
 * the collector's posts down to the "/tapApi " ones. startGame() runs one full start and stop, so
 * each step below sends at most one report. Because that report runs on its own thread, the test
 * polls or waits before it counts.
 */
package com.sdk.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.game.activity.GameActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.game.PrefStore;
import stubs.CrashCollector;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    /**
     * Returns the posts that begin with "/tapApi ", in arrival order. It locks server.posts
     * because the collector appends to that list from its own thread.
     */
    static List<String> activations(CrashCollector server) {
        List<String> found = new ArrayList<>();
        synchronized (server.posts) {
            for (String post : server.posts) if (post.startsWith("/tapApi ")) found.add(post);
        }
        return found;
    }

    /** A game start: its SDK start (Agent_impl.onCreate) reports the activation on a thread of its own. */
    static void startGame() throws Exception {
        GameActivityTest.stopGame(GameActivityTest.startGame());
    }

    @Test
    public void activationGoesToTheSettingsAddressUntilTheServerAcceptsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (CrashCollector server = new CrashCollector(8765)) {
            // An install id stored empty carries none: the server refuses, and nothing is recorded.
            PrefStore.putString(app, "InstallId2", "InstallId", "");
            startGame();
            // Polls for up to 100 × 20 ms = 2 s until the first report arrives, then waits 300 ms
            // more so that any second report would show in the count.
            for (int i = 0; i < 100 && activations(server).isEmpty(); i++) Thread.sleep(20);
            Thread.sleep(300);
            assertEquals(1, activations(server).size());
            // Null here means the refused activation wrote nothing, so the next start must try
            // again.
            assertNull(PrefStore.getString(app, "synchronizationActive", "synchronizationActive"));

            PrefStore.putString(app, "InstallId2", "InstallId", "device-1");
            startGame();
            // Waits up to 2 s for the acceptance flag, which is written only after the server's
            // reply and not at start.
            for (int i = 0; i < 100 && PrefStore.getString(app, "synchronizationActive", "synchronizationActive") == null; i++) {
                Thread.sleep(20);
            }
            assertEquals("true", PrefStore.getString(app, "synchronizationActive", "synchronizationActive"));
            // Index 1 is the second report overall; index 0 is the refused one sent with the empty
            // id.
            assertTrue(activations(server).get(1).contains("\"install_id\":\"device-1\""));

            // Once accepted, a later start reports nothing.
            startGame();
            // Nothing signals that no report was sent, so a fixed 300 ms gives a stray report time
            // to arrive before the count is checked.
            Thread.sleep(300);
            assertEquals(2, activations(server).size());
        }
    }
}
