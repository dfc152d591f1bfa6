package com.game.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.engine.Config;
import app.render.ScriptValue;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /** A script file whose only function, Main_0, has no code. */
    static void writeEmptyScript(File dir, String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream payload = new DataOutputStream(bytes);
        payload.writeShort(1);
        payload.writeUTF("Main_0");
        payload.writeShort(1);
        payload.writeShort(0);
        for (int section = 0; section < 4; section++) {
            payload.writeShort(1);
            payload.writeShort(0);
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)))) {
            out.writeInt(bytes.size());
            out.write(bytes.toByteArray());
        }
    }

    static GameActivity startGame() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        File patch = new File(context.getExternalFilesDir("zysankuoflb"), "patch");
        patch.mkdirs();
        writeEmptyScript(patch, "edition.cs");
        writeEmptyScript(patch, "config.cs");
        return Robolectric.buildActivity(GameActivity.class).create().get();
    }

    @Test
    public void startRunsTheEngineWithTheSdkGlobals() throws IOException {
        GameActivity activity = startGame();
        assertNotNull(activity.gameLoop);
        assertNotNull(activity.sdkBridge);
        // Agent comes from agent.json through the SDK's global variables.
        assertEquals(805, Config.getInt("Agent"));
        assertEquals(activity.gameLoop, activity.gameView.renderer);
    }

    @Test
    public void inputBoxReturnsTheTypedTextToTheScript() throws IOException {
        GameActivity activity = startGame();
        activity.sendMessage("hero", "name", 8, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.inputOverlay.getVisibility());
        assertEquals("hero", activity.inputOverlay.editText.getText().toString());

        activity.inputOverlay.editText.setText("knight");
        activity.inputOverlay.confirmButton.performClick();
        ScriptValue result = new ScriptValue();
        assertTrue(activity.invokeHandler("callbackResult", new ScriptValue[0], result));
        assertEquals("knight", result.getString());
        assertEquals(View.GONE, activity.inputOverlay.getVisibility());
    }
}
