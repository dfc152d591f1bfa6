/*
 * Builds the engine loop and the SDK bridge and connects them to the activity. initEngine creates
 * the SdkBridge, and createRenderer creates the GameLoop that the base class renders through. The
 * script-facing callbacks either set flags on that loop (reset, isInGame) or drive the base
 * class's overlays on its handler (invokeHandler, sendMessage, setOption). isInGame copes with a
 * missing loop, but reset needs createRenderer to have run first.
 */
package com.game.activity;

import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import com.google.gson.JsonObject;

import app.GameActivity2;
import app.PlatformInfo;
import app.SceneController;
import app.engine.GameLoop;
import app.game.ResultCallback;
import app.game.SdkBridge;
import app.render.ScriptValue;
import app.script.LuaFunctionBridge;

/**
 * The game's activity: runs the engine (GameLoop) in the views and threads of GameActivity2 and
 * hands the SDK's global variables to the game scripts.
 */
public class GameActivity extends GameActivity2 implements ResultCallback {

	/** Read by launchers to check that this class is present. */
	public static int loadFlag;

	/**
	 * Null until createRenderer runs; isInGame checks for that, reset does not.
	 */
	public GameLoop gameLoop;

	public SdkBridge sdkBridge;

	@Override
	public boolean isInGame() {
		// False both before createRenderer has run and while the loop's screen is not yet
		// initialized.
		return gameLoop != null && gameLoop.screenInitialized;
	}

	@Override
	public void updateGame() {
	}

	@Override
	public void onRenderError(Exception e) {
		Log.e("GameActivity", "render error", e);
		// A render failure is logged and then ends the activity, so the game session stops with
		// it.
		finish();
	}

	@Override
	public void initResources() {
	}

	@Override
	public void initEngine() {
		// The activity is passed for both constructor parameters.
		sdkBridge = new SdkBridge(this, this);
	}

	@Override
	public SceneController createRenderer(PlatformInfo info) {
		// The same object is kept as gameLoop and returned as the SceneController the base class
		// renders with.
		gameLoop = new GameLoop(this, info, new LuaFunctionBridge());
		return gameLoop;
	}

	/** Name, type, value triples after "InitializeConfig" become script globals. */
	@Override
	public void onInitGlobalVars(Object[] vars) {
		JsonObject config = new JsonObject();
		// Starts at 1 to skip the leading marker and stops once a whole triple no longer fits.
		// With 7 entries, i takes 1 and 4, giving two triples; with 6 entries only i = 1 fits, and
		// the two leftovers are ignored.
		for (int i = 1; i + 2 < vars.length; i += 3) {
			String name = (String) vars[i], type = (String) vars[i + 1], value = (String) vars[i + 2];
			if ("Number".equals(type)) {
				// A value that is not numeric throws NumberFormatException here, so applyConfig is
				// never reached and no global is applied.
				config.addProperty(name, Double.parseDouble(value));
			} else if ("Boolean".equals(type)) {
				// parseBoolean is true only for "true" in any case; every other text becomes
				// false.
				config.addProperty(name, Boolean.parseBoolean(value));
			} else {
				// Any other type name, including an unknown one, is stored as the raw string.
				config.addProperty(name, value);
			}
		}
		applyConfig(config);
	}

	@Override
	public boolean isReady() {
		return gameView != null && !paused;
	}

	/** Script functions that neither the engine nor the SDK bridge know reach the overlays here. */
	@Override
	public boolean invokeHandler(String name, Object action, Object additional) {
		// The caller must pass a ScriptValue array and a ScriptValue. Returning false tells it
		// that the name is not handled here.
		ScriptValue[] args = (ScriptValue[]) action;
		ScriptValue result = (ScriptValue) additional;
		switch (name) {
		case "showWebPage":
			showWebPage(args[0].getString(), args[1].getString());
			return true;
		case "playVideo":
			playVideo(args[0].getString(), args[1].isBooleanTrue());
			return true;
		case "closeAllOverlays":
			closeAllOverlays();
			return true;
		case "overlayState":
			result.setInt(overlayState);
			return true;
		case "callbackResult":
			// sendMessage clears callbackResult, so until the input overlay stores a new result
			// the script receives null.
			if (callbackResult == null) {
				result.setNull();
			} else {
				result.setString(callbackResult);
			}
			return true;
		default:
			return false;
		}
	}

	/** Asks the engine for its reset pass, which reruns config.cs. */
	@Override
	public void reset() {
		// Only raises the flag, and gameLoop must already exist when this is called.
		gameLoop.resetPending = true;
	}

	@Override
	public void log(String message, String tags) {
		// The tags string becomes the Android log tag.
		Log.i(tags, message);
	}

	/** Opens the input box with message as its text and name as its hint; phase is the length limit. */
	@Override
	public void sendMessage(final String message, final String name, final int phase, int semantics) {
		// The views are changed inside a Runnable posted to the base class's handler, not on the
		// calling thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				defaultText = message;
				// Cleared so that a result from an earlier input is not read back through
				// "callbackResult".
				callbackResult = null;
				inputOverlay.maxLength = phase;
				inputOverlay.editText.setText(message);
				inputOverlay.editText.setHint(name);
				inputOverlay.setVisibility(View.VISIBLE);
				currentOverlay = inputOverlay;
				inputOverlay.editText.requestFocus();
				// Focus is requested first so that the soft keyboard attaches to editText.
				inputOverlay.inputMethodManager.showSoftInput(inputOverlay.editText, 0);
			}
		});
	}

	@Override
	public String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Null when the package lookup fails.
			return null;
		}
	}

	/**
	 * "orientation" follows the device between landscape and reverse landscape; "sensor" feeds the
	 * accelerometer to the engine.
	 */
	@Override
	public void setOption(String option, boolean enabled) {
		// Disabling an option does nothing, so a listener started earlier keeps running.
		if (!enabled) {
			return;
		}
		if ("orientation".equals(option)) {
			startOrientationListener();
		} else if ("sensor".equals(option)) {
			notifyGameView();
		}
	}

	@Override
	public boolean isAudioExternal() {
		return false;
	}
}
