/*
 * Drives two other entry screens under Robolectric. The second splash must hand off to
 * GameActivity with a fixed asset path, game id and agent, then finish itself. The demo
 * MainActivity's button opens an alert dialog that its positive button dismisses. Each test builds
 * its activity through setup() and reads the outcome from Robolectric shadows.
 */
package com.sdk.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.game.activity.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import resources.ids.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class OtherStartsTest {

    @Test
    public void secondSplashLaunchesTheFixedGame() {
        // The storage state is set before the build because the started intent is read straight
        // after setup(), with no looper run in between.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        Intent game = shadowOf(splash).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("698/1/", game.getStringExtra("assetPath"));
        assertEquals(698, game.getIntExtra("GameAppid", 0));
        assertEquals(805, game.getIntExtra("Agent", 0));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void demoButtonAsksForAOneKeyToken() {
        MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        demo.findViewById(ViewIds.button1).performClick();
        // Runs the work posted to the main looper so that a dialog shown asynchronously is in
        // place before getLatestDialog() reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog page = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        page.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dismissal also runs through the looper, so it is idled again before isShowing() is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isShowing());
    }
}
