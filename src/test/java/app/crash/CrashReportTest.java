/*
 * Drives the crash reporter end to end under Robolectric. An uncaught exception on a worker thread
 * must reach a local collector as a JSON report, and the splash screen must start again
 * afterwards. When the collector is down, the report must wait in the database until a later
 * upload sends and removes it. Both tests start the game, wait for the crash handler to be
 * installed and stop the game in finally.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.game.activity.GameActivity;
import com.game.activity.GameActivityTest;
import com.sdk.agent.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import crashreport.db.CrashDao;
import stubs.CrashCollector;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /** The game starts the crash reporter on a thread of its own: wait until its handler is in place. */
    static GameActivity startGame() throws Exception {
        GameActivity game = GameActivityTest.startGame();
        // Makes up to 250 checks, 20 ms apart, for about five seconds in all. If the handler never
        // appears the test still goes on, and its later assertions fail.
        for (int i = 0; i < 250 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler); i++) {
            Thread.sleep(20);
        }
        return game;
    }

    @Test
    public void aCrashReachesTheCollectorAndTheSplashStartsAgain() throws Exception {
        GameActivity game = startGame();
        // The handler outlives a single test, so its reported flag is cleared here to make each
        // test start from the same state.
        CrashHandler.getInstance(game).reported = false;
        try (CrashCollector collector = new CrashCollector(8765)) {
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom in a game thread");
            });
            worker.start();
            // The uncaught handler runs on the dying thread itself, so once join returns (within
            // ten seconds) the handler has finished.
            worker.join(10000);

            JSONObject data = null;
            for (String report : collector.received) {
                // Each received body is a JSON array whose first element holds a data object with
                // the trace under et. The last report that mentions this test's message is kept;
                // if none does, data stays null and the next line throws.
                JSONObject d = new JSONArray(report).getJSONObject(0).getJSONObject("data");
                if (d.getString("et").contains("boom in a game thread")) data = d;
            }
            assertEquals("10", data.getString("ty"));
            // The reporter posts its own failures to the crash address as {"et": trace}: none here.
            synchronized (collector.posts) {
                for (String post : collector.posts) assertTrue(post, !post.startsWith("/crash "));
            }
            // The next activity started from the game must be the splash screen, which is the
            // restart after the crash.
            Intent restart = shadowOf(game).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        } finally {
            GameActivityTest.stopGame(game);
        }
    }

    @Test
    public void withTheCollectorDownTheReportWaitsInSqliteUntilTheNextStart() throws Exception {
        GameActivity game = startGame();
        try {
            // The handler is one per process: it keeps the context it was made with, and its flag.
            CrashHandler handler = CrashHandler.getInstance(game);
            handler.reported = false;
            CrashDao backlog = new CrashDao(handler.context);
            // The DAO uses the handler's own context, so it opens the same database; emptying it
            // first means the count below reflects only this crash.
            backlog.clearAll();
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom while offline");
            });
            worker.start();
            worker.join(10000);
            // Nothing is listening on 8765 at this point, so the report is stored instead, as
            // exactly one row.
            assertEquals(1, backlog.queryAll().size());

            try (CrashCollector collector = new CrashCollector(8765)) {
                // A new CrashReporter sends the stored backlog once the collector is up. Exactly
                // one report must arrive, and the table must be empty afterwards.
                new CrashReporter().upload(handler.context);
                assertEquals(1, collector.received.size());
                JSONObject data = new JSONArray(collector.received.get(0)).getJSONObject(0).getJSONObject("data");
                assertTrue(data.getString("et").contains("boom while offline"));
            }
            assertEquals(0, backlog.queryAll().size());
        } finally {
            GameActivityTest.stopGame(game);
        }
    }
}
