/*
 * Abstract Android activity that hosts a game: onCreate reads a runtime mode from activity
 * meta-data, requires mounted external storage, runs one-time engine setup under a static lock,
 * then starts an update thread and a paint thread that loop over the subclass's updateGame and the
 * view's drawFrame. Both threads park in waitForever while the volatile paused flag is set by
 * onStop, and onRestart/onStart clear it and interrupt them. Text-input, web and video overlays
 * are built and closed on the main thread through handler posts; currentOverlay gets key events
 * first, and results come back through callbackResult and overlayState. In mode 0 onDestroy exits
 * the process; otherwise it releases subsystems and views so the activity can be torn down inside
 * a host app.
 */
package app;

import app.render.HashPath;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import app.engine.Config;
import app.engine.MemoryManager;
import app.engine.RenderState;
import app.engine.ScriptThread;
import app.net.ReceiveBuffer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import app.render.CodecUtil;
import app.render.PooledEffect;
import app.render.ScriptValue;
import app.render.Sprite;
import app.render.Translator;
import app.render2.Shapes;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Subclasses supply the game hooks (isInGame, updateGame, onRenderError, initResources,
 * initEngine, createRenderer); the overridden closeAllOverlays, showWebPage, playVideo and savePng
 * come from Host.
 */
public abstract class GameActivity2 extends Activity implements Host {
	/**
	 * Platform line separator, replaced with "\n" in confirmed input text.
	 */
	public static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * Static and guarded by lock, so the one-time setup in onCreate runs once per process even if
	 * the activity is created again; mode-1 teardown leaves it true.
	 */
	public static boolean initialized = false;
	public static final Object lock = new Object();
	/**
	 * Created during field initialization, so posted runnables run on the thread that built the
	 * activity, where views may be touched.
	 */
	public Handler handler = new Handler();
	public FrameLayout rootLayout;
	public GameSurfaceView gameView;
	public UpdateThread updateThread;
	public PaintThread paintThread;
	public InputOverlay inputOverlay;
	public WebOverlay webOverlay;
	public VideoOverlay videoOverlay;
	/**
	 * Overlay that gets key events before the activity; set by the InputOverlay constructor,
	 * WebOverlay.load and VideoOverlay.play, cleared when they close.
	 */
	public View currentOverlay;
	/**
	 * Set to 0 on the caller's thread when a web page or video is requested and to 1 once the
	 * posted runnable has added and started the overlay.
	 */
	public int overlayState = 0;
	/**
	 * Volatile because the main thread writes it and the update and paint threads read it in their
	 * loops.
	 */
	public volatile boolean paused;
	/**
	 * Result reported by an overlay: null while one is open, then confirmed text, default text, a
	 * decoded callback URL, or "" on close.
	 */
	public String callbackResult;
	public String defaultText;
	/**
	 * 0 when meta-data is missing or the lookup fails; any other value means paths come from
	 * intent extras, errors in the threads go to onRenderError, and onDestroy frees state instead
	 * of exiting.
	 */
	public int runtimeMode = 0;
	public OrientationEventListener orientationListener;
	/**
	 * Orientation requested at startup; the orientation listener acts only when this is landscape.
	 */
	public int initialOrientation;
	public int currentOrientation;
	public int targetOrientation;
	/**
	 * Time the current targetOrientation was first seen, used to require 500 ms of a steady
	 * reading before rotating.
	 */
	public long lastOrientationChange;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.out.println("Engine:0.0.21.030");

		try {
			PackageManager pm = getPackageManager();
			// Any failure here falls back to mode 0 in the catch below.
			ActivityInfo aInfo = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			if (aInfo != null) {
				if (aInfo.metaData == null) {
					this.runtimeMode = 0;
				} else {
					// Bundle.getInt yields 0 when the key is absent, so a missing entry also
					// selects mode 0.
					this.runtimeMode = aInfo.metaData.getInt("runtime.mode");
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			this.runtimeMode = 0;
		}

		System.out.println("onCreate:mode=" + this.runtimeMode);

		// Returning here leaves updateThread null, which onDestroy checks before any teardown.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			showCardDialog();
			return;
		}

		rootLayout = new FrameLayout(this);

		WindowUtils.setFullscreen(this);

		if (this.runtimeMode == 0) {
			hideSystemUi();
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Both start from the manifest orientation; currentOrientation then follows every rotation
		// the listener applies.
		this.currentOrientation = this.initialOrientation = getRequestedOrientation();
		// -1 marks that no rotation is pending.
		this.targetOrientation = -1;

		synchronized (lock) {
			if (!initialized) {
				// Free memory is sampled before and after the static setup; the difference is kept
				// as a reserve, e.g. 50 MB free before and 42 MB after keeps 8 MB.
				int current = MemoryManager.getFreeMemory();
				PooledEffect.initialize();
				RenderState.initialize();
				CodecUtil.initialize();
				HashPath.initialize();
				Shapes.initialize();
				ReceiveBuffer.initialize();
				current -= MemoryManager.getFreeMemory();
				// Math.abs keeps the reserve non-negative if free memory grew between the samples.
				MemoryManager.setKeepMemory(Math.abs(current));
				initialized = true;
			}

			System.out.println("GsMMC reserve:" + MemoryManager.getKeepMemory());

			if (this.runtimeMode == 0) {
				ResourceLoader.initialize(this);
			} else {
				// In non-zero modes the launcher must pass assetPath and patchDirectory; a missing
				// bundle or key throws and aborts onCreate.
				Bundle bundle = getIntent().getExtras();
				if (bundle == null) {
					throw new RuntimeException("need bundle");
				}

				String assetPath = bundle.getString("assetPath");
				if (assetPath == null) {
					throw new RuntimeException("miss parameter:assetPath");
				}

				String patchDir = bundle.getString("patchDirectory");
				if (patchDir == null) {
					throw new RuntimeException("miss parameter:patchDirectory");
				}

				ResourceLoader.initializeWithPaths(this, assetPath, patchDir);
				Runtime.getRuntime().gc();
			}

			// Playback threads, task pool, engine and resources are set up before the view and
			// threads exist, because both threads begin calling updateGame and drawFrame as soon
			// as they start.
			SoundSlot.initPlaybackThreads();
			TaskPool.start();
			initEngine();
			initResources();

			gameView = new GameSurfaceView(this);
			rootLayout.addView(gameView);

			updateThread = new UpdateThread();
			updateThread.setPriority(Thread.MAX_PRIORITY);
			updateThread.start();

			paintThread = new PaintThread();
			paintThread.setPriority(Thread.MAX_PRIORITY);
			paintThread.start();
		}

		// Added after gameView, so it sits above it in the FrameLayout; its constructor hides it
		// again at once.
		inputOverlay = new InputOverlay(this);
		rootLayout.addView(inputOverlay);

		setContentView(rootLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Nothing was started when onCreate returned early.
		if (updateThread == null) {
			return;
		}

		synchronized (lock) {
			System.out.println("before mmc destroy:" + MemoryManager.getFreeMemory());
			System.out.println("game onDestroy");

			// Each shutdown joins its thread, so no loop still runs when sound, the view and the
			// task pool are released below.
			updateThread.shutdown();
			paintThread.shutdown();

			System.out.println("AdaEAL.destroy");
			SoundSlot.releaseAll();

			gameView.release();
			System.out.println("AdaTask.stop");

			TaskPool.shutdown();

			// System.exit drops all static state with the process; the other branch resets
			// subsystems by hand and keeps initialized true, so a later onCreate skips the
			// one-time setup.
			if (this.runtimeMode == 0) {
				System.exit(0);
			} else {
				RenderState.resetPipelines();
				ScriptThread.resetAll();
				Sprite.releaseAll();
				Translator.loadFile(null);
				CodecUtil.release();
				ResourceLoader.destroy();
				updateThread = null;
				paintThread = null;

				if (orientationListener != null) {
					orientationListener.disable();
					orientationListener = null;
				}

				if (gameView != null && rootLayout != null) {
					rootLayout.removeView(gameView);
				}

				if (inputOverlay != null && rootLayout != null) {
					rootLayout.removeView(inputOverlay);
				}

				if (webOverlay != null && rootLayout != null) {
					rootLayout.removeView(webOverlay);
				}

				if (videoOverlay != null && rootLayout != null) {
					rootLayout.removeView(videoOverlay);
				}

				if (rootLayout != null) {
					rootLayout.removeAllViewsInLayout();
					ViewGroup parent = (ViewGroup) rootLayout.getParent();
					if (parent != null) {
						parent.removeView(rootLayout);
					}
				}

				rootLayout = null;
				gameView = null;
				// Drops pending overlay runnables and the video restart loop before the handler is
				// released.
				handler.removeCallbacksAndMessages(null);
				handler = null;
				inputOverlay = null;
				webOverlay = null;
				videoOverlay = null;
				currentOverlay = null;
				Runtime.getRuntime().gc();
				System.out.println("application stopping");
			}
		}
	}

	public void showCardDialog() {
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface p1, int p2) {
				finish();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the only way out is the button, which finishes the activity.
		builder.setCancelable(false);
		builder.setTitle(getStringResource("app_info_card", "string"));
		builder.setPositiveButton(getStringResource("app_info_y", "string"), clickListener);

		// gameView is still null at this point, so only the log and super.onPause run.
		onPause();

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void showExitDialog() {
		DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface p1, int p2) {
				finish();
			}
		};

		DialogInterface.OnClickListener resumeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface p1, int p2) {
				// Resuming calls onResume directly to restart rendering and hide the system bars
				// again.
				onResume();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getStringResource("app_info_exit", "string"));
		builder.setPositiveButton(getStringResource("app_info_y", "string"), exitListener);
		builder.setNegativeButton(getStringResource("app_info_n", "string"), resumeListener);

		// Pauses rendering while the dialog is up; paused is not set, so the update thread keeps
		// running.
		onPause();

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Sticky immersive mode: the bars hide again after a user swipes them into view.
	 */
	public void hideSystemUi() {
		getWindow()
			.getDecorView()
			.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public boolean isPaused() {
		return paused;
	}

	public final GameSurfaceView getGameView() {
		return gameView;
	}

	public void closeInputOverlay() {
		// handleAction(2) hides the overlay without changing callbackResult; posting keeps the
		// view work on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				inputOverlay.handleAction(2);
			}
		});
	}

	public void closeVideoOverlay() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The null check makes a second close, or a close with no video open, do nothing.
				if (videoOverlay != null) {
					videoOverlay.close();
					videoOverlay = null;
					if (runtimeMode == 0) {
						hideSystemUi();
					}
				}
			}
		});
	}

	public void closeWebOverlay() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (webOverlay != null) {
					webOverlay.close();
					webOverlay = null;
					if (runtimeMode == 0) {
						hideSystemUi();
					}
				}
			}
		});
	}

	// Parks the calling thread until wakeThreads interrupts it
	public final void waitForever() {
		try {
			System.out.println("thread paused:" + Thread.currentThread().getName());
			// Sleeps about 2.8 hours per call; an interrupt throws InterruptedException, which is
			// swallowed, and the caller's loop checks paused again.
			Thread.sleep(9999999L);
		} catch (Exception e) {
		}
	}

	public abstract boolean isInGame();

	public abstract void updateGame();

	public abstract void onRenderError(Exception e);

	public abstract void initResources();

	public abstract void initEngine();

	public abstract SceneController createRenderer(PlatformInfo info);

	/**
	 * Null input returns false; the isJsonObject check holds for any JsonObject.
	 */
	public boolean applyConfig(JsonObject obj) {
		if (obj == null || !obj.isJsonObject()) {
			return false;
		}

		System.out.println("parseConfig:" + obj);

		for (Map.Entry<String, JsonElement> entry: obj.entrySet()) {
			String k = entry.getKey();
			JsonElement e = entry.getValue();
			// Nested arrays and objects and JSON null are skipped; only primitives become config
			// entries.
			if (e.isJsonNull() || e.isJsonArray() || e.isJsonObject() || !e.isJsonPrimitive()) {
				continue;
			}

			JsonPrimitive prim = e.getAsJsonPrimitive();
			if (prim.isBoolean()) {
				Config.setBool(k, prim.getAsBoolean());
			} else if (prim.isNumber()) {
				double d = prim.getAsDouble();
				// Fractional numbers become floats, e.g. 1.5 is stored with setFloat, while 42.0
				// is integral and goes on to the int checks.
				if (Math.floor(d) != d) {
					Config.setFloat(k, (float) d);
				} else {
					// Values at or beyond the int bounds, e.g. 3e9 or exactly Integer.MIN_VALUE,
					// keep their double value in a ScriptValue instead of being truncated.
					if (d >= Integer.MAX_VALUE || d <= Integer.MIN_VALUE) {
						Config.setValue(k, new ScriptValue(d));
					} else {
						Config.setInt(k, (int) d);
					}
				}
			} else if (prim.isString()) {
				Config.setString(k, prim.getAsString());
			} else {
				Config.setValue(k, new ScriptValue());
			}
		}
		return true;
	}

	@Override
	public void closeAllOverlays() {
		// Each call posts its own runnable, so the closes run in this order on the main thread.
		closeInputOverlay();
		closeWebOverlay();
		closeVideoOverlay();
	}

	@Override
	public void showWebPage(final String url, final String size) {
		// Cleared before posting so a reader on another thread sees 0 until the page has been
		// added and loading has begun.
		overlayState = 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (webOverlay != null) {
					// Closing the old overlay sets callbackResult to "", so it is reset to null
					// afterwards for the new page.
					webOverlay.close();
				}
				// size is "width,height" in pixels, e.g. "640,480", parsed by WebOverlay.
				webOverlay = new WebOverlay(GameActivity2.this, url, size);
				rootLayout.addView(webOverlay);
				callbackResult = null;
				webOverlay.load();
				overlayState = 1;
			}
		});
	}

	@Override
	public void playVideo(final String path, final boolean cancelable) {
		overlayState = 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (videoOverlay != null) {
					videoOverlay.close();
				}
				// Fills the root layout, centered, on top of the game view it hides once playback
				// begins.
				videoOverlay = new VideoOverlay(GameActivity2.this, cancelable);
				videoOverlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
				rootLayout.addView(videoOverlay);
				callbackResult = null;
				videoOverlay.play(path);
				overlayState = 1;
			}
		});
	}

	@Override
	public void savePng(String path, int width, int height, byte[] pixels) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			// Source pixels are 4 bytes each; RGB is copied and alpha forced opaque
			int offset = y * width * 4;
			for (int x = 0; x < width; x++) {
				// Byte 0 goes to red, byte 1 to green, byte 2 to blue, and byte 3 is ignored; e.g.
				// bytes 0x10, 0x20, 0x30 give 0xFF102030.
				int color = (pixels[offset] & 0xff) << 16 | 0xff000000 | (pixels[offset + 1] & 0xff) << 8 | pixels[offset + 2] & 0xff;
				offset += 4;
				row[x] = color;
			}
			bitmap.setPixels(row, 0, width, 0, y, width, 1);
		}
		// Sized to the raw pixel data as an initial capacity; the PNG quality argument has no
		// effect since PNG is lossless.
		ByteArrayOutputStream stream = new ByteArrayOutputStream(width * height * 4);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		// The bitmap is recycled once compressed; only the encoded bytes are written out.
		bitmap.recycle();
		ResourceLoader.writeFile(path, stream.toByteArray());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// An open overlay takes every key first and its return value is passed back unchanged.
		if (this.currentOverlay != null) {
			return this.currentOverlay.onKeyDown(keyCode, event);
		}

		// 4 is KEYCODE_BACK: in game it goes to the view as a press, otherwise it asks to exit;
		// the key is consumed in both cases.
		if (keyCode == 4) {
			if (isInGame()) {
				if (gameView != null) {
					gameView.dispatchInput(keyCode, true);
				}
			} else {
				showExitDialog();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (this.currentOverlay != null) {
			return this.currentOverlay.onKeyUp(keyCode, event);
		}

		// Release of back is also consumed outside the game, so only the down event opens the exit
		// dialog.
		if (keyCode == 4) {
			if (isInGame()) {
				if (gameView != null) {
					gameView.dispatchInput(keyCode, false);
				}
			}
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		System.out.println("onPause:" + paused);
		GameSurfaceView gsv = getGameView();
		if (gsv != null) {
			// Only rendering stops here; the threads park later when onStop sets paused.
			gsv.pauseRendering();
		}
		super.onPause();
	}

	@Override
	public void onRestart() {
		System.out.println("onRestart:" + paused);
		super.onRestart();
		// Android calls onRestart before onStart, so this wakes the threads and the call in
		// onStart finds paused already false; the argument is only logged.
		wakeThreads(-1);
	}

	@Override
	public void onResume() {
		System.out.println("onResume:" + paused);
		if (this.runtimeMode == 0) {
			hideSystemUi();
		}

		GameSurfaceView gsv = getGameView();
		if (gsv != null) {
			gsv.resumeRendering();
		}

		super.onResume();
	}

	@Override
	public void onStart() {
		System.out.println("onStart:" + paused);
		super.onStart();
		wakeThreads(0);
	}

	@Override
	public void onStop() {
		System.out.println("onStop:" + paused);
		super.onStop();
		// Both threads see this on their next loop pass and park in waitForever.
		paused = true;
	}

	public String getStringResource(String name, String type) {
		Resources res = getResources();
		int identifier = res.getIdentifier(name, type, getPackageName());
		return this.getString(identifier);
	}

	public void wakeThreads(int pauseState) {
		System.out.println("resetUpdateAndPaint:" + paused + ",type:" + pauseState);
		// Nothing to wake unless onStop paused the threads.
		if (!paused) {
			return;
		}

		// Cleared before the interrupts so a woken thread reads false when it re-checks the flag.
		this.paused = false;

		try {
			if (this.updateThread != null) {
				this.updateThread.interrupt();
			}
		} catch (Exception e) {
		}

		try {
			if (this.paintThread != null) {
				this.paintThread.interrupt();
			}
		} catch (Exception e) {
		}
	}

	public final void startOrientationListener() {
		// Receives device angles in degrees; flat readings arrive as -1 and fall in neither range
		// below, leaving the rotation unchanged.
		this.orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				// Only switches between landscape and reverse landscape when started in landscape
				if (initialOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					return;
				}

				int rotation = currentOrientation;
				// Angles 46-135 select reverse landscape and 226-315 landscape; other angles keep
				// the current orientation.
				if (orientation > 45 && orientation <= 135) {
					rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				} else if (orientation > 225 && orientation <= 315) {
					rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}

				if (rotation != currentOrientation) {
					// A new target restarts the timer; the same target seen again keeps the
					// earlier start time.
					if (targetOrientation != rotation) {
						targetOrientation = rotation;
						lastOrientationChange = System.currentTimeMillis();
					}

					// The switch happens on a later callback once the target has held over 500 ms,
					// e.g. first seen at t and applied on the first reading after t+500.
					if (System.currentTimeMillis() - lastOrientationChange > 500L) {
						System.out.println("change orientation:" + targetOrientation);
						setRequestedOrientation(targetOrientation);
						currentOrientation = targetOrientation;
					}
				} else {
					// A reading that matches the current orientation cancels any pending switch.
					targetOrientation = -1;
				}
			}
		};

		this.orientationListener.enable();
	}

	public final void notifyGameView() {
		if (gameView != null) {
			gameView.registerSensor();
		}
	}

	public class UpdateThread extends Thread {
		public boolean running;

		public UpdateThread() {
			super();
			this.running = true;
			setName("UpdateThread");
		}

		/**
		 * interrupt breaks the thread out of waitForever so it sees running=false, and join waits
		 * for its loop to end.
		 */
		public void shutdown() {
			try {
				this.running = false;
				interrupt();
				join();
			} catch (Exception e) {
			}
		}

		@Override
		public void run() {
			while (running) {
				if (paused) {
					System.out.println("pause UpdateThread id: " + Thread.currentThread().getId());
					waitForever();
					System.out.println("resume UpdateThread id: " + Thread.currentThread().getId());
					continue;
				}

				// In mode 0 an exception is not caught here and ends the thread; in other modes it
				// is reported on the main thread and the loop stops.
				if (runtimeMode == 0) {
					updateGame();
					// Paces the update loop after each game step.
					gameView.limitFrameRate();
				} else {
					try {
						updateGame();
						gameView.limitFrameRate();
					} catch (final Exception e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								onRenderError(e);
							}
						});
						break;
					}
				}
			}

			System.out.println("exiting UpdateThread");
			Runtime.getRuntime().gc();
		}

	}

	public class PaintThread extends Thread {
		public boolean running;

		public PaintThread() {
			super();
			this.running = true;
			setName("PaintThread");
		}

		public void shutdown() {
			try {
				this.running = false;
				interrupt();
				join();
			} catch (Exception e) {
			}
		}

		@Override
		public void run() {
			while (running) {
				if (paused) {
					System.out.println("pause PaintThread id: " + Thread.currentThread().getId());
					waitForever();
					System.out.println("resume PaintThread id: " + Thread.currentThread().getId());
					continue;
				}

				if (runtimeMode == 0) {
					gameView.drawFrame();
				} else {
					try {
						gameView.drawFrame();
					} catch(final Exception e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								onRenderError(e);
							}
						});
						break;
					}
				}
			}

			// Reached after shutdown or a caught error, so the EGL state is destroyed on the
			// thread that drew with it; an uncaught mode-0 exception skips it.
			gameView.destroyEgl();
			System.out.println("exiting PaintThread");
			Runtime.getRuntime().gc();
		}

	}

	/**
	 * Text entry panel shown over the game; its result goes to callbackResult and maxLength limits
	 * input through the filter below.
	 */
	public class InputOverlay extends LinearLayout implements TextView.OnEditorActionListener {
		public InputMethodManager inputMethodManager;
		public Button confirmButton;
		public Button cancelButton;
		public EditText editText;
		public int maxLength;

		public InputOverlay(Context context) {
			super(context);
			this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Becomes the current overlay only briefly: handleAction(2) below requires this to
			// hide itself and then clears it.
			currentOverlay = this;

			setFocusableInTouchMode(true);
			setFocusable(true);
			setBackgroundColor(Color.WHITE);

			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = 0;
			params.topMargin = 0;
			setLayoutParams(params);
			setOrientation(LinearLayout.VERTICAL);

			// Starts hidden
			handleAction(2);

			LinearLayout editLayout = new LinearLayout(GameActivity2.this);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = 10;
			layoutParams.topMargin = 10;
			editLayout.setLayoutParams(layoutParams);
			editLayout.setOrientation(LinearLayout.HORIZONTAL);
			addView(editLayout);

			// Edit field and button column share one row through their weights.
			LinearLayout leftLayout = new LinearLayout(GameActivity2.this);
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.weight = 2;
			leftLayout.setLayoutParams(params);
			editLayout.addView(leftLayout);

			LinearLayout rightLayout = new LinearLayout(GameActivity2.this);
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.weight = 8;
			rightLayout.setLayoutParams(params);
			rightLayout.setOrientation(LinearLayout.VERTICAL);
			editLayout.addView(rightLayout);

			editText = new EditText(GameActivity2.this);
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			editText.setLayoutParams(params);
			leftLayout.addView(editText);

			editText.setOnEditorActionListener(this);

			confirmButton = new Button(GameActivity2.this);
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			confirmButton.setLayoutParams(params);
			confirmButton.setText(getStringResource("app_info_y", "string"));
			rightLayout.addView(confirmButton);

			cancelButton = new Button(GameActivity2.this);
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			cancelButton.setLayoutParams(params);
			cancelButton.setText(getStringResource("app_info_e", "string"));
			rightLayout.addView(cancelButton);

			InputFilter inputFilter = new InputFilter() {
				// Characters above 0xFF count double
				public final int calcStringLength(CharSequence charSequence) {
					int len = 0;
					for (int i = 0; i < charSequence.length(); ++i) {
						len += (charSequence.charAt(i) > 0xFF) ? 2 : 1;
					}
					return len;
				}

				@Override
				public CharSequence filter(CharSequence source, int sourcePosition, int sourceEnd, Spanned dest, int destPosition, int destEnd) {
					int sourceLen = calcStringLength(source);
					int destLen = calcStringLength(dest);
					// Rejects the whole insertion when it would exceed maxLength, e.g. with
					// maxLength 10, nine ASCII characters plus one character above 0xFF (count 2)
					// gives 11 and returning "" drops it. The whole source and dest are counted,
					// including any range being replaced.
					return ((sourceLen + destLen) > maxLength) ? "" : source;
				}
			};

			editText.setFilters(new InputFilter[] { inputFilter });

			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleAction(0);
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleAction(1);
				}
			});
		}

		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event) {
			int keyCode = event.getKeyCode();
			// Caught before the input method sees it; both down and up events cancel, and the
			// second call returns early in handleAction.
			if (keyCode == 4) { // Back key
				handleAction(1);
				return true;
			}
			return super.dispatchKeyEventPreIme(event);
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				handleAction(0);
			}
			// Consumes every editor action; only Done confirms.
			return true;
		}

		// 0 confirms the text, 1 cancels with the default text, anything else only hides
		public void handleAction(int operation) {
			if (runtimeMode == 0) {
				// The system bars are hidden again on every call, even when the guard below
				// returns.
				hideSystemUi();
			}

			// Once closed, currentOverlay is no longer this, so repeated calls change nothing
			// more.
			if (currentOverlay != this) {
				return;
			}

			// Operation 2 leaves callbackResult unchanged.
			if (operation != 0) {
				if (operation == 1) {
					callbackResult = defaultText;
				}
			} else {
				String value = editText.getText().toString();
				// Platform line breaks become "\n", e.g. "a\r\nb" becomes "a\nb" where the
				// separator is "\r\n".
				callbackResult = (value == null) ? defaultText : value.replaceAll(lineSeparator, "\n");
			}

			currentOverlay = null;
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			setVisibility(View.GONE);
		}
	}

	public class WebOverlay extends LinearLayout {
		public WebView webView;
		public ScrollView scrollView;
		public String url;

		public WebOverlay(Context context, String url, String size) {
			super(context);

			setFocusableInTouchMode(true);
			setFocusable(true);
			setBackgroundColor(Color.BLACK);

			this.url = url;
			// Width and height come from the "w,h" string and the panel is centered in the root
			// layout.
			String[] dim = size.split(",");
			setLayoutParams(new FrameLayout.LayoutParams(
					Integer.parseInt(dim[0]),
					Integer.parseInt(dim[1]),
					Gravity.CENTER));
			setOrientation(LinearLayout.VERTICAL);

			LinearLayout content = new LinearLayout(GameActivity2.this);
			content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			content.setOrientation(LinearLayout.VERTICAL);

			scrollView = new ScrollView(GameActivity2.this);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			scrollView.setLayoutParams(params);
			scrollView.addView(content);
			addView(scrollView);

			webView = new WebView(GameActivity2.this);
			webView.getSettings().setJavaScriptEnabled(true);
			content.addView(webView);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Each new page starts scrolled to the top.
					scrollView.scrollTo(0, 0);
				}

				@Override
				public boolean shouldOverrideUrlLoading(final WebView view, String url) {
					// Links starting with "gscallback:" are not loaded; the whole URL, prefix
					// included, is decoded into callbackResult, e.g. "gscallback:ok%20go" becomes
					// "gscallback:ok go". A decoding error leaves the old value.
					if (url.startsWith("gscallback:")) {
						try {
							callbackResult = URLDecoder.decode(url, "UTF-8");
						} catch (Exception e) {
						}
						return true;
					}
					// Any other URL loads inside this WebView.
					return false;
				}
			});
		}

		public void close() {
			// Any result a callback stored is replaced by "" when the page closes.
			callbackResult = "";
			rootLayout.removeView(this);
			currentOverlay = null;
			webView.destroy();
		}

		public void load() {
			currentOverlay = this;
			webView.loadUrl(url);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				close();
				// Returning false reports the back key as unhandled after closing the page.
				return false;
			default:
				return super.onKeyDown(keyCode, event);
			}
		}
	}

	public class VideoOverlay extends VideoView implements MediaPlayer.OnCompletionListener {
		public boolean cancelable;
		public boolean finished;
		public int playedPosition;

		public VideoOverlay(Context context, boolean cancelable) {
			super(context);
			this.cancelable = cancelable;
			// Puts the video surface above the window so it shows over the game view.
			setZOrderOnTop(true);
			setBackgroundColor(Color.BLACK);
			setFocusableInTouchMode(true);
			setFocusable(true);
			// Stays hidden until play finds the file.
			setVisibility(View.GONE);
			setOnCompletionListener(this);
		}

		public void close() {
			callbackResult = "";
			gameView.setVisibility(View.VISIBLE);
			currentOverlay = null;
			// Stops the restart loop started in play.
			finished = true;
			rootLayout.removeView(this);
		}

		public void play(String filePath) {
			// A file missing from storage is first copied there from ResourceLoader.open, using
			// available() as its size; if that fails nothing is shown and the game stays visible.
			if (!ResourceLoader.fileExists(filePath)) {
				try {
					DataInputStream dis = new DataInputStream(ResourceLoader.open(filePath));
					byte[] bt = new byte[dis.available()];
					dis.readFully(bt);
					dis.close();
					ResourceLoader.writeFile(filePath, bt);
				} catch (Exception e) {
					System.err.println("Don't find video " + filePath);
					return;
				}
			}

			gameView.setVisibility(View.GONE);
			currentOverlay = this;
			setVisibility(View.VISIBLE);
			// Plays from the storage copy, so the path is the storage root plus the relative name.
			setVideoPath(ResourceLoader.getStoragePath() + filePath);
			start();

			final VideoOverlay overlay = this;
			setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// A finished seek restarts playback; the loop below relies on this after
					// calling seekTo.
					mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						@Override
						public void onSeekComplete(MediaPlayer mp) {
							overlay.start();
						}
					});
				}
			});

			// Restarts playback from the last position if it stopped while the activity runs
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (finished) {
						return;
					}

					// The highest position seen is kept, so a restart never jumps back; e.g.
					// stopped at 12000 ms, seekTo(12000) resumes there.
					playedPosition = Math.max(overlay.getCurrentPosition(), playedPosition);
					// Checks every 200 ms while paused or playing; after a seek it waits 1 s
					// before checking again.
					if (paused || overlay.isPlaying()) {
						handler.postDelayed(this, 200);
					} else {
						overlay.seekTo(playedPosition);
						handler.postDelayed(this, 1000);
					}
				}
			}, 200);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// A non-cancelable video ignores back and passes it to VideoView.
			if (keyCode == KeyEvent.KEYCODE_BACK && cancelable) {
				close();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			close();
		}

		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			final int action = event.getAction();
			// On a cancelable video any touch down ends playback at once.
			if (action == MotionEvent.ACTION_DOWN && cancelable) {
				close();
				return true;
			}
			return super.onTouchEvent(event);
		}
	}
}
