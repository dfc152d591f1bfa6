/*
 * Collects RenderCommands into a list, sorts them in finishFrame, and replays them in
 * renderCommands by dispatching on sortKey to shape, text, mesh, particle, stencil and framebuffer
 * drawing. The projection and view matrices are filled by setViewportSize, setupDefaultCamera,
 * applyProjection or applyCameraSize, and the transformDirty flag they set picks the comparator
 * used at sort time. Stencil clipping is kept as (ref, mask) int pairs on clipStack. pushClip and
 * popClip maintain the stack, and endStencil and applyStencil suspend and restore it around nested
 * or framebuffer passes. Renderers can be linked as parent and child to forward commands between
 * them.
 */
package app.render;

import app.GlContext;
import app.engine.Config;
import app.engine.GameLoop;
import app.engine.ParticleEmitter;
import app.engine.Shader2;
import app.engine.Sprite;
import app.engine.TextureImage;
import app.render2.NinePatch;
import app.render2.Shapes;
import app.render2.TextArea;
import app.render2.Texture;
import app.render2.TrailBatch;
import app.script.table.Matrix4;
import app.script.table.ObjectList;
import app.script.table.SortComparator;
import app.script.table.Vector3;
import app.script.table.Vector4;
import app.terrain.Camera;
import app.terrain.Frustum;
import java.util.Arrays;

public final class SceneRenderer {

    public static Matrix4 tmpMatrix = new Matrix4();

    /**
     * Keys compare in order: shaderIndex first, then colorIndex. The tie-break branch is chosen by
     * a's vertexCount alone. With a positive count, a zero vertexOffset beats a nonzero one, and
     * rotation decides last. Otherwise the target's hashCode and then srcX decide.
     */
    public static SortComparator opaqueComparator = new SortComparator() {

        @Override
        public boolean compare(Object a, Object b) {
            RenderCommand aa = (RenderCommand) a;
            RenderCommand bb = (RenderCommand) b;
            int x = aa.shaderIndex;
            int y = bb.shaderIndex;
            if (x < y) {
                return false;
            } else if (x > y) {
                return true;
            } else if (aa.vertexCount > 0) {
                x = aa.colorIndex;
                y = bb.colorIndex;
                if (x < y) {
                    return false;
                } else if (x > y) {
                    return true;
                } else if(aa.vertexOffset != 0) {
                    if (bb.vertexOffset == 0) {
                        return false;
                    }
                } else if (bb.vertexOffset != 0) {
                    return true;
                }
                return aa.rotation > bb.rotation;
            } else {
                x = aa.colorIndex;
                y = bb.colorIndex;
                if (x < y) {
                    return false;
                } else if (x > y) {
                    return true;
                } else {
                    x = aa.target.hashCode();
                    y = bb.target.hashCode();
                    if (x < y) {
                        return false;
                    } else if (x > y) {
                        return true;
                    } else {
                        return aa.srcX > bb.srcX;
                    }
                }
            }
        }
    };

    /**
     * Only textureId is compared unless the depth levels match. Further keys are compared only
     * when a is clipped and both blendModes share the same bits above the low 6, for example 64
     * and 100. Then blendMode, sortKey and target hashCode decide in turn. Every other case,
     * including a null target, returns false.
     */
    public static SortComparator alphaComparator = new SortComparator() {

        @Override
        public boolean compare(Object a, Object b) {
            RenderCommand ta = (RenderCommand) a;
            RenderCommand tb = (RenderCommand) b;
            int x;
            int y;
            x = ta.textureId;
            y = tb.textureId;
            if (x < y) {
                return false;
            } else if (x > y) {
                return true;
            } else if (ta.depthLevel != tb.depthLevel) {
                return false;
            } else if (ta.clipped) {
                x = ta.blendMode;
                y = tb.blendMode;
                if ((x >> 6) == (y >> 6)) {
                    if (x < y) {
                        return false;
                    } else if (x > y) {
                        return true;
                    } else {
                        x = ta.sortKey;
                        y = tb.sortKey;
                        if (x < y) {
                            return false;
                        } else if (x > y) {
                            return true;
                        } else {
                            Object xx = ta.target;
                            if (xx == null) {
                                return false;
                            }
                            Object yy = tb.target;
                            if (yy == null) {
                                return false;
                            } else {
                                return xx.hashCode() > yy.hashCode();
                            }
                        }
                    }
                }
            }
            return false;
        }
    };

    public Matrix4 projectionMatrix;

    public Matrix4 viewMatrix;

    public Matrix4 viewProjection;

    public Matrix4 combinedMatrix;

    public Frustum uniformBlock;

    public Camera camera;

    public Vector4 scrollOffset;

    public Matrix4 originOffset;

    public Vector4 viewportTransform;

    public int scissorDepth;

    public int sortLayer;

    public int[] clipStack;

    public int clipStackSize;

    public int clipLevel;

    public TrailBatch vertexBatch;

    public ObjectList commands;

    public boolean hasTransform;

    public boolean transformDirty;

    public boolean matricesReady;

    public Texture stencilTarget;

    public Matrix4 stencilView;

    public Texture maskTarget;

    public Matrix4 maskMatrix;

    public int capacity;

    public Matrix4[] transformStack;

    public int stackDepth;

    public Texture overlay;

    public SceneRenderer parent;

    public SceneRenderer child;

    /**
     * size is passed to the TrailBatch and recorded as capacity. Thirty-two transform matrices are
     * preallocated for pushTransform, and the clip stack starts with room for four pairs and grows
     * in pushClip.
     */
    public SceneRenderer(int size) {
        commands = new ObjectList();
        stackDepth = 0;
        projectionMatrix = new Matrix4();
        viewMatrix = new Matrix4();
        viewProjection = new Matrix4();
        combinedMatrix = new Matrix4();
        uniformBlock = new Frustum();
        camera = new Camera();
        scrollOffset = new Vector4();
        originOffset = new Matrix4();
        viewportTransform = new Vector4();
        stencilView = new Matrix4();
        maskMatrix = new Matrix4();
        transformStack = new Matrix4[32];
        clipStack = new int[8];
        clipStackSize = 0;
        vertexBatch = new TrailBatch(size);
        for (int i = 0; i < transformStack.length; i++) {
            transformStack[i] = new Matrix4();
        }
        this.capacity = size;
    }

    public static void applyCommandTransform(GlContext display, RenderCommand command) {
		// The command's target must be a Texture.
		Texture texture = (Texture) command.target;
		float x;
		float y;
		// Relative textures have the game offset removed from the model translation before the
		// command position is applied.
		if (texture.isRelative() && (GameLoop.getOffsetX() != 0 || GameLoop.getOffsetY() != 0)) {
			Matrix4 matrix = display.getModelMatrix();
			matrix.m03 -= GameLoop.getOffsetX();
			matrix.m13 -= GameLoop.getOffsetY();
			display.setModelMatrix(matrix);
		}
		display.setTranslation(command.posX, command.posY, 0);
		// The scale is divided by the game scale ratio when a resolution is set or the texture is
		// relative. Otherwise it stays 1. In both cases a visible command flips Y.
		if (GameLoop.getResolution() > 0 || texture.isRelative()) {
			display.setScale(
				texture.getScaleX() / GameLoop.getScaleRatio(), 
				(command.visible ? -1 : 1) * texture.getScaleY() / GameLoop.getScaleRatio(), 
				1
			);
		} else {
            display.setScale(1, (command.visible ? -1 : 1), 1);
		}
		// srcX selects the origin mode for both axes. A nonzero offset is applied with Y negated
		// to match the flip.
		x = TextureImage.originOffsetX(command.srcX, texture.getWidth());
		y = TextureImage.originOffsetY(command.srcX, texture.getHeight());
		if (x != 0 || y != 0) {
			display.setTranslation(x, -y, 0);
		}
		texture.drawRegion(display, command.srcY, command.srcW, command.srcH, command.frameIndex);
	}

    public static void renderToTexture(GlContext display, Texture texture) {
        // Quality below 1 skips the pass entirely.
        if (GameLoop.getQuality() < 1) {
            return;
        }
        // 36160 = GL_FRAMEBUFFER
        int defaultBuf = display.bindFramebuffer(36160, 0);
        int screenW = Config.screenWidth;
        int screenH = Config.screenHeight;
        display.pushViewport(0, 0, screenW, screenH);
        display.setOrtho(1, -1);
        display.setBlendState(1);
        display.setDepthState(0);
        // Stretches the texture over the whole screen. For example, 512x256 on a 1024x768 screen
        // scales by 2 and -3. The previously bound framebuffer is rebound afterwards.
        display.setScale((float) screenW / texture.getWidth(), -((float) screenH / texture.getHeight()), 1);
        texture.drawRegion(display, 0, 0, -1, -1);
        display.popViewport();
        display.bindFramebuffer(36160, defaultBuf);
    }

    public static void blitTexture(GlContext display, Texture texture, Texture src) {
        // An empty source is skipped. A kind-2 source gets only its depth cleared, and any other
        // kind is cleared to transparent black before the copy.
        if (src.size() == 0) {
            return;
        }
        src.beginRender(display);
        if (src.getKind() == 2) {
            // 256 = GL_DEPTH_BUFFER_BIT
            display.clear(256);
        } else {
            display.clearColor(0, 0, 0, 0);
            // 16384 = GL_COLOR_BUFFER_BIT
            display.clear(16384);
        }
        display.setOrtho(1, -1);
        display.setBlendState(0);
        display.setDepthState(0);
        display.setScale((float) src.getWidth() / texture.getWidth(), -((float) src.getHeight() / texture.getHeight()), 1);
        texture.drawRegion(display, 0, 0, -1, -1);
        src.endRender(display);
    }

    public void setViewportSize(int width, int height) {
        projectionMatrix.setOrtho(0, width, height, 0, 1, -1, true);
        viewMatrix.setIdentity();
        if (GameLoop.getResolution() > 0) {
            viewMatrix.scaleUnlessOne(GameLoop.getScaleRatio(), GameLoop.getScaleRatio(), 1);
        }
        // viewProjection keeps the inverse of the view matrix, which passToChild uses to leave
        // this renderer's view space.
        viewMatrix.inverse(viewProjection);
        combinedMatrix.set(viewMatrix);
        matricesReady = true;
        // A dirty transform makes finishFrame sort with alphaComparator.
        transformDirty = true;
    }

    public void renderCommands(GlContext display, Renderer out) {
        // prevDepth holds the previous command's vertexOffset, so a switch from nonzero to zero
        // can be detected.
        float prevDepth = 0;
        RenderCommand command;
        display.setProjectionMatrix(projectionMatrix);
        display.setViewMatrix(viewMatrix);
        camera.drawGizmo();
        // Only the top clip level installs this renderer as the render view.
        if (clipLevel == 0) {
            Shader2.setRenderView(this);
        }
        display.applyPendingState();
        float[] lastColor = null;
        boolean flush = false;
        float offset = 0;
        for (int i = 0; i < commands.size(); i++) {
            command = (RenderCommand) commands.get(i);
            Shader2.setEnabled(command.hasMatrix);
            // Without depth-texture support vertexOffset is forced to 0. With support, a batch at
            // version 1 forces it to 1, and any nonzero value forces indexOffset to 0.
            if (!GameLoop.isDepthTextureSupported()) {
                command.vertexOffset = 0;
            } else {
                EffectState index = command.batch;
                if (index != null && index.version == 1) {
                    command.vertexOffset = 1;
                }
                if (command.vertexOffset != 0) {
                    command.indexOffset = 0;
                }
            }
            // On leaving a nonzero-offset run, texture unit 6 is unbound and the overlay depth
            // texture is reattached. A flush is then requested for the next indexOffset change.
            if (prevDepth != 0 && command.vertexOffset == 0) {
                Shader2.getRenderer().unbindTextureUnit(display, 6);
                overlay.attachDepthTexture(display);
                flush = true;
            }
            prevDepth = command.vertexOffset;
            // White mode overwrites the command's own vertexCount, so the change persists on that
            // command.
            if (GameLoop.whiteMode) {
                display.setCullState(2);
                command.vertexCount = 2;
            }
            display.setModelMatrix(command.transform);
            // Compared by reference, so the colour is set again only when a different array
            // arrives.
            if (lastColor != command.matrix) {
                display.setColor(command.matrix);
                lastColor = command.matrix;
            }
            Shader2.setContext(command.batch);
            Shader2.setDebugMode(command.transparent);
            display.setBlendState(command.vertexCount);
            display.setDepthState(command.indexOffset);
            switch (command.sortKey) {
                case 10:
                    Shapes.drawRect(display, command.posX, command.posY, command.sizeX, command.sizeY, (command.visible ? 6 : 2));
                    break;
                case 11:
                    Shapes.drawArc(display, command.posX, command.posY, command.srcX, command.srcY, command.srcW, (command.visible ? 6 : 3));
                    break;
                case 12:
                    Shapes.drawLine(display, command.posX, command.posY, command.sizeX, command.sizeY, command.scaleX, command.scaleY);
                    break;
                case 13:
                    Shapes.drawBuffer(display, out.byteBuffer, command.srcX, (command.visible ? 4 : 2));
                    break;
                case 20:
                    ((NinePatch) command.userData).drawText(display, (TextureImage) command.target, (String) command.owner, command.srcX, command.visible, command.srcY, command.srcW);
                    break;
                case 21:
                    ((NinePatch) command.userData).drawAt(display, (TextureImage) command.target, command.posX, command.posY, command.srcX, command.visible);
                    break;
                case 22:
                    ((TextureImage) command.target).drawChildren(display, command.srcX, command.vertexOffset);
                    break;
                case 30:
                    ((TextArea) command.target).drawIcons(display, (TextureImage) command.userData, command.srcX, command.srcY);
                    break;
                case 31:
                    ((TextArea) command.target).drawText(display, command.srcX, command.srcY);
                    break;
                case 32:
                    ((Sprite) command.target).drawText(display, (String) command.userData, command.srcX, command.srcY, command.srcW, command.visible, command.srcH, command.frameIndex);
                    break;
                case 40:
                    renderMesh(display, out, command);
                    break;
                case 41:
                    ((ParticleEmitter) command.target).drawInstanced(display, out.floatView, (TextureImage) command.userData, command.srcX, command.vertexOffset);
                    break;
                case 42:
                    ((ParticleEmitter) command.target).drawBuffer(display, out.byteBuffer, (TextureImage) command.userData, command.srcX, command.visible);
                    break;
                case 51:
                    drawClipRect(display, command.posX, command.posY, command.sizeX, command.sizeY, command.srcX, command.srcY, command.srcW, command.srcH);
                    break;
                case 52:
                    display.beginStencilTest(command.srcX, command.srcY, command.srcW);
                    break;
                case 53:
                    pushClip(display, command.srcX, command.srcY);
                    break;
                case 54:
                    popClip(display);
                    break;
                case 55:
                    TrailBatch.drawVertices(display, (TextureImage) command.target, (float[]) command.userData, command.srcX);
                    break;
                case 60:
                    display.setBlendState(0);
                    display.applyPendingState();
                    endStencil(display);
                    // The nested layer is drawn with stencil testing suspended. The render view,
                    // gizmo and colour cache are then restored because that pass may change them.
                    out.drawLayer(display, (SceneRenderer) command.target, command.srcX);
                    applyStencil(display);
                    Shader2.setRenderView(this);
                    camera.drawGizmo();
                    lastColor = null;
                    break;
                case 61:
                    applyCommandTransform(display, command);
                    break;
                case 62:
                    endStencil(display);
                    renderToTexture(display, (Texture) command.target);
                    // After drawing to the default framebuffer, the Renderer is told its first
                    // layer has not yet been drawn.
                    out.firstLayerDrawn = false;
                    applyStencil(display);
                    break;
                case 63:
                    endStencil(display);
                    blitTexture(display, (Texture) command.target, (Texture) command.userData);
                    applyStencil(display);
                    break;
            }
            // The deferred flush happens on the first later command whose indexOffset differs from
            // the previous command's, and then clears.
            if (flush && offset != command.indexOffset) {
                display.flush();
                flush = false;
            }
            offset = command.indexOffset;
        }
    }

    public final void renderMesh(GlContext display, Renderer out, RenderCommand command) {
        Mesh model;
        Material ms;
        boolean async;
        int old;
        // Mesh rendering gets async only with a stencil target at clip level 0. A type-2 material
        // without a mask target turns async off. Otherwise the stencil and mask matrices are bound
        // to slots 1 and 2.
        async = (stencilTarget != null && clipLevel == 0);
        model = (Mesh) command.target;
        ms = (Material) command.userData;
        if (async) {
            if (maskTarget == null && ms.type == 2) {
                async = false;
            } else {
                display.setMatrix(1, stencilView);
                display.setMatrix(2, maskMatrix);
            }
        }
        old = (command.visible ? 1 : 0);
        model.render(display, out.floatView, command.srcX, command.srcY, ms, command.posX, command.vertexOffset, async, clipLevel, old);
        // Resets culling, which white mode may have changed in renderCommands.
        display.setCullState(0);
    }

    public void finishFrame() {
        // Linked renderers are finished first and then unlinked, so a second call does not revisit
        // them.
        if (parent != null) {
            parent.finishFrame();
            parent = null;
        }
        if (child != null) {
            child.finishFrame();
            child = null;
        }
        if (!transformDirty) {
            commands.sort(0, commands.size(), opaqueComparator);
        } else {
            commands.sort(0, commands.size(), alphaComparator);
        }
    }

    public void addCommand(RenderCommand command) {
        commands.add(command);
    }

    public void applyProjection(Camera value) {
        int[] screen = GameLoop.getScreenSize();
        // Aspect ratios in [1, 1.333) widen the caller's fov by 1.333/ratio. For example, 1.25
        // multiplies it by about 1.066. Only the copy held here is changed, not the caller's Camera.
        float ratio = (((float) screen[2]) / screen[3]);
        camera.copyFrom(value);
        if (ratio >= 1.0f && ratio < 1.333f) {
            camera.setFov(camera.getFov() * 1.333f / ratio);
        }
        camera.applyProjection(projectionMatrix, viewMatrix, screen[2], screen[3]);
        // A non-positive fov on the caller's camera applies updateCamera's scale to the view
        // before the frustum is built from projection times view.
        if (value.getFov() <= 0) {
            updateCamera();
        }
        uploadMatrices();
        updateViewport();
        viewMatrix.inverse(viewProjection);
        combinedMatrix.set(viewMatrix);
        matricesReady = true;
        // A clean transform makes finishFrame sort with opaqueComparator.
        transformDirty = false;
    }

    /**
     * Like applyProjection, but with an explicit size and no aspect widening. At clip level 1 the
     * fov scaling is skipped.
     */
    public void applyCameraSize(Camera value, int width, int height) {
        camera.copyFrom(value);
        camera.applyProjection(projectionMatrix, viewMatrix, width, height);
        if (clipLevel != 1 && value.getFov() <= 0) {
            updateCamera();
        }
        uploadMatrices();
        updateViewport();
        viewMatrix.inverse(viewProjection);
        combinedMatrix.set(viewMatrix);
        matricesReady = true;
        transformDirty = false;
    }

    /**
     * 当前后两个 RenderCommand 类型、target、transparent 相同时，按类型比较其余参数并据此设置 hasMatrix（类型 30、31 不做处理）。
     */
    public void computeBatching() {
        RenderCommand previous, command;
        // Each command is compared only with its predecessor. Pairs that fail the sortKey, target
        // or transparent checks keep their existing hasMatrix, which renderCommands passes to
        // Shader2.setEnabled.
        for (int i = 1; i < commands.size(); i++) {
            previous = (RenderCommand) commands.get(i - 1);
            command = (RenderCommand) commands.get(i);
            if (previous.sortKey == command.sortKey) {
                if (previous.target == command.target && previous.transparent == command.transparent) {
                    switch (previous.sortKey) {
                        case 30:
                        case 31:
                            break;
                        case 32:
                            command.hasMatrix = (previous.srcY == command.srcY && previous.srcW == command.srcW && previous.srcH == command.srcH && previous.visible == command.visible);
                            break;
                        default:
                            command.hasMatrix = (previous.batch == command.batch && previous.vertexOffset == command.vertexOffset);
                            break;
                    }
                }
            }
        }
    }

    public void propagateCommand(RenderCommand command) {
        // Does nothing when no parent is linked.
        if (parent != null) {
            parent.addCommand(command);
        }
    }

    public final void uploadMatrices() {
        // Uses the shared static tmpMatrix as scratch for projection times view.
        tmpMatrix.set(projectionMatrix);
        tmpMatrix.multiply(viewMatrix);
        uniformBlock.setFromMatrix(tmpMatrix);
    }

    public final void updateCamera() {
        Vector3 v = camera.getTarget();
        float delta = camera.getFov();
        // A fov of 0 uses the scale ratio as is, and a negative fov uses its magnitude. For
        // example, fov -2 with ratio 1 gives scale 2 and delta 1, so the view is translated by
        // -target.x and -target.z before scaling.
        float scale = (delta == 0 ? 1 : -delta) * GameLoop.getScaleRatio();
        delta = scale - 1;
        viewMatrix.translate(-delta * v.x, 0, -delta * v.z);
        viewMatrix.scaleUnlessOne(scale, scale, scale);
    }

    public final void updateViewport() {
        float z1 = camera.getNearPlane();
        float z2 = camera.getFarPlane();
        // With near 1 and far 100, the ratio is 100, a = -49.5 and b = 50.5. The transform then
        // stores -49.5, 50.5, -0.495 and 0.505.
        z1 = z2 / z1;
        float a = (1 - z1) / 2;
        float b = (z1 + 1) / 2;
        viewportTransform.set(a, b, a / z2, b / z2);
    }

    public void setupDefaultCamera() {
        int[] screen = GameLoop.getScreenSize();
        projectionMatrix.setOrtho(0, screen[2], screen[3], 0, 1, -1, true);
        viewMatrix.setIdentity();
        // The game offset is translated before the scale ratio is applied.
        if (GameLoop.getOffsetX() != 0 || GameLoop.getOffsetY() != 0) {
            viewMatrix.translate(GameLoop.getOffsetX(), GameLoop.getOffsetY(), 0);
        }
        viewMatrix.scaleUnlessOne(GameLoop.getScaleRatio(), GameLoop.getScaleRatio(), 1);
        viewMatrix.inverse(viewProjection);
        combinedMatrix.set(viewMatrix);
        matricesReady = true;
        transformDirty = true;
    }

    public void pushTransform() {
        Matrix4[] values = transformStack;
        // Beyond 32 saved transforms the push does nothing, and popTransform ignores an empty
        // stack.
        if (stackDepth < values.length) {
            values[stackDepth++].set(combinedMatrix);
        }
    }

    public void popTransform() {
        if (stackDepth > 0) {
            combinedMatrix.set(transformStack[--stackDepth]);
        }
    }

    public void passToChild(RenderCommand command) {
        if (child != null) {
            // Rewrites command.transform in place. The inverse of this view moves it out of this
            // renderer's space, and the child's view then moves it into the child's space.
            viewProjection.multiply(command.transform, tmpMatrix);
            child.viewMatrix.multiply(tmpMatrix, command.transform);
            child.addCommand(command);
        }
    }

    /**
     * Clears per-frame state and links but keeps the matrices and vertexBatch. Only m30, m31 and
     * scrollOffset.x are zeroed there.
     */
    public void reset() {
        overlay = null;
        commands.clear();
        stackDepth = 0;
        scissorDepth = 0;
        sortLayer = 0;
        clipStackSize = 0;
        clipLevel = 0;
        child = null;
        parent = null;
        stencilTarget = null;
        maskTarget = null;
        hasTransform = false;
        matricesReady = false;
        originOffset.m31 = originOffset.m30 = 0;
        scrollOffset.x = 0;
    }

    public final void drawClipRect(GlContext display, float x, float y, float width, float height, int stencilFunc, int stencilRef, int stencilMask, int stencilWriteMask) {
        // A negative width or height means pop the current clip instead. Otherwise the rectangle
        // is drawn into the stencil with the shader disabled, and the new ref and write mask are
        // pushed.
        if (width >= 0 && height >= 0) {
            display.beginStencilTest(stencilFunc, stencilRef, stencilMask);
            Shader2.setEnabled(false);
            Shapes.drawRect(display, x, y, width, height, 6);
            pushClip(display, stencilRef, stencilWriteMask);
        } else {
            popClip(display);
        }
    }

    public final void applyStencil(GlContext display) {
        // Re-enables the test and reapplies the innermost (ref, mask) pair after a pass that
        // suspended it.
        if (clipStackSize >= 2) {
            // 2960 = GL_STENCIL_TEST
            display.enableIfDisabled(2960);
            display.beginStencilWrite(clipStack[clipStackSize - 2], clipStack[clipStackSize - 1]);
        }
    }

    public final void endStencil(GlContext display) {
        if (clipStackSize >= 2) {
            // 2960 = GL_STENCIL_TEST
            display.disableIfEnabled(2960);
        }
    }

    public final void pushClip(GlContext display, int ref, int mask) {
        // Grows to double plus 2, so 8 becomes 18, keeping room for whole pairs.
        if (clipStackSize + 2 > clipStack.length) {
            clipStack = Arrays.copyOf(clipStack, clipStack.length * 2 + 2);
        }
        clipStack[clipStackSize++] = ref;
        clipStack[clipStackSize++] = mask;
        display.beginStencilWrite(ref, mask);
    }

    public final void popClip(GlContext display) {
        // Popping an empty stack is ignored. When no pair remains afterwards the stencil test is
        // disabled, and otherwise the enclosing pair is reapplied.
        if (clipStackSize >= 2) {
            clipStackSize -= 2;
        }
        if (clipStackSize >= 2) {
            display.beginStencilWrite(clipStack[clipStackSize - 2], clipStack[clipStackSize - 1]);
        } else {
            display.disableStencilTest();
        }
    }
}
