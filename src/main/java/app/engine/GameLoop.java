/*
 * Drives the engine's frame cycle for a host platform. The constructor runs edition.cs, sizes the
 * memory budget and caches, and arms a reset. start() is the update pass: it first lays out the
 * logical screen. On a pending reset it clears caches and some script globals and reruns
 * config.cs; otherwise it updates subsystems and acquires and releases the RenderState pipeline.
 * setHandler() is the render pass: it skips frames after texture releases, probes GL extensions
 * once, swaps shaders when quality changes and submits the pipeline. Static fields publish screen
 * layout, quality and depth capabilities, and touch callbacks reach GestureTracker only while
 * input is enabled.
 */
package app.engine;

import app.GlyphAtlas;
import app.GlContext;
import app.Host;
import app.PlatformInfo;
import app.ResourceLoader;
import app.SceneController;
import app.UrlFetcher;
import app.net.NetChannel;
import app.render.CodecUtil;
import app.render.DataStore;
import app.render.FileUtil;
import app.render.FunctionDispatcher;
import app.render.Journal;
import app.render.ModuleCache;
import app.render.Mesh;
import app.render.ScriptValue;
import app.render.Skeleton;
import app.render2.Button2;
import app.render2.Texture;
import app.render2.TrailBatch;
import app.script.table.BoundedMap;
import app.script.table.ObjectList;
import app.terrain.RayPicker;
import app.terrain.Terrain;
import render.FlowlightEffect;
import render.OutlineEffect;
import render.SpriteRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class GameLoop implements SceneController {
	/**
	 * Countdown decremented by every normal update pass in start(). While the value after
	 * decrementing is still positive, only the pipeline is released. After init sets 4, the first
	 * three passes release just the pipeline and the fourth calls releaseAll.
	 */
	public int frameDelay;

	public static float offsetX;

	public static float offsetY;

	public String screenshotName;

	public int debugFrameCounter;

	public Host host;

	public PlatformInfo platformInfo;

	public Journal journal;

	public UrlFetcher resourceStore;

	public NetChannel overlay;

	public FunctionDispatcher dispatcher;

	/**
	 * Set by init and consumed by the next setHandler pass, which probes extensions and renders
	 * nothing that frame.
	 */
	public volatile boolean checkExtensionsPending;

	/**
	 * Set by init. The next start() pass that gets past the screen checks clears caches and
	 * globals, reruns config.cs and returns without a normal update.
	 */
	public volatile boolean resetPending;

	public int debugCount;

	public boolean unsupportedOs;

	public static float screenScale;

	public static float scaleRatio;

	/**
	 * Incremented on each reset and on each normal update pass in start(), and set back to 1 by
	 * pause().
	 */
	public static int restartCount;

	public boolean screenInitialized;

	public static boolean whiteMode;

	public static boolean packedDepthStencilSupported;

	public static boolean depthTextureSupported;

	public long startTime;

	public long resumeTime;

	public static int quality;

	public static int resolution;

	/**
	 * Holds the three applyTransform values, each multiplied by ten and truncated.
	 */
	public int[] transformValues;

	/**
	 * Number of setHandler passes still to skip; quality, resolution and screen-size changes raise
	 * it after releasing textures.
	 */
	public int skipFrames;

	/**
	 * Indices 2 and 3 hold the real size last passed to calcScreenSize, which start() compares to
	 * detect a resize; indices 0 and 1 are always 0.
	 */
	public static int[] screenSize;

	/**
	 * Gates every touch callback below; setRenderEnabled toggles it.
	 */
	public boolean inputEnabled;

	public GameLoop(Host platform, PlatformInfo info, Journal audioSystem) {
		this.inputEnabled = true;
		this.transformValues = new int[3];
		this.host = platform;
		this.platformInfo = info;
		this.journal = audioSystem;
		// The dispatcher from the FileUtil object opened for this loop is used by every runScript
		// call, including edition.cs just below.
		this.dispatcher = FileUtil.open(this).dispatcher;
		ResourceLoader.setPatchEnabled(true);
		this.runScript("edition.cs");
		whiteMode = Config.getBool("White");
		// Reads TotalMemory and KeepMemory and throws when the resulting budget is below one byte,
		// which aborts construction.
		MemoryManager.initialize();
		TextureMemory.init();
		ModuleCache.init();
		Skeleton.initCache();
		MusicTrack.initCache();
		this.init();
	}

	public static int getRestartCount() {
		return restartCount;
	}

	public static float getOffsetX() {
		return offsetX;
	}

	public static float getOffsetY() {
		return offsetY;
	}

	public static int getQuality() {
		return quality;
	}

	public static float getScreenScale() {
		return screenScale;
	}

	public static int getResolution() {
		return resolution;
	}

	public static float getScaleRatio() {
		return scaleRatio;
	}

	public static int[] getScreenSize() {
		return screenSize;
	}

	public static boolean isDepthTextureSupported() {
		return depthTextureSupported;
	}

	public static boolean isPackedDepthStencilSupported() {
		return packedDepthStencilSupported;
	}

	public static void incrementRestartCount() {
		++restartCount;
	}

	/**
	 * Scans MaxScreenRatio as alternating threshold and offset pairs. Every threshold at or below
	 * n/n2 overwrites the result, so the last matching pair wins, and 0 is returned when none
	 * match. For example, pairs [1.5, 20, 2.0, 40] with a ratio of 1.8 give 20.
	 */
	public final float getRatioOffset(float n, float n2) {
		ScriptValue value;
		float screenOffset;
		value = Config.findSetting("MaxScreenRatio");
		float ratio = n / n2;
		screenOffset = 0;
		for (int i = 0; i < value.getArray().size(); i += 2) {
			if (ratio >= value.elementAt(i).getDecimal()) {
				screenOffset = value.elementAt(i + 1).getInt();
			}
		}
		return screenOffset;
	}

	// Fits the real screen into the configured minimum/maximum logical screen size.
	public final void calcScreenSize(int nRealW, int nRealH) {
		float nMaxW = Config.getInt("MaxScreenW");
		float nMaxH = Config.getInt("MaxScreenH");
		float nMinW = Config.getInt("MinScreenW");
		float nMinH = Config.getInt("MinScreenH");
		// A zero or negative maximum makes the real size every bound, so scaleRatio becomes 1 and
		// the logical screen equals the real one.
		if (nMaxW < 1 || nMaxH < 1) {
			nMaxW = nRealW;
			nMaxH = nRealH;
			nMinW = nMaxW;
			nMinH = nMaxH;
		}
		float realW = nRealW;
		float realH = nRealH;
		float ratio = realW / realH;
		float minRatio = nMinW / nMinH;
		Config.setInt("RealScreenW", nRealW);
		Config.setInt("RealScreenH", nRealH);
		// Screens no wider than the minimum ratio fit MinScreenW and grow the logical height up to
		// MaxScreenH, letterboxing any rest vertically. Wider screens fit MinScreenH and grow the
		// width up to MaxScreenW.
		if (ratio <= minRatio) {
			scaleRatio = realW / nMinW;
			float h = realH / scaleRatio;
			if (h > nMaxH) {
				offsetY = (realH - realW / Math.max(ratio, nMinW / nMaxH)) / 2;
			} else {
				offsetY = 0;
				nMaxH = h;
			}
			offsetX = 0;
			// How much taller than MinScreenH the logical height ended up, e.g. 768/640 = 1.2; the
			// wider branch leaves it at 1.
			screenScale = nMaxH / nMinH;
			nMinH = nMaxH;
		} else {
			// Take a 1920x1080 screen, a 960x640 minimum and a maximum width of 1040. scaleRatio
			// is 1080/640 = 1.6875 and the fitted width of 1137.8 exceeds 1040. So offsetX = (1920
			// - 1080 * 1.625) / 2 = 82.5, and the logical width stays 1040.
			scaleRatio = realH / nMinH;
			float w = realW / scaleRatio;
			if (w > nMaxW) {
				offsetX = (realW - realH * Math.min(ratio, nMaxW / nMinH)) / 2;
			} else {
				offsetX = 0;
				nMaxW = w;
			}
			offsetY = 0;
			screenScale = 1;
			nMinW = nMaxW;
		}
		// The MaxScreenRatio offset is applied along the longer logical side and converted to
		// logical units through scaleRatio. A wide screen loses it twice in width, a tall screen
		// once in height.
		if (nMinW > nMinH) {
			float screenOffset = this.getRatioOffset(nMinW, nMinH);
			offsetX += screenOffset;
			nMinW -= screenOffset * 2 / scaleRatio;
		} else {
			float screenOffset = this.getRatioOffset(nMinH, nMinW);
			offsetY += screenOffset;
			nMinH -= screenOffset / scaleRatio;
		}
		// Truncation to int drops any fraction of the logical size before it is stored.
		int screenW = (int) nMinW;
		Config.setInt("ScreenW", screenW);
		int screenH = (int) nMinH;
		Config.setInt("ScreenH", screenH);
		screenSize[2] = nRealW;
		screenSize[3] = nRealH;
		screenSize[0] = 0;
		screenSize[1] = 0;
		System.out.println(String.format("calc screenSize:RealScreenW=%d, RealScreenH=%d, MaxScreenW=%d, MaxScreenH=%d, MinScreenW=%d, MinScreenH=%d, ScreenW=%d, ScreenH=%d", nRealW, nRealH, Config.getInt("MaxScreenW"), Config.getInt("MaxScreenH"), Config.getInt("MinScreenW"), Config.getInt("MinScreenH"), screenW, screenH));
	}

	public void setScreenshotName(String screenshotName) {
		this.screenshotName = screenshotName;
	}

	/**
	 * Any existing overlay is closed first, so the previous channel is not left open when it is
	 * replaced.
	 */
	public void createOverlay(String url, int baseWidth, int baseHeight, int cacheCapacity) {
		if (this.overlay != null) {
			this.releaseOverlay();
		}
		this.overlay = new NetChannel(url, baseWidth, baseHeight, cacheCapacity);
	}

	public void createOverlayFull(String url, int width, int height, int y, boolean thunkFlag, String thunkData) {
		if (this.overlay != null) {
			this.releaseOverlay();
		}
		this.overlay = new NetChannel(url, width, height, y, thunkFlag, thunkData);
	}

	public void openResources(String url) {
		if (this.resourceStore != null) {
			this.resourceStore.cancel();
		}
		this.resourceStore = new UrlFetcher(url);
	}

	/**
	 * Does nothing until openResources has created a store. Any failure opening or reading the
	 * file posts an empty body under the same key, so the store still receives that key.
	 */
	public void loadResource(String key, String path) {
		if (this.resourceStore == null) {
			return;
		}

		try {
			InputStream i = ResourceLoader.openFile(path);
			int len = i.available();
			byte[] data = new byte[len];
			i.read(data, 0, len);
			i.close();

			this.resourceStore.submitPost(key, data);
		} catch (Exception e) {
			this.resourceStore.submitPost(key, new byte[]{});
			return;
		}
	}

	public void setResourceFlag(String key, boolean flag) {
		if (this.resourceStore != null) {
			this.resourceStore.submit(key, flag);
		}
	}

	/**
	 * The flag gates the touch callbacks below. Gesture state is reset on every call, so no
	 * half-tracked touch carries across the switch.
	 */
	public void setRenderEnabled(boolean enabled) {
		this.inputEnabled = enabled;
		GestureTracker.resetAll();
	}

	/**
	 * Reports true when no overlay exists.
	 */
	public boolean handleOverlayEvent(int type, ScriptValue data) {
		if (this.overlay == null) {
			return true;
		}
		return this.overlay.sendRequest(type, data);
	}

	public String getPlatformValue(String key) {
		return (String) this.platformInfo.getProperty(key);
	}

	/**
	 * Only ever lengthens the countdown: a delay of 1 raised with 2 becomes 2, while 3 stays 3.
	 */
	public void raiseFrameDelay(int frames) {
		this.frameDelay = Math.max(this.frameDelay, frames);
	}

	/**
	 * Draws a column of counters scaled so that rows sit 18 units apart; doubled steps leave a
	 * blank row between groups. The draw, vertex and bind counters are zeroed afterwards, so each
	 * frame shows only its own counts.
	 */
	public final void drawDebugInfo(GlContext gl) {
		if (!Config.debugEnabled || Shader2.getRenderer() == null) {
			return;
		}
		gl.setOrtho((float) 1, -1);
		gl.setBlendState(1);
		gl.setDepthState(0);
		gl.setColor(RenderState.whiteColor);
		Sprite s = Sprite.getInstance(0);
		if (s == null) {
			return;
		}
		float modelS = 18.0f / s.getPixelScale();
		float rowOffset = 18.0f / modelS;
		gl.pushModelMatrix();
		gl.setScale(modelS, modelS, 1);
		gl.setTranslation(4, 4, 0);
		int triangles = GlContext.drawStats[0];
		int vertices = GlContext.drawStats[1];
		int textureBinds = SpriteRenderer.textureBinds;
		int programBinds = SpriteRenderer.programBinds;
		this.drawNumber(gl, TextureMemory.getFreeBytes());
		Shader2.setEnabled(true);
		gl.setTranslation(0, rowOffset, 0);
		this.drawNumber(gl, MemoryManager.getFreeMemory());
		gl.setTranslation(0, rowOffset * 2, 0);
		this.drawNumber(gl, ScriptThread.getStatCount());
		int[] runInfo = this.platformInfo.getRunInfo();
		gl.setTranslation(0, rowOffset, 0);
		// The rate row is skipped when both run-info values are zero, but the translation after it
		// still runs, so later rows keep their place. Values of 20 and 16 give 1000 / 20 = 50.
		if (runInfo[0] > 0 || runInfo[1] > 0) {
			this.drawNumber(gl, 1000 / Math.max(runInfo[0], runInfo[1]));
		}
		gl.setTranslation(0, rowOffset, 0);
		this.drawNumber(gl, runInfo[0]);
		gl.setTranslation(0, rowOffset, 0);
		this.drawNumber(gl, runInfo[1]);
		gl.setTranslation(0, rowOffset * 2, 0);
		this.drawNumber(gl, FileUtil.getOpenCount());
		gl.setTranslation(0, rowOffset, 0);
		int[] statsV = FileUtil.getIoStats();
		this.drawNumber(gl, statsV[0]);
		gl.setTranslation(0, rowOffset, 0);
		this.drawNumber(gl, statsV[1]);
		gl.setTranslation(0, rowOffset * 2, 0);
		this.drawNumber(gl, vertices);
		gl.setTranslation(0, rowOffset, 0);
		this.drawNumber(gl, triangles);
		gl.setTranslation(0, rowOffset, 0);
		this.drawNumber(gl, textureBinds);
		gl.setTranslation(0, rowOffset, 0);
		this.drawNumber(gl, programBinds);
		gl.setTranslation(0, rowOffset * 2, 0);
		// Post-increment fires the resample when the counter already reads 5, so the script value
		// count is refreshed once every six calls.
		if (this.debugFrameCounter++ >= 5) {
			this.debugCount = ScriptValue.instanceCount;
			ScriptValue.instanceCount = 0;
			this.debugFrameCounter = 0;
		}
		this.drawNumber(gl, this.debugCount);
		SpriteRenderer.textureBinds = 0;
		SpriteRenderer.programBinds = 0;
		GlContext.drawStats[0] = 0;
		GlContext.drawStats[1] = 0;
		gl.popModelMatrix();
		Shader2.setEnabled(false);
	}

	public boolean checkExtensionsFlag(String flag) {
		return this.platformInfo.contains(flag);
	}

	/**
	 * Rebuilds shaders only when quality differs from the shader last applied. Quality 0 selects
	 * FlowlightEffect and any other value OutlineEffect, and the frame delay is raised to at least
	 * 2.
	 */
	public final void updateRenderer(GlContext gl) {
		if (Shader2.getCurrentShader() != quality) {
			Shader2.clearShaders(gl);
			Shader2.setRenderer(quality == 0 ? new FlowlightEffect() : new OutlineEffect());
			this.raiseFrameDelay(2);
			Shader2.setCurrentShader(quality);
		}
	}

	/**
	 * Each run gets a fresh script thread that calls Main_0 and is suspended afterwards.
	 */
	public final void runScript(String script) {
		ScriptThread c = ScriptThread.create(this.dispatcher, 0, 0, 0, script, false);
		c.call("Main_0", null);
		c.suspend();
	}

	/**
	 * startTime set here is the base for getElapsed.
	 */
	public void init() {
		this.startTime = System.currentTimeMillis();
		this.resetPending = true;
		this.checkExtensionsPending = true;
		this.journal.commit();
		this.frameDelay = 4;
	}

	public void releaseOverlay() {
		if (this.overlay != null) {
			this.overlay.close();
			this.overlay = null;
		}
	}

	public void releaseResources() {
		if (this.resourceStore != null) {
			this.resourceStore.cancel();
		}
		this.resourceStore = null;
	}

	/**
	 * Reads the framebuffer one row at a time into a 16384-byte buffer, so a row of width*4 bytes
	 * fits only for widths up to 4096. Output row y comes from row height-y-1, which stores the
	 * top row first.
	 */
	public final void saveScreenshot(GlContext gl) {
		ByteBuffer pixels = GlyphAtlas.allocateNative(16384);
		int width = Config.screenWidth;
		int height = Config.screenHeight;
		byte[] bytes = new byte[width * height * 4];
		for (int y = 0; y < height; ++y) {
			gl.readPixels(0, height - y - 1, width, 1, 6408, 5121, pixels);
			pixels.get(bytes, y * width * 4, width * 4);
			((Buffer) pixels).clear();
		}
		this.host.savePng(this.screenshotName, width, height, bytes);
	}

	/**
	 * Returns an empty string for null. A failure while printing the trace is logged and also
	 * yields an empty string.
	 */
	public static String getStackTraceString(Exception ex) {
		String trace = "";
		PrintWriter t = null;
		StringWriter w = null;
		try {
			if (ex == null) {
				return trace;
			}
			w = new StringWriter();
			t = new PrintWriter(w);
			ex.printStackTrace(t);
			trace = w.toString();
		} catch (Exception exp) {
			System.out.println("Can't get exception");
			exp.printStackTrace(System.out);
		} finally {
			try {
				if (w != null) {
					w.close();
				}
				if (t != null) {
					t.close();
				}
			} catch (IOException ex3) {
			}
		}
		return trace;
	}

	/**
	 * A changed Quality setting releases all textures and skips the next two render passes.
	 * Settings are reloaded on every call, changed or not.
	 */
	public final void checkQuality() {
		int preset = Config.getInt("Quality");
		if (preset != quality) {
			Texture.releaseAll();
			this.skipFrames = 2;
		}
		quality = preset;
		Config.loadSettings();
	}

	/**
	 * Each capability flag is set when either of its two extension names appears; the static
	 * getters publish the results.
	 */
	public final void checkExtensions(GlContext gl) {
		String extensions = gl.getGlString(7939);
		packedDepthStencilSupported = (extensions.contains("GL_OES_packed_depth_stencil") || extensions.contains("GL_EXT_packed_depth_stencil"));
		depthTextureSupported = (extensions.contains("GL_OES_depth_texture") || extensions.contains("GL_ARB_depth_texture"));
	}

	public final void checkResolution() {
		int res = Config.getInt("Resolution");
		if (res != resolution) {
			Texture.releaseAll();
			resolution = res;
			this.skipFrames = 2;
		}
	}

	public int getOverlayFrame() {
		if (this.overlay != null) {
			return this.overlay.getStatus();
		}
		return -1;
	}

	/**
	 * An OS value of 0 makes every later start() call return at once.
	 */
	public void checkUnsupportedOs() {
		if (Config.getInt("OS") == 0) {
			this.unsupportedOs = true;
		}
		this.platformInfo.close();
	}

	public Host getHost() {
		return this.host;
	}

	public PlatformInfo getPlatformInfo() {
		return this.platformInfo;
	}

	public Journal getJournal() {
		return this.journal;
	}

	@Override
	public void setListener(GlContext gl) {
		if (gl == null) {
			return;
		}
		TextureMemory.resetAndRecreate(gl);
		ParticleEmitter.resetAll(gl);
		Shader2.clearShaders(gl);
		Sprite.releaseAll(gl);
		TrailBatch.deleteBuffers(gl);
	}

	@Override
	public void setHandler(GlContext gl) {
		TextureMemory.rebindAll(gl);
		ParticleEmitter.invalidateAll(gl);
		Sprite.drawAll(gl);
		if (this.skipFrames > 0) {
			SpriteRenderer r = Shader2.getRenderer();
			--this.skipFrames;
			if (this.skipFrames > 0) {
				RenderState.releasePending();
				return;
			}
			if (r != null) {
				r.resetAll();
			}
		}
		// The extension probe uses a whole pass, so drawing starts on the following one.
		if (this.checkExtensionsPending) {
			this.checkExtensions(gl);
			Shader2.clearShaders(gl);
			this.checkExtensionsPending = false;
			RenderState.releasePending();
			return;
		}
		try {
			this.updateRenderer(gl);
			if (RenderState.submitPipeline(gl)) {
				this.drawDebugInfo(gl);
			}
			RenderState.releasePending();
		} catch (Exception e) {
			System.out.println();
			e.printStackTrace(System.out);
			throw new EngineException(getStackTraceString(e), e);
		}
		// The screenshot follows submission and the name is cleared, so one request writes one
		// file.
		if (this.screenshotName != null) {
			this.saveScreenshot(gl);
			this.screenshotName = null;
		}
	}

	@Override
	public boolean isActive() {
		return RenderState.takePending();
	}

	public int getFrameStatA() {
		return this.transformValues[0];
	}

	public int getFrameStatB() {
		return this.transformValues[1];
	}

	public int getFrameStatC() {
		return this.transformValues[2];
	}

	@Override
	public void applyTransform(float na, float nb, float nc) {
		this.transformValues[0] = (int) (na * 10);
		this.transformValues[1] = (int) (nb * 10);
		this.transformValues[2] = (int) (nc * 10);
	}

	@Override
	public void selectItem(int count) {
		if (this.inputEnabled) {
			GestureTracker.setActive(count, false);
		}
	}

	@Override
	public void addPoint(int id, float px, float py) {
		if (this.inputEnabled) {
			GestureTracker.recordEvent(id, (int) px, (int) py, 1);
		}
	}

	@Override
	public void movePoint(int id, float px, float py) {
		if (this.inputEnabled) {
			GestureTracker.recordEvent(id, (int) px, (int) py, 2);
		}
	}

	@Override
	public void removePoint(int id) {
		if (this.inputEnabled) {
			GestureTracker.setActive(id, true);
		}
	}

	@Override
	public void scalePoint(int id, float x, float py) {
		if (this.inputEnabled) {
			GestureTracker.recordEvent(id, (int) x, (int) py, 0);
		}
	}

	/**
	 * These getters dereference resourceStore directly, so openResources must have run with no
	 * reset, pause or releaseResources since.
	 */
	public byte[] getResourceBytes() {
		return this.resourceStore.getResponseBody();
	}

	public int getLoadedBytes() {
		return this.resourceStore.getLoadedBytes();
	}

	public int getTotalLength() {
		return this.resourceStore.getTotalLength();
	}

	public int getState() {
		return this.resourceStore.getState();
	}

	@Override
	public int getCount() {
		// A zero setting falls back to 30.
		int gc = Config.getInt("FramesPerSecond");
		if (gc == 0) {
			gc = 30;
		}
		return gc;
	}

	@Override
	public synchronized void suspend() {
		if (this.host.isAudioExternal()) {
			MusicTrack.setPlaying(false);
		} else {
			MusicTrack.pauseCurrent();
		}
		GestureTracker.resetAll();
		this.frameDelay = 2;
	}

	@Override
	public synchronized void resume() {
		// resumeTime is the base for getRunTime.
		this.resumeTime = System.currentTimeMillis();
		if (this.host.isAudioExternal()) {
			MusicTrack.setPlaying(true);
		} else {
			MusicTrack.resumeCurrent();
		}
		GestureTracker.resetAll();
	}

	@Override
	public synchronized void start() {
		if (this.unsupportedOs) {
			return;
		}
		if (RenderState.isFrameReady()) {
			return;
		}
		int[] s = this.platformInfo.getScreenSize();
		if (this.screenInitialized) {
			// A size change recomputes the layout, runs switchScreen.cs if present and recomputes
			// once more after it. It then rebuilds textures and adds two skipped render passes.
			if (screenSize[2] != s[0] || screenSize[3] != s[1]) {
				this.calcScreenSize(s[0], s[1]);
				Config.setBool("SwitchScreen", true);
				System.out.println("SwitchScreen:w=" + s[0] + ",h=" + s[1] + ",flag:" + Config.getBool("SwitchScreen"));
				if (ResourceLoader.isAvailable("switchScreen.cs", true)) {
					System.out.println("invoke " + "switchScreen.cs");
					this.runScript("switchScreen.cs");
					this.calcScreenSize(s[0], s[1]);
				}
				Texture.releaseAll();
				Texture.registerDefaults();
				this.skipFrames += 2;
			}
		} else if (s[0] == 0) {
			return;
		} else if (s[1] == 0) {
			return;
		} else {
			this.screenInitialized = true;
			this.calcScreenSize(s[0], s[1]);
			if (ResourceLoader.isAvailable("switchScreen.cs", true)) {
				System.out.println("invoke " + "switchScreen.cs");
				this.runScript("switchScreen.cs");
				this.calcScreenSize(s[0], s[1]);
			}
			SpriteRenderer.initAttributeNames();
			Texture.registerDefaults();
		}
		if (this.resetPending) {
			FileUtil.releaseLoadCache();
			RenderState.configureStencil(5, 2, 1);
			// Names are collected first and removed after the loop, so the global table is not
			// changed while iterated. Names starting with 'Z' or any earlier character, such as
			// uppercase letters and digits, survive the reset.
			BoundedMap.DrawableIterator iter = ScriptThread.globals.keyIterator();
			ObjectList keys = new ObjectList();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				if (key.charAt(0) <= 'Z') {
					continue;
				}
				keys.add(key);
			}
			for (int i = 0; i < keys.size(); ++i) {
				ScriptThread.removeGlobal((String) keys.get(i));
			}
			incrementRestartCount();
			Animation2.clearCache();
			Composite.clearCache();
			SoundModule.clearCache();
			MusicTrack.clearAll();
			ParticleEmitter.clearCaches();
			TableFile.clearCache();
			Terrain.clearCache();
			DataStore.clearSelection();
			ScriptThread.clearCache();
			Skeleton.clearCache();
			TextureImage.clearPending();
			MusicTrack.clearAll();
			Mesh.clearPreloaded();
			TextureMemory.disposeAll();
			// config.cs reruns only after every cache is emptied. The resource store and overlay
			// are then dropped and the pass returns without a normal update.
			this.runScript("config.cs");
			FileUtil.saveConfig(this);
			if (this.resourceStore != null) {
				this.resourceStore.cancel();
				this.resourceStore = null;
			}
			if (this.overlay != null) {
				this.overlay.close();
				this.overlay = null;
			}
			this.resetPending = false;
			return;
		}
		CodecUtil.update();
		Animation2.flushPending();
		Composite.evictAll();
		TextureImage.reloadPending();
		MusicTrack.updatePending();
		Mesh.flushPreloaded();
		Skeleton.unloadPending();
		GestureTracker.updateTracks();
		Sprite.loadFont();
		RayPicker.clear();
		Button2.updateTouch();
		MusicTrack.resetPlayingCount();
		// Failures are rethrown as EngineException carrying both the Java trace and the script
		// thread's stack trace.
		try {
			RenderState.acquirePipeline();
			incrementRestartCount();
			this.checkResolution();
			FileUtil.applyPending();
			this.checkQuality();
			--this.frameDelay;
			if (this.frameDelay > 0) {
				RenderState.releasePipeline();
			} else {
				RenderState.releaseAll();
			}
		} catch (Exception e) {
			System.out.println();
			String stackTrace = ScriptThread.stackTrace();
			System.out.println(stackTrace);
			e.printStackTrace(System.out);
			String extraStack = String.format("ex:%s%s%s", getStackTraceString(e), System.getProperty("line.separator"), stackTrace);
			throw new EngineException(extraStack, e);
		}
	}

	/**
	 * Milliseconds since init, truncated to int; getCurrentTime below gives whole seconds since
	 * the epoch.
	 */
	public int getElapsed() {
		return (int) (System.currentTimeMillis() - this.startTime);
	}

	public int getRunTime() {
		return (int) (System.currentTimeMillis() - this.resumeTime);
	}

	public int getCurrentTime() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * Same figure as the debug rate row; 0 when both run-info values are zero.
	 */
	public int getFps() {
		int[] runInfo = this.platformInfo.getRunInfo();
		if (runInfo[0] > 0 || runInfo[1] > 0) {
			return 1000 / Math.max(runInfo[0], runInfo[1]);
		}
		return 0;
	}

	@Override
	public void pause() {
		if (this.resourceStore != null) {
			this.resourceStore.cancel();
		}
		if (this.overlay != null) {
			this.overlay.close();
		}
		if (this.journal != null) {
			this.journal.reset();
		}
		this.host = null;
		this.platformInfo = null;
		this.journal = null;
		this.dispatcher = null;
		FileUtil.releaseAll();
		Animation2.clearCache();
		Composite.clearCache();
		SoundModule.clearCache();
		MusicTrack.clearAll();
		ParticleEmitter.clearCaches();
		TableFile.clearCache();
		Terrain.clearCache();
		DataStore.clearSelection();
		ScriptThread.clearCache();
		Skeleton.clearCache();
		TextureImage.clearPending();
		MusicTrack.clearAll();
		Mesh.clearPreloaded();
		ModuleCache.clearCache();
		TextureMemory.disposeAll();
		TextureMemory.logDestroy();
		restartCount = 1;
		MemoryManager.setFreeMemory(10485759 - MemoryManager.getKeepMemory());
	}

	/**
	 * Sprite instance 0 must exist; drawDebugInfo checks this before any call.
	 */
	public final void drawNumber(GlContext gl, int val) {
		Sprite s = Sprite.getInstance(0);
		s.drawText(gl, null, val, 1, 0, false, 1, 0);
	}

	/**
	 * Writes an empty string into result when no overlay is open.
	 */
	public void drawOverlay(ScriptValue result) {
		if (this.overlay == null) {
			result.setString("");
			return;
		}
		this.overlay.fetch(result);
	}

	static {
		// -1 makes the first checkQuality and checkResolution calls see a change from any other
		// configured value.
		quality = -1;
		resolution = -1;
		screenSize = new int[4];
	}
}
