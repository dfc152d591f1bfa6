/*
 * Hosts an OpenGL ES 2 drawing surface for the game and runs its frame loop, forwarding touch,
 * accelerometer and URL requests to a SceneController obtained from the activity. Surface
 * callbacks do no GL work themselves. Each one posts a numbered event through waitSurface and
 * blocks on surfaceLock until the next drawFrame call runs the matching EGL step and notifies it.
 * Because EGL contexts are bound per thread, EglHelper setup, buffer swapping and teardown all run
 * on whatever thread calls drawFrame. Three static locks are shared with other code: surfaceLock
 * for this handshake, updateLock around renderer updates and paintLock around handing the scene to
 * the renderer.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback, PlatformInfo {

	/**
	 * Cleared only by release. While it is true, onSurfaceDestroyed keeps the EGL state, except on
	 * x86 devices.
	 */
	public volatile boolean alive = true;

	public int[] screenSize = new int[2];
	public int[] runInfo = new int[3];
	/**
	 * Wall-clock time of the last buffer swap in drawFrame.
	 */
	public volatile long lastFrameTime = 0;
	public volatile int surfaceHeight, surfaceWidth;

	public int renderTimeMs, updateTimeMs;
	public int drawCount;
	public long lastTouchTime = 0;
	/**
	 * running follows pauseRendering and resumeRendering. surfaceReady is set when a change event
	 * has been handled and cleared on a destroy event. drawFrame draws only when both are true.
	 */
	public volatile boolean running, surfaceReady;
	public long lastTouchId = 0;

	public EglHelper eglHelper;
	public GameActivity2 activity;
	public Handler callbackHandler;

	public Sensor sensor = null;
	public SensorEventListener sensorListener = null;
	public SensorManager sensorManager = null;

	/**
	 * Set to -1 right after a drawn frame. The first idle pass in drawFrame sets it to 0 without
	 * sleeping, and later idle passes sleep 1 ms each.
	 */
	public int frameState = -1;
	/**
	 * Written by waitSurface while it holds surfaceLock, and reset to 0 by drawFrame once the
	 * event has been handled.
	 */
	public int pendingEvent;

	public SurfaceHolder holder;
	public GlContext scene;
	public SceneController renderer;
	/**
	 * These are static, so every instance, and any code that uses getPaintLocker or getUpdateLock,
	 * shares the same three monitors.
	 */
	public final static Object surfaceLock = new Object();
	public final static Object updateLock = new Object();
	public final static Object paintLock = new Object();
	/**
	 * Scratch point passed to WindowUtils.setWindowSize. The surface size is read back from it
	 * afterwards.
	 */
	public Point sizeBuffer = new Point(0, 0);
	public static String[] supportedAbis;

	/**
	 * True when any ABI the device reports is x86 or x86_64, compared case-insensitively.
	 */
	public static boolean isX86() {
		for (String abi : getSupportedAbis()) {
			if ("x86".equalsIgnoreCase(abi) || "x86_64".equalsIgnoreCase(abi)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs one renderer.start() under updateLock, then sleeps for the rest of a frame budget of
	 * 1000 / getCount() ms, using integer division, so getCount must be non-zero. With getCount()
	 * of 60 the budget is 16 ms, so a 10 ms render leaves a 6 ms wait. An overrun gives a negative
	 * wait, and spinWait returns from that at once.
	 */
	public void limitFrameRate() {
		long start = System.currentTimeMillis();
		double target = (start + 1000 / renderer.getCount());
		synchronized (updateLock) {
			renderer.start();
		}
		long now = System.currentTimeMillis();
		renderTimeMs = (int) (now - start);
		spinWait((long) target - now);
	}

	/**
	 * Tears down only the GL side: it hands the current scene to the renderer through setListener,
	 * detaches the surface callbacks and releases EGL. Unlike release, it leaves the renderer, the
	 * sensor and the activity in place.
	 */
	public void destroyEgl() {
		System.out.println("destroyEGL");
		synchronized (updateLock) {
			if (renderer != null) {
				renderer.setListener(scene);
			}
		}
		try {
			if (holder != null) {
				holder.removeCallback(this);
				holder = null;
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		scene = null;
		if (eglHelper != null) {
			eglHelper.release();
			eglHelper = null;
		}
	}

	/**
	 * The renderer is obtained before the view registers for surface callbacks, so it is set
	 * before any surface event arrives. Being focusable in touch mode lets the view receive input.
	 */
	public GameSurfaceView(GameActivity2 gameActivity) {
		super(gameActivity);
		SceneController scenePainter = gameActivity.createRenderer(this);
		activity = gameActivity;
		renderer = scenePainter;
		holder = getHolder();
		holder.addCallback(this);
		setFocusableInTouchMode(true);
		setFocusable(true);
	}

	/**
	 * An up event records the pointer and the time, then removes the pointer from the renderer. A
	 * non-up event for the same pointer less than 2 ms after its last up has its selectItem call
	 * deferred, while any other pointer or later press calls selectItem at once. Example: after an
	 * up for pointer 3 at t=1000, a press for pointer 3 at t=1001 is deferred, but one at t=1002
	 * is handled immediately.
	 */
	public void dispatchInput(final int pointerId, boolean up) {
		long now = System.currentTimeMillis();
		if (up) {
			lastTouchId = pointerId;
			lastTouchTime = now;
			if (renderer != null) {
				renderer.removePoint(pointerId);
			}
		} else if ((now - lastTouchTime) < 2 && (pointerId == lastTouchId)) {
			if (callbackHandler == null) {
				// Created lazily on first use. Handler(Callback) binds to the calling thread's
				// Looper, so deferred selections run on that thread. The callback re-reads
				// renderer when it fires, so a selection that arrives after release is dropped.
				callbackHandler = new Handler(new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						if (getRenderer(GameSurfaceView.this) != null) {
							getRenderer(GameSurfaceView.this).selectItem(msg.arg1);
						}
						return true;
					}
				});
			}
			//延迟50毫秒后再分发触摸事件
			callbackHandler.sendMessageDelayed(callbackHandler.obtainMessage(0, pointerId, 0), 50);
		} else {
			if (renderer != null) {
				renderer.selectItem(pointerId);
			}
		}
	}

	/**
	 * Always returns null here, so contains reports false for every name.
	 */
	public Object getProperty(String key) {
		return null;
	}

	@Override
	public boolean contains(String name) {
		return getProperty(name) != null;
	}

	/**
	 * Hands the URL to whichever activity handles ACTION_VIEW and always returns true. If no such
	 * activity exists, startActivity throws ActivityNotFoundException to the caller.
	 */
	@Override
	public boolean openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
		return true;
	}

	/**
	 * Fills and returns the same array on every call: [0] is the render time in ms, [1] the update
	 * time in ms and [2] the draw count. Callers that keep the array will see later overwrites.
	 */
	public int[] getRunInfo() {
		runInfo[0] = renderTimeMs;
		runInfo[1] = updateTimeMs;
		runInfo[2] = drawCount;
		return runInfo;
	}

	/**
	 * Reuses one array in the same way as getRunInfo: [0] is the surface width and [1] the surface
	 * height.
	 */
	public int[] getScreenSize() {
		screenSize[0] = surfaceWidth;
		screenSize[1] = surfaceHeight;
		return screenSize;
	}

	public static Object getPaintLocker() {
		return paintLock;
	}

	public void pauseRendering() {
		renderer.suspend();
		running = false;
	}

	/**
	 * Registers an accelerometer listener at game rate that passes the x, y and z readings to
	 * applyTransform. The renderer is looked up on each event, so readings that arrive after
	 * release are ignored. The listener and manager are kept in fields so release can unregister
	 * them.
	 */
	public void registerSensor() {
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorListener = new SensorEventListener() {
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			public void onSensorChanged(SensorEvent event) {
				if (getRenderer(GameSurfaceView.this) != null) {
					SceneController scenePainter = getRenderer(GameSurfaceView.this);
					scenePainter.applyTransform(event.values[0], event.values[1], event.values[2]);
				}
			}
		};
		sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Clearing alive first makes a later onSurfaceDestroyed take its full teardown path.
	 * Afterwards activity and renderer are null, so methods that use them without a null check,
	 * such as close or drawFrame, must not run.
	 */
	public void release() {
		alive = false;
		if (renderer != null) {
			renderer.pause();
			renderer = null;
		}
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
			sensor = null;
			sensorListener = null;
			sensorManager = null;
		}
		callbackHandler = null;
		try {
			if (holder != null) {
				holder.removeCallback(this);
				holder = null;
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		scene = null;
		if (eglHelper != null) {
			eglHelper.release();
			eglHelper = null;
		}
		activity = null;
	}

	/**
	 * Whatever size WindowUtils.setWindowSize leaves in sizeBuffer becomes the surface size. This
	 * holds even after the first surfaceChanged. The call then blocks until drawFrame has handled
	 * a change event, which resizes or rebuilds the GlContext.
	 */
	public void resize(int width, int height) {
		sizeBuffer.set(width, height);
		WindowUtils.setWindowSize(this.getContext(), sizeBuffer);
		if (surfaceWidth != sizeBuffer.x || surfaceHeight != sizeBuffer.y) {
			surfaceWidth = sizeBuffer.x;
			surfaceHeight = sizeBuffer.y;
		}
		waitSurface(3);
	}

	public void resumeRendering() {
		renderer.resume();
		running = true;
	}

	/**
	 * Down and pointer-down events add the acting pointer. Move events report every pointer,
	 * because a move event carries all of them. Up and pointer-up events go to scalePoint.
	 * Returning true for every action keeps the rest of the gesture coming to this view.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int actionMask = event.getActionMasked();
		switch (actionMask) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN: {
				int index = event.getActionIndex();
				if (renderer != null) {
					renderer.addPoint(event.getPointerId(index), event.getX(index), event.getY(index));
				}
			}
			break;
			case MotionEvent.ACTION_MOVE: {
				int count = event.getPointerCount();
				for (int i = 0; i < count; i++) {
					if (renderer != null) {
						renderer.movePoint(event.getPointerId(i), event.getX(i), event.getY(i));
					}
				}
			}
			break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP: {
				int index = event.getActionIndex();
				if (renderer != null) {
					renderer.scalePoint(event.getPointerId(index), event.getX(index), event.getY(index));
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Posts showExitDialog to the activity's UI thread instead of running it on the caller's
	 * thread.
	 */
	public void close() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				GameSurfaceView.getActivity(GameSurfaceView.this).showExitDialog();
			}
		});
	}

	/**
	 * Sleeps in 1 ms steps until spinMs have passed by the wall clock. A zero or negative value
	 * returns at once, and an interrupt ends the wait silently.
	 */
	public final void spinWait(long spinMs) {
		long exitTime = System.currentTimeMillis() + spinMs;
		try {
			while (System.currentTimeMillis() < exitTime) {
				Thread.sleep(1);
			}
		} catch (Exception exc) {
		}
	}

	/**
	 * The reported size is adopted only while both dimensions are still zero, which is the first
	 * time. After that, the size set by resize stays. The change event is posted either way.
	 */
	public void surfaceChanged(SurfaceHolder arg0, int format, int width, int height) {
		if ((surfaceWidth == 0) && (surfaceHeight == 0)) {
			sizeBuffer.set(width, height);
			WindowUtils.setWindowSize(this.getContext(), sizeBuffer);
			surfaceWidth = sizeBuffer.x;
			surfaceHeight = sizeBuffer.y;
		}
		waitSurface(3);
	}

	/**
	 * Each surface callback blocks its caller until drawFrame has handled the event, so the GL
	 * work is finished before the callback returns.
	 */
	public void surfaceCreated(SurfaceHolder arg0) {
		waitSurface(1);
	}

	public void surfaceDestroyed(SurfaceHolder arg0) {
		waitSurface(2);
	}

	/**
	 * Builds the GlContext on the first change, or after a teardown has set scene to null.
	 * Otherwise it only updates the viewport.
	 */
	public final void onSurfaceChanged() {
		System.out.println("onSurfaceChanged:w=" + surfaceWidth + ",h=" + surfaceHeight);
		if (scene != null) {
			scene.setViewport(surfaceWidth, surfaceHeight);
		} else {
			scene = new GlContext(surfaceWidth, surfaceHeight);
		}
	}

	/**
	 * The EGL config and context are created once and then reused. Each created event only makes a
	 * new window surface for the holder and binds it to this thread. The attributes ask for ES 2,
	 * window surfaces, an 8-bit stencil and 24-bit depth.
	 */
	public final void onSurfaceCreated() {
		System.out.println("onSurfaceCreated:" + Thread.currentThread().getId());
		if (eglHelper == null) {
			int[] attribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_STENCIL_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_NONE};
			eglHelper = new EglHelper(attribs);
		}
		eglHelper.createSurface(holder);
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1);
		GLES20.glClear(16384);
		GLES20.glEnable(3024);
	}

	/**
	 * While alive is true, a lost surface tears down the scene and EGL only on x86 devices.
	 * Elsewhere they are kept, so the next created event reuses the context. After release, this
	 * method also detaches the callback before handing the scene to the renderer and releasing
	 * EGL.
	 */
	public final void onSurfaceDestroyed() {
		System.out.println("onSurfaceDestroyed id: " + Thread.currentThread().getId());
		if (alive) {
			if (isX86()) {
				synchronized (updateLock) {
					if (this.renderer != null) {
						this.renderer.setListener(this.scene);
					}
				}
				this.scene = null;
				if (this.eglHelper != null) {
					this.eglHelper.release();
					this.eglHelper = null;
				}
			}
			return;
		}
		try {
			if (holder != null) {
				holder.removeCallback(this);
			}
		} catch (Exception e1) {
			e1.printStackTrace(System.err);
		}
		System.out.println("onSurfaceDestroyed destroyEGL");
		synchronized (GameSurfaceView.updateLock) {
			if (this.renderer != null) {
				this.renderer.setListener(this.scene);
			}
		}
		this.scene = null;
		if (this.eglHelper != null) {
			this.eglHelper.release();
		}
	}

	/**
	 * Records the event and waits on surfaceLock until drawFrame clears it and notifies. For any
	 * event other than a destroy, a paused activity is first woken through wakeThreads(1). Any
	 * exception, including an interrupt, is printed, and the call then returns.
	 */
	public final void waitSurface(int type) {
		System.out.println("waitSurfaceEvent: " + type + ",id: " + Thread.currentThread().getId());
		try {
			if (activity != null) {
				System.out.println("waitSurfaceEvent1>>>>" + activity.isPaused());
			} else {
				System.out.println("waitSurfaceEvent1 null");
			}
			if ((activity != null) && (type != 2) && activity.isPaused()) {
				activity.wakeThreads(1);
			}
			if (activity != null) {
				System.out.println("waitSurfaceEvent2>>>>" + activity.isPaused());
			} else {
				System.out.println("waitSurfaceEvent2 null");
			}
			// pendingEvent is set while the monitor is held, so drawFrame's notify, which also
			// runs under surfaceLock, cannot land between the assignment and the wait.
			synchronized (surfaceLock) {
				pendingEvent = type;
				surfaceLock.wait();
			}
		} catch (Exception exc) {
			exc.printStackTrace(System.err);
		}
	}

	public void drawFrame() {
		// pending surface event: 1 = created, 2 = destroyed, 3 = changed
		if (pendingEvent > 0) {
			switch (pendingEvent) {
				case 1: {
					onSurfaceCreated();
				}
				break;
				case 2: {
					onSurfaceDestroyed();
					surfaceReady = false;
				}
				break;
				case 3: {
					onSurfaceChanged();
					surfaceReady = true;
				}
				break;
			}
			// The event is reset and the waiter notified only after its handler has run. This
			// releases the callback blocked in waitSurface.
			synchronized (surfaceLock) {
				pendingEvent = 0;
				surfaceLock.notify();
			}
		}
		// Taken before drawing, so updateTimeMs covers setHandler and flush but not the buffer
		// swap.
		long beginTime = System.currentTimeMillis();
		if (!surfaceReady || !running) {
			if (frameState < 0) {
				frameState = 0;
			} else {
				spinWait(1);
			}
		} else if (renderer.isActive()) {
			synchronized (paintLock) {
				renderer.setHandler(scene);
			}
			scene.flush();
			updateTimeMs = (int) (System.currentTimeMillis() - beginTime);
			eglHelper.swapBuffers();
			lastFrameTime = System.currentTimeMillis();
			frameState = -1;
		}
	}

	/**
	 * Build.SUPPORTED_ABIS is read once and cached in the static field.
	 */
	private static String[] getSupportedAbis() {
		if (supportedAbis == null) {
			supportedAbis = Build.SUPPORTED_ABIS;
		}
		return supportedAbis;
	}

	public static Object getUpdateLock() {
		return updateLock;
	}

	/**
	 * These static accessors let the anonymous inner classes read the field's current value at
	 * call time.
	 */
	public static GameActivity2 getActivity(GameSurfaceView glSurface) {
		return glSurface.activity;
	}

	public static SceneController getRenderer(GameSurfaceView glSurface) {
		return glSurface.renderer;
	}

	/**
	 * Owns one EGL display, config, context and window surface. createSurface may be called
	 * repeatedly. release undoes everything in reverse order, after which swapBuffers does
	 * nothing.
	 */
	public static class EglHelper {
		public EGL10 egl;
		public EGLDisplay display;
		public EGLContext context;
		public EGLSurface surface;
		public EGLConfig config;

		public EglHelper(int[] attribs) {
			egl = (EGL10) EGLContext.getEGL();
			display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(display, new int[2]);
			EGLConfig[] configBuf = new EGLConfig[1];
			int[] numConfig = new int[1];
			// Only the first matching config is taken. If none match, config stays null.
			egl.eglChooseConfig(display, attribs, configBuf, 1, numConfig);
			config = configBuf[0];
			int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
			context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
		}

		public GL createSurface(SurfaceHolder holder) {
			if (surface != null) {
				// The old surface is unbound before it is destroyed, so it is no longer current at
				// that point.
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, this.surface);
			}
			surface = egl.eglCreateWindowSurface(display, config, holder, null);
			// Binds the context and surface to the calling thread. Later GL calls and swaps must
			// come from that same thread.
			egl.eglMakeCurrent(display, surface, surface, context);
			return context.getGL();
		}

		public void release() {
			if (surface != null) {
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, surface);
				surface = null;
			}
			if (context != null) {
				egl.eglDestroyContext(display, context);
				context = null;
			}
			if (display != null) {
				egl.eglTerminate(display);
				display = null;
			}
		}

		public void swapBuffers() {
			if ((surface != null) && (display != null)) {
				egl.eglSwapBuffers(display, surface);
			}
		}

	}

}
