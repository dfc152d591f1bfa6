/*
 * Holds the drawing state of a frame in static fields and turns each draw call into a
 * RenderCommand on the current layer of the current pipeline. acquirePipeline takes a Renderer
 * from a pool guarded by lock and resets the state through initState. Each draw method obtains a
 * command, sets its own fields, lets fillCommand stamp the shared state (sort bits, color entry,
 * blend, cull, sequence) and adds it to currentLayer. Tint colors and nested layers live in
 * matrixStack, indexStack and the saved* arrays, and stencil clipping in stencilLevel,
 * stencilCounters and stencilBits. releaseAll finishes the layers and parks the pipeline in
 * inactivePipelines, where takePending and submitPipeline pick it up for drawing.
 */
package app.engine;

import app.GlContext;
import app.render.CodecUtil;
import app.render.Color2;
import app.render.EffectState;
import app.render.Material;
import app.render.Mesh;
import app.render.RenderCommand;
import app.render.Renderer;
import app.render.SceneRenderer;
import app.render.ScriptValue;
import app.render2.NinePatch;
import app.render2.Shapes;
import app.render2.TextArea;
import app.render2.Texture;
import app.script.table.Matrix4;
import app.script.table.ObjectList;
import app.script.table.Quat;
import app.script.table.Vector3;
import app.terrain.Camera;
import app.terrain.Terrain;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Has only static members, so every caller shares one current pipeline, one current layer and one
 * set of stacks.
 */
public abstract class RenderState {
	/**
	 * Read once at class load; when set, updateTextureScale leaves scaleFactor unchanged and
	 * submitMesh forces the depth value z to 0.
	 */
	public static final boolean autoTest = Config.getBool("AutoTest");
	public static final float[] whiteColor = new float[] {1, 1, 1, 1};
	public static int pendingCount;
	public static int lastFrame;
	public static int stateIndex;
	public static int stackDepth;
	public static int clipDepth;
	public static int drawSequence;
	public static int renderOrder;
	public static int cullMode;
	public static int blendMode;
	public static int stateBits;
	public static boolean depthTesting = true;
	public static boolean mirrored;
	public static boolean scissorEnabled;
	public static EffectState currentState;
	public static String activeLabel;
	public static int fontIndex;
	public static int textBoxWidth;
	public static int textBoxHeight;
	public static int textAlign;
	public static boolean textWrap;
	public static int textSpacing;
	public static Renderer currentPipeline;
	public static SceneRenderer currentLayer;
	public static EffectState defaultState;
	public static ScriptThread currentGame;
	public static Texture screenTexture;
	public static Texture postTexture;
	/**
	 * Free renderers waiting to be drawn into; acquirePipeline takes from here first, and
	 * releasePipeline and releasePending return renderers here.
	 */
	public static ObjectList activePipelines = new ObjectList();
	/**
	 * Finished renderers added by releaseAll; takePending moves the oldest one to pendingPipeline,
	 * and acquirePipeline takes the newest only when no free one is left.
	 */
	public static ObjectList inactivePipelines = new ObjectList();
	public static Renderer screenPipeline = new Renderer();
	public static Renderer postPipeline = new Renderer();
	public static Renderer pendingPipeline;
	/**
	 * Guards both pipeline lists and pendingPipeline; the per-frame fields are used without it.
	 */
	public static final Object lock = new Object();
	public static float[] savedScales = new float[4];
	/**
	 * Six ints per pushLayer level (clipDepth, drawSequence, renderOrder, stateIndex, screen
	 * width, screen height), so 24 entries give four nested levels, matching savedScales and
	 * savedLayers.
	 */
	public static int[] savedState = new int[24];
	public static SceneRenderer[] savedLayers = new SceneRenderer[4];
	/**
	 * Stack of cumulative index offsets; getIndexOffset reads the top, which fillCommand copies
	 * into colorIndex.
	 */
	public static int[] indexStack = new int[64];
	public static float screenScale;
	/**
	 * Six one-element argument arrays that loadEffect cycles through, so a call's arguments stay
	 * put until five later calls have reused the other slots.
	 */
	public static ScriptValue[][] textureCache = new ScriptValue[6][];
	/**
	 * Stack of four-float RGBA multipliers; entry 0 is the white base set by initState, and
	 * pushColor or pushScaledColor multiply a new entry from the one below.
	 */
	public static float[][] matrixStack;
	public static int matrixDepth;
	/**
	 * Four floats per nested clip rectangle (x, y, width, height) in transformed coordinates;
	 * drawClipRect advances clipRectOffset by 4 before writing, so rectangles start at offset 4.
	 */
	public static float[] clipRects;
	public static int clipRectOffset;
	/**
	 * fieldBits holds one bit per stencil level (18, 12, 6, 0) and stateCounts one counter per
	 * level; updateStencilBits packs both into stateBits.
	 */
	public static int[] fieldBits = new int[4];
	public static int[] stateCounts = new int[4];
	/**
	 * Two ints per stencil level, the running counter at 2L and the reference value at 2L+1,
	 * written by pushStencilLevel.
	 */
	public static int[] stencilCounters = new int[8];
	/**
	 * Three ints per stencil level from configureStencil: counter limit, shift of the counter into
	 * the reference, and the comparison mask.
	 */
	public static int[] stencilBits = new int[9];
	public static int stencilLevel;
	public static int scaleFactor;
	public static boolean inBillboard;
	public static boolean renderingEnabled;
	public static boolean suspended;
	public static boolean frameReady;
	public static EffectState emptyState = new EffectState();
	public static float[] scratchColor = new float[4];
	public static Matrix4 scratchMatrix = new Matrix4();
	public static Camera lightSet = new Camera();
	public static Vector3 tempBounds = new Vector3();
	public static Vector3 tempRange = new Vector3();

	static {
		activePipelines.add(screenPipeline);
		activePipelines.add(postPipeline);
		for (int i = 0; i < textureCache.length; i++) {
			textureCache[i] = new ScriptValue[] {new ScriptValue()};
		}
		matrixStack = new float[16][];
		clipRects = new float[16];
	}

	/**
	 * Must run after currentPipeline is assigned, because it resets that renderer and takes the
	 * default batch and base color from it.
	 */
	public static void initState() {
		screenTexture = Texture.byName("screen");
		postTexture = Texture.byName("post2");
		blendMode = 1;
		cullMode = 1;
		mirrored = false;
		scissorEnabled = false;
		inBillboard = false;
		renderOrder = 0;
		drawSequence = 0;
		stencilLevel = 0;
		pendingCount = 0;
		stateIndex = 0;
		stackDepth = 0;
		clipDepth = 0;
		clipRectOffset = 0;
		depthTesting = true;
		scaleFactor = 0;

		int j = 0;
		// i steps 18, 12, 6, 0 while j runs 0 to 3, so fieldBits becomes 1<<18, 1<<12, 1<<6, 1<<0
		// and each level count starts at 1.
		for (int i = 18; j < 4; i -= 6, j++) {
			fieldBits[j] = 1 << i;
			stateCounts[j] = 1;
		}
		// At level 0 no counts are packed, so stateBits becomes 2 << 18.
		updateStencilBits(2);

		currentPipeline.reset();
		defaultState = currentPipeline.nextBatch();
		defaultState.name = "standard";
		// Base color is white with full alpha and the stack depth becomes 1, so popMatrix and
		// fillCommand always have an entry to read.
		float[] mat = currentPipeline.nextMatrix();
		for (int i = 0; i < 4; i++) {
			mat[i] = 1;
		}
		matrixStack[0] = mat;
		matrixDepth = 1;
		stencilCounters[0] = 0;
		fontIndex = 0;
		textAlign = 32;
		textBoxWidth = 1;
		textBoxHeight = 0;
		textWrap = false;
		textSpacing = 0;
	}

	public static void setLayer(int what, int order) {
		currentLayer = currentPipeline.prepareLayer(what, order);
	}

	public static void setColorMultiply(float r, float g, float b, float p) {
		// Color components are 0..255 and scaled by about 1/255, while p is divided by 1000; r =
		// 255 gives 1.0 and p = 500 gives 0.5.
		currentLayer.scrollOffset.set(0.003921569f * r, 0.003921569f * g, 0.003921569f * b, 0.001f * p);
	}

	public static void setFogColor(float r, float g, float b) {
		Matrix4 mat = currentLayer.originOffset;
		// The fog color goes in column 2 of originOffset with a fourth component of 0;
		// setDepthRange and setVerticalRange use columns 0 and 1 of the same matrix.
		mat.setColumn(2, 0.003921569f * r, 0.003921569f * g, 0.003921569f * b, 0);
	}

	public static void setClearColor(float r, float g, float b) {
		// Alpha is always forced to 1, whatever was there before.
		float[] color = currentPipeline.clearColor;
		color[0] = 0.003921569f * r;
		color[1] = 0.003921569f * g;
		color[2] = 0.003921569f * b;
		color[3] = 1f;
	}

	public static void translateMatrix(float x, float y, float z) {
		// Applies scaleUnlessOne to the layer's combined matrix; beginBillboard relies on this
		// with (1, -1, 1).
		Matrix4 resultMatrix = currentLayer.combinedMatrix;
		resultMatrix.scaleUnlessOne(x, y, z);
	}

	public static void scaleMatrix(float x, float y, float z) {
		// Passes the values to translate on the layer's combined matrix.
		Matrix4 resultMatrix = currentLayer.combinedMatrix;
		resultMatrix.translate(x, y, z);
	}

	public static void rotateMatrix(float angle, float x, float y, float z) {
		Matrix4 resultMatrix = currentLayer.combinedMatrix;
		resultMatrix.rotate(angle, x, y, z);
	}

	public static void multiplyMatrix(Quat quat) {
		Matrix4 resultMatrix = currentLayer.combinedMatrix;
		resultMatrix.rotate(quat);
	}

	public static boolean isLocked() {
		return currentLayer.transformDirty;
	}

	public static void transformMatrix(Matrix4 mtx) {
		SceneRenderer sl = currentLayer;
		// Writes viewMatrix times mtx into combinedMatrix, so any transforms applied earlier to
		// combinedMatrix are replaced rather than combined.
		sl.viewMatrix.multiply(mtx, sl.combinedMatrix);
	}

	public static void applyTransform() {
		SceneRenderer sl = currentLayer;
		// Resets the combined matrix to the bare view matrix.
		sl.combinedMatrix.set(sl.viewMatrix);
	}

	/**
	 * beginBillboard calls this to push the transform and endBillboard calls endLayer to pop it;
	 * the two calls must pair up.
	 */
	public static void endPass() {
		currentLayer.pushTransform();
	}

	public static void endLayer() {
		currentLayer.popTransform();
	}

	/**
	 * Changes the sign of m01, m11 and m21, which flips the Y axis of the matrix; label, filtered
	 * and text commands use it when no capture is active.
	 */
	public static void negateMatrix(Matrix4 mtx) {
		mtx.m01 = -mtx.m01;
		mtx.m11 = -mtx.m11;
		mtx.m21 = -mtx.m21;
	}

	public static Matrix4 getMatrix() {
		return currentLayer.combinedMatrix;
	}

	public static Camera getLight() {
		return currentLayer.camera;
	}

	public static Matrix4 getLayerMatrix() {
		return currentLayer.projectionMatrix;
	}

	public static Matrix4 getViewProjection() {
		return currentLayer.viewProjection;
	}

	public static void setMirrored(boolean b) {
		mirrored = b;
	}

	public static void setCurrentState(EffectState bd) {
		// Allocates a state through getCurrentState when none is current, then copies bd into it.
		getCurrentState().copyFrom(bd);
	}

	public static void clearCurrentState() {
		currentState = null;
	}

	/**
	 * Stamps the shared state onto a command. textureId packs scissorDepth above the script run
	 * order (scissorDepth 2 and run order 5 give 131077), and blendMode packs stateBits above
	 * renderOrder (stateBits << 6 plus the order).
	 */
	public static void fillCommand(RenderCommand item) {
		item.textureId = (currentLayer.scissorDepth << 16) + ScriptThread.getRunOrder();
		item.blendMode = (stateBits << 6) + renderOrder;
		item.clipped = scissorEnabled;
		item.transparent = mirrored;
		item.batch = currentState;
		item.hasMatrix = false;
		item.transform.set(getMatrix());
		// Takes the top tint entry, so later pushes and pops do not change which color this
		// command reads.
		item.matrix = matrixStack[matrixDepth - 1];
		item.vertexOffset = scaleFactor;
		// Culling is sent as 0 while the layer's transform is dirty, otherwise cullMode.
		item.indexOffset = currentLayer.transformDirty ? 0 : cullMode;
		item.colorIndex = getIndexOffset();
		item.shaderIndex = 2;
		item.vertexCount = blendMode;
		item.depthLevel = drawSequence;
		if (!currentLayer.transformDirty) {
			// Inside a clip every command gets the screenScale recorded by pushClip, otherwise the
			// Z translation of its own transform.
			item.rotation = clipDepth > 0 ? screenScale : item.transform.m23;
		}

		// Commands issued while scissor is on share one drawSequence; the counter moves on only
		// outside scissor, or when setScissor turns it off.
		if (!scissorEnabled) {
			drawSequence++;
		}
	}

	public static void setScissor(boolean b) {
		// Has no effect unless billboarding, clipping or a dirty transform is active, so
		// scissorEnabled never changes outside those cases.
		if (!needsCapture()) {
			return;
		}
		if (!b) {
			drawSequence++;
		}
		scissorEnabled = b;
	}

	public static void beginBillboard(boolean unkX, boolean unkY) {
		// Billboards cannot nest or start on a layer whose transform is dirty; endBillboard throws
		// if none is open.
		if (inBillboard || currentLayer.transformDirty) {
			throw new EngineException("Could not enter billboard");
		}
		inBillboard = true;
		endPass();
		// The transform is pushed first so endBillboard can restore it; the billboard is then
		// built from the layer camera and the Y axis flipped.
		CodecUtil.applyBillboard(getLight(), getMatrix(), unkX, unkY);
		translateMatrix(1, -1, 1);
	}

	public static void endBillboard() {
		if (!inBillboard) {
			throw new EngineException("Not in billboard");
		} else {
			inBillboard = false;
			endLayer();
			return;
		}
	}

	public static boolean needsCapture() {
		return inBillboard || clipDepth > 0 || currentLayer.transformDirty;
	}

	public static int pushClip(boolean b) {
		// true enters a clip and false leaves one; the new depth is returned.
		clipDepth += b ? 1 : -1;
		// Only entering the outermost clip records the current Z translation, which fillCommand
		// then hands to every command inside.
		if (b && clipDepth == 1 && !currentLayer.transformDirty) {
			screenScale = currentLayer.combinedMatrix.m23;
		}
		if (!scissorEnabled) {
			drawSequence++;
		}
		return clipDepth;
	}

	public static void drawPoint(float posX, float posY, int tex, int mask, int fm, boolean flip) {
		// Draw methods that check canRender return without taking a command, so a disabled or
		// suspended frame adds nothing for them.
		if (!canRender()) {
			return;
		}
		RenderCommand item = obtainCommand();
		// Each draw method sets its own sortKey before fillCommand; 11 is used only here.
		item.sortKey = 11;
		item.posX = posX;
		item.posY = posY;
		item.srcX = tex;
		item.srcY = mask;
		item.srcW = fm;
		item.visible = flip;
		fillCommand(item);
		currentLayer.addCommand(item);
	}

	public static void drawTextOverlay(String id) {
		if (!canRender()) {
			return;
		}
		RenderCommand item = obtainCommand();
		item.sortKey = 62;
		// A null id targets the current layer's own overlay texture.
		item.target = id != null ? Texture.byName(id) : currentLayer.overlay;
		fillCommand(item);
		// Added after fillCommand so renderOrder goes into the upper half of textureId and into
		// colorIndex too; renderOrder 3 adds 196608 and 3.
		item.textureId += (renderOrder << 16);
		item.colorIndex += renderOrder;
		currentLayer.addCommand(item);
	}

	public static void drawWithHandle(ObjectList handle, boolean unk) {
		if (!canRender()) {
			return;
		}
		RenderCommand item = obtainCommand();
		item.sortKey = 13;
		// srcX carries the value that Shapes.writePolygon returns for the handle.
		item.srcX = Shapes.writePolygon(handle);
		item.visible = unk;
		fillCommand(item);
		currentLayer.addCommand(item);
	}

	public static void drawFill(float posX, float posY, float width, float height, boolean unk) {
		if (!canRender()) {
			return;
		}
		RenderCommand item = obtainCommand();
		item.sortKey = 10;
		item.posX = posX;
		item.posY = posY;
		item.sizeX = width;
		item.sizeY = height;
		item.visible = unk;
		fillCommand(item);
		currentLayer.addCommand(item);
	}

	public static void drawMesh(TextArea mesh, int tex, int layer) {
		// No canRender check here, so the command is added even while rendering is disabled.
		RenderCommand item = obtainCommand();
		item.sortKey = 31;
		item.target = mesh;
		item.srcX = tex;
		item.srcY = layer;
		fillCommand(item);
		currentLayer.addCommand(item);
	}

	public static void drawMeshWithTexture(TextArea mesh, TextureImage tex, int unk, int layer) {
		RenderCommand item = obtainCommand();
		item.sortKey = 30;
		item.target = mesh;
		item.userData = tex;
		item.srcX = unk;
		item.srcY = layer;
		fillCommand(item);
		currentLayer.addCommand(item);
	}

	public static void drawEffect(ParticleEmitter emitter, TextureImage tex, int mask, int scale) {
		RenderCommand item = obtainCommand();
		item.sortKey = 41;
		item.target = emitter;
		item.userData = tex;
		item.srcX = mask;
		// scaleFactor is swapped for a value from the emitter scale just long enough for
		// fillCommand to copy it into vertexOffset, then restored for later commands.
		int scaleIndex = scaleFactor;
		updateTextureScale(scale);
		fillCommand(item);
		scaleFactor = scaleIndex;
		currentLayer.addCommand(item);
	}

	public static void drawEffectPass(ParticleEmitter emitter, TextureImage tex, int mask, boolean unk) {
		RenderCommand item = obtainCommand();
		item.sortKey = 42;
		item.target = emitter;
		item.userData = tex;
		item.visible = false;
		item.srcX = mask;
		fillCommand(item);
		currentLayer.addCommand(item);

		// Makes sure the layer has its post2 copy (addPostCommand), then adds a second visible
		// pass with vertexCount 1 whose colorIndex is shifted by sortLayer, which is 60 once
		// addPostCommand has run.
		if (unk) {
			addPostCommand();
			item = obtainCommand();
			item.sortKey = 42;
			item.target = emitter;
			item.userData = tex;
			item.visible = true;
			item.srcX = mask;
			fillCommand(item);
			item.vertexCount = 1;
			item.colorIndex += currentLayer.sortLayer;
			currentLayer.addCommand(item);
		}
	}

	public static void drawLabel(NinePatch nine, TextureImage source, String ident, int x, boolean m, int y, int s) {
		RenderCommand item = obtainCommand();
		item.sortKey = 20;
		item.target = source;
		item.userData = nine;
		item.owner = ident;
		item.visible = m;
		item.srcX = x;
		item.srcY = y;
		item.srcW = s;
		fillCommand(item);
		// Outside billboard, clip or dirty transform the copied transform gets its Y axis flipped.
		if (!needsCapture()) {
			negateMatrix(item.transform);
		}
		currentLayer.addCommand(item);
	}

	public static void drawSpriteObject(NinePatch nine, TextureImage source, float posX, float posY, int unk) {
		RenderCommand item = obtainCommand();
		item.sortKey = 21;
		item.target = source;
		item.userData = nine;
		item.visible = needsCapture();
		item.posX = posX;
		item.posY = posY;
		item.srcX = unk;
		fillCommand(item);
		currentLayer.addCommand(item);
	}

	public static void drawFiltered(TextureImage source, int unk) {
		// Skips outline-only sources, disabled rendering and a current tint whose alpha is below
		// 0.001.
		if (source.isOutlineOnly() || !canRender() || currentMatrixColor()[3] < 0.001f) {
			return;
		}
		RenderCommand item = obtainCommand();
		item.sortKey = 22;
		item.target = source;
		item.srcX = unk;
		fillCommand(item);
		if (!needsCapture()) {
			negateMatrix(item.transform);
		}
		currentLayer.addCommand(item);
	}

	public static void drawPainterText(Sprite source, String temp, int unk, int tex) {
		RenderCommand item = obtainCommand();
		item.sortKey = 32;
		item.target = source;
		item.userData = temp;
		item.srcX = unk;
		// The text box settings come from the last setTextParams call, not from arguments.
		item.srcY = textBoxWidth;
		item.srcW = textBoxHeight;
		item.visible = textWrap;
		item.srcH = textSpacing;
		item.frameIndex = tex;
		fillCommand(item);
		if (!needsCapture()) {
			negateMatrix(item.transform);
		}
		currentLayer.addCommand(item);
	}

	public static void drawFontText(String temp, int unk, float x, float y, int len) {
		if (!canRender()) {
			return;
		}
		// Text goes through the Sprite chosen by setFontIndex, with the alignment from
		// setTextParams.
		Sprite canvas = Sprite.getInstance(fontIndex);
		canvas.drawAt(temp, unk, x, y, len, textAlign);
	}

	public static RenderCommand drawTexture(String layerId, float posX, float posY, int tex, int mask, int layer, int unkX, int unkY) {
		if (!canRender()) {
			// Returns null when rendering is disabled; callers that use the result must allow for
			// that.
			return null;
		}
		RenderCommand item = obtainCommand();
		item.sortKey = 61;
		item.target = Texture.byName(layerId);
		item.posX = posX;
		item.posY = posY;
		item.visible = needsCapture();
		item.srcX = tex;
		item.srcY = mask;
		item.srcW = layer;
		item.srcH = unkX;
		item.frameIndex = unkY;
		fillCommand(item);
		currentLayer.addCommand(item);
		return item;
	}

	public static RenderCommand drawLayerSprite(int layerIndex, float posX, float posY, int tex, int mask, int layer, int unkX, int unkY) {
		// Goes by the layer's overlay texture name and on to drawTexture, so the same
		// disabled-rendering rule applies.
		SceneRenderer target = currentPipeline.layers[layerIndex];
		return drawTexture(target.overlay.getName(), posX, posY, tex, mask, layer, unkX, unkY);
	}

	public static RenderCommand drawLayer(int layerIndex, int tex) {
		SceneRenderer target = currentPipeline.layers[layerIndex];
		return enqueueLayer(target, tex);
	}

	public static RenderCommand enqueueLayer(SceneRenderer target, int tex) {
		if (!canRender()) {
			return null;
		}
		RenderCommand item = obtainCommand();
		item.sortKey = 60;
		item.target = target;
		item.srcX = tex;
		fillCommand(item);
		// Uses the white base color and no batch, so the layer's contents are composited without
		// the current tint.
		item.matrix = matrixStack[0];
		item.batch = null;
		currentLayer.addCommand(item);
		return item;
	}

	public static void submit(RenderCommand item) {
		// For callers that have already filled the kind-specific fields of a command they obtained
		// themselves.
		fillCommand(item);
		currentLayer.addCommand(item);
	}

	public static void drawRect(float posX, float posY, float width, float height, float unkX, float unkY) {
		if (!canRender()) {
			return;
		}
		RenderCommand item = obtainCommand();
		item.sortKey = 12;
		item.posX = posX;
		item.posY = posY;
		item.sizeX = width;
		item.sizeY = height;
		item.scaleX = unkX;
		item.scaleY = unkY;
		fillCommand(item);
		currentLayer.addCommand(item);
	}

	public static void drawLight(Terrain matrix, float x, float y, float z, float w) {
		// Adds a segment to the layer's vertex batch instead of issuing a command.
		currentLayer.vertexBatch.addSegment(matrix, x, y, z, w);
	}

	public static void acquirePipeline() {
		// Prefers a free renderer; with none free it reuses the most recently finished one,
		// dropping that frame.
		synchronized (lock) {
			if (activePipelines.size() > 0) {
				currentPipeline = (Renderer) activePipelines.remove(0);
			} else {
				currentPipeline = (Renderer) inactivePipelines.removeLast();
			}
		}
		// Runs outside the lock, since only the drawing thread touches the per-frame fields.
		initState();
	}

	public static void releasePipeline() {
		synchronized (lock) {
			// Returns the current renderer to the free list without finishing its layers.
			activePipelines.add(currentPipeline);
		}
	}

	public static void releasePending() {
		synchronized (lock) {
			if (pendingPipeline != null) {
				activePipelines.add(pendingPipeline);
				pendingPipeline = null;
			}
		}
	}

	public static void releaseAll() {
		// Only layers that received commands are flushed, finished and batched, in that order.
		for (int i = 0; i < currentPipeline.layerCount; i++) {
			SceneRenderer layer = currentPipeline.layers[i];
			if (layer.commands.size() > 0) {
				layer.vertexBatch.flush();
				layer.finishFrame();
				layer.computeBatching();
			}
		}
		// The renderer is parked for takePending; currentPipeline keeps pointing at it until the
		// next acquirePipeline.
		synchronized (lock) {
			inactivePipelines.add(currentPipeline);
		}
		currentGame = null;
	}

	public static void resetPipelines() {
		// Drops every renderer except the two built-in ones, clears both of them and makes them
		// free again.
		synchronized (lock) {
			pendingPipeline = null;
			currentPipeline = null;

			activePipelines.clear();
			inactivePipelines.clear();

			screenPipeline.reset();
			screenPipeline.resetCommands();
			postPipeline.reset();
			postPipeline.resetCommands();

			activePipelines.add(screenPipeline);
			activePipelines.add(postPipeline);

			frameReady = false;
		}
	}

	public static boolean takePending() {
		synchronized (lock) {
			// Only one renderer can be pending; true means a finished one, the oldest, was just
			// taken.
			if (pendingPipeline != null) {
				return false;
			}
			if (inactivePipelines.size() > 0) {
				pendingPipeline = (Renderer) inactivePipelines.removeFirst();
				return true;
			}
			return false;
		}
	}

	public static void markFrameReady() {
		frameReady = true;
	}

	public static void clearFrameReady() {
		frameReady = false;
	}

	public static boolean isFrameReady() {
		return frameReady;
	}

	public static boolean submitPipeline(GlContext gm) {
		// Draws the pending renderer without taking the lock and leaves it pending; releasePending
		// hands it back to the free list.
		Renderer pending = pendingPipeline;
		if (pending != null) {
			pending.render(gm);
			return true;
		} else {
			return false;
		}
	}

	public static void captureFrame() {
		// Pairs with isFrameChanged, which reports whether any command was taken from the renderer
		// since this call.
		lastFrame = currentPipeline.commandCursor;
	}

	public static boolean isFrameChanged() {
		return lastFrame != currentPipeline.commandCursor;
	}

	public static void initialize() {
		System.out.println("GsRM initialize");
	}

	public static void setGame(ScriptThread ts) {
		// Detached threads are ignored; otherwise rendering is enabled only when the owner's
		// platform has input enabled.
		if (ts.isDetached()) {
			return;
		}
		renderingEnabled = ts.getOwner().getPlatform().inputEnabled;
		currentGame = ts;
	}

	public static void setSuspended(boolean b) {
		suspended = b;
	}

	public static boolean canRender() {
		return renderingEnabled && !suspended;
	}

	public static RenderCommand obtainCommand() {
		return currentPipeline.nextCommand();
	}

	public static EffectState getCurrentState() {
		// Allocated lazily; while rendering is disabled the shared emptyState is used, so no batch
		// is taken from the renderer. clearCurrentState makes the next call allocate a new one.
		EffectState c = currentState;
		if (c == null) {
			if (canRender()) {
				c = currentPipeline.nextBatch();
			} else {
				c = emptyState;
			}
			currentState = c;
		}
		return c;
	}

	public static Matrix4 getTransformedMatrix() {
		SceneRenderer layer = currentLayer;
		// The result lands in the shared scratchMatrix, so the next call or any other write to
		// scratchMatrix replaces it.
		return layer.viewProjection.multiply(layer.combinedMatrix, scratchMatrix);
	}

	public static void renderLightPass(String lightId, ScriptValue camera) {
		// Nothing happens at quality 0 or with rendering disabled, and a layer accepts only one
		// light child.
		if (GameLoop.getQuality() == 0 || !canRender()) {
			return;
		}

		if (currentLayer.child != null) {
			return;
		}

		if (camera.getType() == 4) {
			lightSet.applyTo((app.render2.Composite) camera.getObject(), true);
		} else {
			lightSet.readFrom(camera);
		}
		// Only parallel projection is accepted; any positive field of view throws.
		if (lightSet.getFov() > 0) {
			throw new RuntimeException("Light must be parallel mode");
		}
		lightSet.setZoom(1);

		SceneRenderer sl = currentPipeline.acquireTextureLayer(lightId);
		int w0 = sl.overlay.getWidth();
		int h0 = sl.overlay.getHeight();
		// The shorter side of the light texture is measured against 1024; a 2048x1024 texture
		// gives q = 1, and extra value 0 of 2 then gives p0 = 2 and a 1024x512 camera size.
		float us = w0 > h0 ? h0 : w0;
		float q = us / 1024;

		float p0 = q * lightSet.getExtra(0);
		float p1 = lightSet.getExtra(1);
		float p2 = lightSet.getExtra(2);
		float p3 = lightSet.getExtra(3);

		// The light layer is drawn first through enqueueLayer, whose null result cannot occur here
		// because canRender was checked above.
		RenderCommand item = enqueueLayer(sl, -1);
		item.vertexCount = 0;
		item.colorIndex = -90;
		item.shaderIndex = 0;
		sl.clipLevel = 1;

		sl.applyCameraSize(lightSet, (int) (w0 / p0), (int) (h0 / p0));
		// maskMatrix becomes projection times view of the light layer, for mapping into the light
		// texture.
		currentLayer.maskMatrix.set(sl.projectionMatrix);
		currentLayer.maskMatrix.multiply(sl.viewMatrix);
		// Column 0 holds p3 divided by each texture side plus p0 and p1, column 1 holds p2, and
		// column 2 the normalized direction from camera position to target.
		currentLayer.stencilView.setColumn(0, p3 / w0, p3 / h0, p0, p1);
		currentLayer.stencilView.setColumn(1, p2, 0, 0, 0);

		Vector3 chk = currentLayer.camera.getTarget();
		Vector3 ads = currentLayer.camera.getPosition();
		tempBounds.set(chk).sub(ads);
		tempBounds.normalize();
		currentLayer.stencilView.setColumn(2, tempBounds);

		// Linking the light layer as child is also what makes later calls return early, and
		// hasTransform lets submitMesh pass copies to it.
		currentLayer.maskTarget = sl.overlay;
		currentLayer.child = sl;
		currentLayer.hasTransform = true;
	}

	public static void setLayerFlag(boolean b) {
		currentLayer.hasTransform = b;
	}

	public static void beginStencilPass() {
		if (!canRender()) {
			return;
		}

		RenderCommand item = obtainCommand();
		item.sortKey = 52;
		// The count for the current level goes up before the level is pushed, so a new pass gives
		// stateBits a new value.
		stateCounts[stencilLevel]++;

		pushStencilLevel(item);
		// The command is stamped with mode 0 and the commands after it with mode 1.
		updateStencilBits(0);
		fillCommand(item);
		updateStencilBits(1);
		currentLayer.addCommand(item);
	}

	/**
	 * With configureStencil(3, 3, 2) the limits are 8, 8 and 4 and the masks 224 and 252. At level
	 * 0 the counter cycles 1 to 7 and counter 2 gives reference 64; at level 1 counter 1 gives (1
	 * << 2) + 64 = 68, compared against the parent's 64.
	 */
	public static void pushStencilLevel(RenderCommand item) {
		int level = stencilLevel;
		int bitsIndex = level * 3;
		int counterIndex = level * 2;
		int counter = stencilCounters[counterIndex] + 1;
		if (counter >= stencilBits[bitsIndex]) {
			counter = 1;
		}
		stencilCounters[counterIndex] = counter;
		int ref = counter << stencilBits[bitsIndex + 1];
		if (level > 0) {
			ref += stencilCounters[counterIndex - 1];
		}
		stencilCounters[counterIndex + 1] = ref;
		// GL_ALWAYS on the first level, GL_EQUAL when nested
		item.srcX = level == 0 ? 519 : 514;
		item.srcY = ref;
		item.srcW = level == 0 ? 0 : stencilCounters[counterIndex - 1];
		item.srcH = stencilBits[bitsIndex + 2];
		// Restarts the next level's counter each time this level is pushed.
		stencilCounters[counterIndex + 2] = 0;
		stencilLevel = level + 1;
	}

	public static void drawClipRect(float x, float y, float width, float height) {
		if (!canRender()) {
			return;
		}

		RenderCommand item = obtainCommand();
		item.sortKey = 51;

		// Negative sizes are turned into positive ones by moving the origin; x = 10 with width -4
		// becomes x = 6 with width 4.
		if (width < 0) {
			width = -width;
			x = x - width;
		}
		if (height < 0) {
			height = -height;
			y = y - height;
		}
		item.posX = x;
		item.posY = y;
		item.sizeX = width;
		item.sizeY = height;

		Matrix4 mtx = getMatrix();
		float[] arr = clipRects;
		int p = clipRectOffset;
		p += 4;
		clipRectOffset = p;
		// Only the scale entries m00 and m11 and the translation m03 and m13 are applied.
		x = mtx.m00 * x + mtx.m03;
		y = mtx.m11 * y + mtx.m13;
		width = mtx.m00 * width;
		height = mtx.m11 * height;

		// Intersect with the enclosing clip rectangle
		if (p > 4) {
			// The start is pushed to at least the enclosing origin and any extent beyond the
			// enclosing right or bottom edge is trimmed; a parent of (0,0,100,100) and a child at
			// x = 80 with width 50 gives ex = 30 and width 20.
			float px = arr[p - 4];
			float py = arr[p - 3];
			x = Math.max(x, px);
			y = Math.max(y, py);
			float ex = (x + width) - px - arr[p - 2];
			if (ex > 0) {
				width -= ex;
			}
			float ey = (y + height) - py - arr[p - 1];
			if (ey > 0) {
				height -= ey;
			}
		}

		arr[p] = x;
		arr[p + 1] = y;
		arr[p + 2] = width;
		arr[p + 3] = height;

		// Uses the same stencil push as beginStencilPass, but the commands after it return to mode
		// 2.
		stateCounts[stencilLevel]++;
		pushStencilLevel(item);
		updateStencilBits(0);
		fillCommand(item);
		updateStencilBits(2);
		currentLayer.addCommand(item);
	}

	public static void readClipRects(float[] fm) {
		// Copies the innermost rectangle, the one most recently written by drawClipRect.
		for (int i = 0; i < 4; i++) {
			fm[i] = clipRects[clipRectOffset + i];
		}
	}

	public static void applyBlurPass(String target) {
		RenderCommand item = null;
		SceneRenderer sl = currentLayer;
		SceneRenderer child = sl.child;

		// Needs the light child made by renderLightPass, and runs at most once per layer because
		// stencilTarget is set on the first call.
		if (!canRender() || child == null) {
			return;
		}
		if (sl.stencilTarget != null) {
			return;
		}

		// Blurs the child's texture into target with an "smblur" state whose texture 0 is the
		// active label.
		item = createPostCommand(child.overlay.getName(), target);
		sl.stencilTarget = Texture.byName(target);

		EffectState state = currentPipeline.nextBatch();
		state.setTexture(0, activeLabel);
		item.vertexCount = 0;
		state.name = "smblur";
		item.batch = state;
		item.colorIndex = -85;
		item.shaderIndex = 0;
	}

	public static RenderCommand createPostCommand(String src, String dst) {
		if (!canRender()) {
			return null;
		}
		RenderCommand item = obtainCommand();
		item.sortKey = 63;
		// A null source uses the current overlay; like drawTextOverlay it folds renderOrder into
		// textureId and colorIndex.
		item.target = src != null ? Texture.byName(src) : currentLayer.overlay;
		item.userData = Texture.byName(dst);
		fillCommand(item);
		item.textureId += (renderOrder << 16);
		item.colorIndex += renderOrder;
		currentLayer.addCommand(item);
		return item;
	}

	public static void initPostEffects() {
		// Runs once per layer; the "postE" layer is stored as parent.
		if (currentLayer.parent != null) {
			return;
		}

		SceneRenderer sl = currentPipeline.acquireTextureLayer("postE");
		sl.applyProjection(currentLayer.camera);
		sl.clipLevel = 2;
		currentLayer.parent = sl;

		// The chain draws the scene into postE, expands it into post4, halves it into post8 and
		// brings it back into post4, with colorIndex -90 and then -85 at each step.
		RenderCommand item = enqueueLayer(sl, 2);
		item.colorIndex = -90;

		EffectState state = currentPipeline.nextBatch();
		state.name = "expand";
		item = createPostCommand("postE", "post4");
		item.colorIndex = -85;
		item.batch = state;

		state = currentPipeline.nextBatch();
		state.name = "dualdown";
		item = createPostCommand("post4", "post8");
		item.colorIndex = -85;
		item.batch = state;

		state = currentPipeline.nextBatch();
		state.name = "dualup";
		item = createPostCommand("post8", "post4");
		item.colorIndex = -85;
		item.batch = state;

		// The result is drawn scaled by four on layer capacity/2 with order -90 and colorIndex
		// -80, and currentLayer is then restored because selectLayer replaced it.
		SceneRenderer prev = currentLayer;
		int w = prev.capacity;
		selectLayer(w / 2, -90);

		item = drawTexture("post4", 0, 0, 0, 0, 0, -1, -1);
		item.transform.scaleUnlessOne(4, 4, 1);
		item.vertexCount = 2;
		item.colorIndex = -80;
		currentLayer = prev;
	}

	public static void popStencilLevel() {
		if (!canRender()) {
			return;
		}
		RenderCommand item = obtainCommand();
		item.sortKey = 54;
		// The level is lowered before stamping, so mode 3 refers to the level being closed.
		if (stencilLevel > 0) {
			stencilLevel--;
		}
		updateStencilBits(3);
		fillCommand(item);
		updateStencilBits(2);
		currentLayer.addCommand(item);
	}

	public static void popStencilPass() {
		if (!canRender()) {
			return;
		}
		// Does not change stencilLevel; it reuses the top level's reference and mask, so at least
		// one level must be open.
		int lv = stencilLevel - 1;
		RenderCommand item = obtainCommand();
		item.sortKey = 53;
		item.srcX = stencilCounters[lv * 2 + 1];
		item.srcY = stencilBits[lv * 3 + 2];
		fillCommand(item);
		updateStencilBits(2);
		currentLayer.addCommand(item);
	}

	public static void popClipRect() {
		if (!canRender()) {
			return;
		}
		RenderCommand item = obtainCommand();
		item.sortKey = 51;
		// Sizes of -1 mark the end of a clip, and the top rectangle is dropped from clipRects.
		item.sizeX = -1;
		item.sizeY = -1;
		clipRectOffset -= 4;
		if (stencilLevel > 0) {
			stencilLevel--;
		}
		updateStencilBits(3);
		fillCommand(item);
		updateStencilBits(2);
		currentLayer.addCommand(item);
	}

	public static SceneRenderer pushLayer(String id, ScriptValue camera) {
		SceneRenderer sl = currentPipeline.acquireTextureLayer(id);
		int wl = sl.overlay.getWidth();
		int hl = sl.overlay.getHeight();
		// With no camera the layer only gets the texture size as its viewport.
		if (camera != null) {
			if (camera.getType() == 4) {
				lightSet.applyTo((app.render2.Composite) camera.getObject(), false);
			} else {
				lightSet.readFrom(camera);
			}
			lightSet.setZoom(1);
			sl.applyCameraSize(lightSet, wl, hl);
		} else {
			sl.setViewportSize(wl, hl);
		}

		// Saves state at index stackDepth, so at most four layers can be open, each closed by
		// popState.
		savedScales[stackDepth] = screenScale;
		// Pushes a white color level for the layer; popState removes exactly one color level, so
		// colors pushed inside the layer must be popped first.
		float[] mt = currentPipeline.nextMatrix();
		for (int i = 0; i < 4; i++) {
			mt[i] = 1;
		}
		matrixStack[matrixDepth++] = mt;

		int o = stackDepth * 6;
		savedState[o + 0] = clipDepth;
		savedState[o + 1] = drawSequence;
		savedState[o + 2] = renderOrder;
		savedState[o + 3] = stateIndex;
		int[] screenDimensions = GameLoop.getScreenSize();
		savedState[o + 4] = screenDimensions[2];
		savedState[o + 5] = screenDimensions[3];

		// The global screen width and height entries take the layer size until popState writes the
		// saved values back.
		screenDimensions[2] = wl;
		screenDimensions[3] = hl;
		renderOrder = 0;
		drawSequence = 0;
		clipDepth = 0;

		// The index offset restarts at 0 inside the layer.
		indexStack[++stateIndex] = 0;
		savedLayers[stackDepth] = currentLayer;
		currentLayer = sl;
		stackDepth++;
		return sl;
	}

	/**
	 * Restores what the matching pushLayer saved, in reverse order, including the layer that was
	 * current before it.
	 */
	public static void popState() {
		int t = stackDepth - 1;
		stackDepth = t;
		screenScale = savedScales[t];
		matrixDepth--;
		int o = t * 6;
		clipDepth = savedState[o + 0];
		drawSequence = savedState[o + 1];
		renderOrder = savedState[o + 2];
		stateIndex = savedState[o + 3];
		currentLayer = savedLayers[t];

		int[] screenDimensions = GameLoop.getScreenSize();
		screenDimensions[2] = savedState[o + 4];
		screenDimensions[3] = savedState[o + 5];
	}

	public static void setDepthRange(float r0, float r1) {
		Matrix4 rt = currentLayer.originOffset;
		// Disabled rendering or an empty range turns the depth effect off by zeroing m30.
		if (!canRender() || r1 <= r0) {
			rt.m30 = 0;
			return;
		}
		// The ramp is 1 at distance r0 and 0 at r1; r0 = 10 and r1 = 30 give q = 20 and
		// coefficients 1.5 and -0.05.
		float q = r1 - r0;
		rt.setColumn(0, r1 / q, -1 / q, 0, 1);
	}

	public static void setVerticalRange(float r0, float r1) {
		Matrix4 rt = currentLayer.originOffset;
		if (!canRender() || r1 <= r0) {
			rt.m31 = 0;
			return;
		}

		Vector3 chk = currentLayer.camera.getTarget();
		Vector3 ads = currentLayer.camera.getPosition();
		tempBounds.set(chk).sub(ads);
		tempBounds.normalize();

		tempRange.set(tempBounds);
		// c0 and c1 are the heights of the points at distances r0 and r1 along the view direction;
		// the ramp (h - c1) / (c0 - c1) is 1 at c0 and 0 at c1.
		float c0 = tempRange.scale(r0).add(ads).y;
		float c1 = tempBounds.scale(r1).add(ads).y;
		float q = c0 - c1;

		rt.setColumn(1, -c1 / q, 1 / q, 0, 1);
	}

	public static boolean isBoundsVisible(Vector3 traits, float radius) {
		// Reports not visible when no layer is current or its matrices are not ready.
		return currentLayer != null && currentLayer.matricesReady ? currentLayer.uniformBlock.containsSphere(traits, radius) : false;
	}

	public static boolean isRectVisible(Vector3 a, Vector3 b) {
		return currentLayer != null && currentLayer.matricesReady ? currentLayer.uniformBlock.intersectsBox(a, b) : false;
	}

	public static ScriptThread getCurrentGame() {
		return currentGame;
	}

	public static void selectLayer(int what, int order) {
		// Uses odd layer slots (what = 3 gives slot 7), while setLayerWithLight uses even ones
		// (slot 6), and sets up the default camera the first time.
		currentLayer = currentPipeline.prepareLayer(what * 2 + 1, order);
		if (!currentLayer.matricesReady) {
			currentLayer.setupDefaultCamera();
		}
	}

	public static void setLayerWithLight(int what, int order, ScriptValue camera) {
		currentLayer = currentPipeline.prepareLayer(what * 2, 0);
		// Overwrites the index offset at the top of indexStack instead of pushing one.
		indexStack[stateIndex] = order;

		// The camera is ignored when null, of type 0 or when input is disabled; currentGame must
		// already be set.
		if (camera == null || camera.getType() == 0 || !currentGame.getOwner().getPlatform().inputEnabled) {
			return;
		}
		if (camera.getType() == 4) {
			lightSet.applyTo((app.render2.Composite) camera.getObject(), false);
		} else {
			lightSet.readFrom(camera);
		}
		lightSet.setZoom(GameLoop.getScreenScale());
		currentLayer.applyProjection(lightSet);
	}

	public static void setFontIndex(int i) {
		fontIndex = i;
	}

	public static int getFontIndex() {
		return fontIndex;
	}

	public static void setIndexOffset(int i) {
		int idx = stateIndex;
		// Pushes the top offset plus i; a top of 5 and i = 3 push 8, and popStateIndex returns to
		// 5.
		indexStack[idx + 1] = i + indexStack[idx];
		stateIndex = idx + 1;
	}

	public static int getIndexOffset() {
		return indexStack[stateIndex];
	}

	public static void popStateIndex() {
		stateIndex--;
	}

	public static void setBlendMode(int mode) {
		blendMode = mode;
	}

	public static int getBlendMode() {
		return blendMode;
	}

	public static void setCullMode(int mode) {
		// Culling cannot change while the layer's transform is dirty.
		if (isLocked()) {
			throw new EngineException("Invalid call");
		}
		cullMode = mode;
	}

	public static int getCullMode() {
		return cullMode;
	}

	public static Material getPipelineBounds() {
		return currentPipeline.nextQuad();
	}

	public static int getFrameKey() {
		SceneRenderer cl = currentLayer;
		// Combines capacity and scissor depth; capacity 3 with depth 2 gives 302, distinct while
		// depth stays below 100.
		return 100 * cl.capacity + cl.scissorDepth;
	}

	public static boolean hasPendingStack() {
		return stackDepth > 0;
	}

	public static void setActiveLabel(String label) {
		activeLabel = label;
	}

	public static float[] currentMatrixColor() {
		// Returns the top tint entry.
		return matrixStack[matrixDepth - 1];
	}

	public static void updateTextureScale(int a) {
		int q = GameLoop.getQuality();
		// Changes only at quality 1 or higher on a clean transform outside auto-test, otherwise
		// scaleFactor is left as is. The largest axis scale times a is truncated, so scale (2,
		// 1.5, 1) with a = 10 gives 20.
		if (q >= 1) {
			SceneRenderer sl = currentLayer;
			if (!sl.transformDirty && !autoTest) {
				Vector3 traits = tempBounds;
				sl.combinedMatrix.getScale(traits);
				scaleFactor = (int) (Math.max(Math.max(traits.x, traits.y), traits.z) * a);
			}
		}
	}

	public static void addPostCommand() {
		SceneRenderer sl = currentLayer;
		// Runs once per layer: the overlay is copied to post2 with white color and the default
		// state, then sortLayer becomes 60, which later passes add to their colorIndex.
		if (sl.sortLayer > 0) {
			return;
		}
		RenderCommand item = createPostCommand(sl.overlay.getName(), "post2");
		item.matrix = matrixStack[0];
		item.batch = defaultState;
		item.colorIndex = 50;
		currentLayer.sortLayer = 60;
	}

	public static int getScaleFactor() {
		return scaleFactor;
	}

	public static void setTextParams(int align, int w, int h, boolean flip, int unk) {
		textAlign = align;
		textBoxWidth = w;
		textBoxHeight = h;
		textWrap = flip;
		textSpacing = unk;
	}

	public static void popMatrix() {
		// The white base entry is never removed.
		if (matrixDepth > 1) {
			matrixDepth--;
		}
	}

	public static void updateStencilBits(int mode) {
		// Mode 3 includes the level just closed. At level 1 with stateCounts[0] = 3 and mode 2,
		// stateBits = (3 << 18) + (2 << 12); after popping to level 0, mode 3 gives (3 << 18) + (3
		// << 12) + 3 * (1 << 18).
		int q = mode == 3 ? stencilLevel + 1 : stencilLevel;
		stateBits = 0;

		int shift = 18;
		for (int i = 0; i < q; i++) {
			stateBits |= stateCounts[i] << shift;
			shift -= 6;
		}
		stateBits += mode << shift;
		if (mode == 3) {
			stateBits += mode * fieldBits[stencilLevel];
		}
	}

	public static void configureStencil(int a, int b, int c) {
		// The three bit widths must be at least 1 each and add up to the 8 stencil bits.
		if ((a + b + c) != 8 || a == 0 || b == 0 || c == 0) {
			throw new EngineException("Invalid arguments " + a + "," + b + "," + c);
		}
		int[] stack = stencilBits;
		// Level 0 takes the top a bits, level 1 the next b and level 2 the low c, each mask
		// covering its own bits and those above.
		stack[0] = (int)Math.pow(2, a);
		stack[1] = b + c;
		stack[2] = (255 << stack[1]) & 255;
		stack[3] = (int)Math.pow(2, b);
		stack[4] = c;
		stack[5] = (255 << stack[4]) & 255;
		stack[6] = (int)Math.pow(2, c);
		stack[7] = 0;
		stack[8] = 255;
	}

	public static void renderBatch(Composite comp, int run, ObjectList story) {
		// Both methods only collect into the renderer's drawables list; no command is made here.
		comp.collectGeometry(currentPipeline.drawables, run, story);
	}

	public static void renderWith(Animation2 sp, int run, ObjectList story) {
		sp.collectResources(currentPipeline.drawables, run, story);
	}

	public static FloatBuffer getFloatBuffer(int size) {
		// Memory is reserved from the current renderer, so it belongs to that frame.
		return currentPipeline.reserveFloats(size);
	}

	public static ByteBuffer getByteBuffer(int size) {
		return currentPipeline.reserveBytes(size);
	}

	public static ScriptValue loadEffect(String fx, ScriptValue s0) {
		// pendingCount cycles 0 to 5, reusing the slot used six calls earlier; currentGame must be
		// set.
		ScriptValue[] v = textureCache[pendingCount++];
		if (pendingCount >= textureCache.length) {
			pendingCount = 0;
		}
		v[0].assign(s0);
		return currentGame.call(fx, v);
	}

	public static void setDepthTesting(boolean b) {
		depthTesting = b;
	}

	public static boolean isDepthTesting() {
		return depthTesting;
	}

	public static void setRenderOrder(int order) {
		renderOrder = order;
	}

	public static int getRenderOrder() {
		return renderOrder;
	}

	public static void emitSprite(TextureImage src, float posX, float posY, float width, float height, int unk) {
		NinePatch.drawPanel(src, posX, posY, width, height, unk);
	}

	public static void emitScaledSprite(TextureImage src, String test, int tex, boolean flip, float posX, int posY, float width, float height, int unk) {
		NinePatch.drawLabelPanel(src, test, tex, flip, posX, posY, width, height, unk);
	}

	public static void pushColor(int unk, float p) {
		// While rendering is disabled the shared scratchColor is pushed, so those entries all
		// point at one array.
		float[] mx;
		if (canRender()) {
			mx = currentPipeline.nextMatrix();
		} else {
			mx = scratchColor;
		}
		float[] wx = matrixStack[matrixDepth - 1];
		// A negative palette index keeps the inherited RGB, and a negative p the inherited alpha;
		// alpha 0.5 with p = 0.5 gives 0.25.
		if (unk >= 0) {
			Color2 ctx = Config.getColor(unk);
			mx[0] = wx[0] * ctx.red;
			mx[1] = wx[1] * ctx.green;
			mx[2] = wx[2] * ctx.blue;
		} else {
			mx[0] = wx[0];
			mx[1] = wx[1];
			mx[2] = wx[2];
		}
		if (p >= 0) {
			mx[3] = wx[3] * p;
		} else {
			mx[3] = wx[3];
		}
		matrixStack[matrixDepth++] = mx;
	}

	public static void pushScaledColor(int r, int g, int b, float p) {
		float[] mx;
		if (canRender()) {
			mx = currentPipeline.nextMatrix();
		} else {
			mx = scratchColor;
		}
		float[] wx = matrixStack[matrixDepth - 1];
		// Components are 0..255 scaled by about 1/255; a negative r keeps all three inherited
		// channels, ignoring g and b.
		if (r >= 0) {
			mx[0] = wx[0] * r * 0.003921569f;
			mx[1] = wx[1] * g * 0.003921569f;
			mx[2] = wx[2] * b * 0.003921569f;
		} else {
			mx[0] = wx[0];
			mx[1] = wx[1];
			mx[2] = wx[2];
		}
		if (p >= 0) {
			mx[3] = wx[3] * p;
		} else {
			mx[3] = wx[3];
		}
		matrixStack[matrixDepth++] = mx;
	}

	public static void submitMesh(Mesh sprite, int tileId, int layerId, Material m, float z) {
		// Type 4 is dropped at quality 0, before any command is taken.
		if (m.type == 4 && GameLoop.getQuality() == 0) {
			return;
		}
		if (autoTest) {
			z = 0;
		}
		RenderCommand item = obtainCommand();
		item.sortKey = 40;
		item.target = sprite;
		item.visible = false;
		item.userData = m;
		item.srcX = tileId;
		item.srcY = layerId;
		item.posX = z;
		fillCommand(item);
		// Culling is set from cullMode even when the layer's transform is dirty, replacing what
		// fillCommand chose.
		item.indexOffset = cullMode;
		// Full tint alpha with priority 0 or 1 takes vertexCount 0 and the priority as shader
		// index; otherwise the blend mode is used, and shader 3 when culling is 0.
		if (!(item.matrix[3] < 1f) && m.priority < 2) {
			item.vertexCount = 0;
			item.shaderIndex = m.priority;
		} else {
			item.vertexCount = blendMode;
			if (item.indexOffset == 0) {
				item.shaderIndex = 3;
			}
		}
		switch (m.type) {
		case 3:
			// Adds the light position to the translation of viewProjection times the combined
			// matrix, then puts viewMatrix in front of it.
			Vector3 lightPos = getLight().getPosition();
			scratchMatrix.set(getTransformedMatrix());
			scratchMatrix.m03 += lightPos.x;
			scratchMatrix.m13 += lightPos.y;
			scratchMatrix.m23 += lightPos.z;
			item.transform.set(currentLayer.viewMatrix);
			item.transform.multiply(scratchMatrix);
			item.colorIndex = -95;
			break;
		case 7:
			// Below quality 1 type 7 is added as a normal command.
			if (GameLoop.getQuality() > 0) {
				initPostEffects();
				currentLayer.propagateCommand(item);
				if (item.vertexOffset == 0) {
					item.vertexOffset = 1;
				}
			}
			break;
		case 4:
			addPostCommand();
			EffectState sm = currentPipeline.nextBatch();
			// Row 2 gets the reciprocal of the real screen size, and colorIndex is shifted by
			// sortLayer, which addPostCommand has just set if it was 0.
			sm.setRow(2, 1.0f / Config.getInt("RealScreenW"), 1.0f / Config.getInt("RealScreenH"), 0, 0);
			item.batch = sm;
			item.colorIndex += currentLayer.sortLayer;
			break;
		}
		currentLayer.addCommand(item);
		// Type 8 also gets a visible second pass with vertexCount 1 and shader 2, copied from the
		// first command.
		boolean wantDup = m.type == 8;
		RenderCommand preCmd = item;
		if (wantDup) {
			item = obtainCommand();
			item.copyFrom(preCmd);
			item.vertexCount = 1;
			item.shaderIndex = 2;
			item.visible = true;
			currentLayer.addCommand(item);
		}
		// Opaque copy handed to the child layer
		if (m.type == 1 || wantDup) {
			// Only the vertexCount 0 path is copied, and only when renderLightPass has linked a
			// child layer.
			if (preCmd.vertexCount > 0) {
				return;
			}
			if (!currentLayer.hasTransform) {
				return;
			}
			item = obtainCommand();
			item.copyFrom(preCmd);
			item.transparent = false;
			item.vertexOffset = 0;
			currentLayer.passToChild(item);
		}
	}
}
