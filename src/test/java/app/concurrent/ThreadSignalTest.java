/*
 * Checks that ThreadSignal's wait ends even when the task given to runAsync throws: awaitDone runs
 * on its own daemon thread, and that thread must have finished within five seconds.
 */
package app.concurrent;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadSignalTest {

    /** The VM's sys and httpTest natives wait here; a task that fails must still end the wait. */
    @Test
    public void aTaskThatThrowsStillEndsTheWait() throws InterruptedException {
        // The task's exception reaches the default handler, so a silent handler is swapped in to
        // keep the failure quiet; the finally block puts the old one back even if the assert
        // fails.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        try {
            ThreadSignal.getInstance().runAsync(() -> {
                throw new IllegalStateException("not JSON");
            });
            Thread waiter = new Thread(ThreadSignal.getInstance()::awaitDone);
            // As a daemon, a waiter that never returns cannot keep the JVM alive after join(5000)
            // gives up.
            waiter.setDaemon(true);
            waiter.start();
            waiter.join(5000);
            assertFalse(waiter.isAlive());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
