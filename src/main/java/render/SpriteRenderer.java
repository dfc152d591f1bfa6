/*
 * Issues draw calls for quads, fonts, particles, trails, shadows, shapes and multi-pass materials
 * through a GlContext, and caches the bound program, vertex buffers, vertex-array state and
 * texture units so that repeated binds are skipped. Each draw method first picks a program by name
 * plus a flag set built from the render view and the effect. useProgram then copies that program's
 * attribute and uniform locations from a per-program cache into the renderer's fields, which the
 * buffer binders and validateData read afterwards. Uniforms are set next and textures are bound
 * from effect.indices. Geometry is supplied either by the per-attribute binders or, when vertex
 * array objects exist, by a single bindState call. The cached fields record only what this class
 * sent, so a bind made elsewhere is not seen until resetState or resetAll clears them.
 */
package render;

import app.GlContext;

import app.render.EffectState;
import app.render.Material;
import app.render.PooledEffect;
import app.render.SceneRenderer;

import app.script.table.BoundedMap;
import app.script.table.IntKey;
import app.script.table.Matrix4;
import app.script.table.Vector4;

import app.engine.Config;
import app.engine.GameLoop;
import app.engine.Shader2;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public abstract class SpriteRenderer {
    /**
     * Counts of actual texture and program binds, shared by every instance and incremented only
     * when a bind is really issued.
     */
    public static int textureBinds = 0;
    public static int programBinds = 0;
    /**
     * Six rows of attribute name and index string, filled by initAttributeNames; each row stays
     * null until that method runs.
     */
    public static final String[][] attributeNames = new String[6][];
    /**
     * drawParticles indexes this as a display choice (0 or 2) plus a color choice (0 or 1).
     */
    public static String[] particleShaderNames = {"particle20", "particle21", "particle30", "particle31"};
    /**
     * Uploaded to the camera-position uniform only when useProgram switches to a different
     * program, so values set after a switch reach the shader only on the next switch.
     */
    public static float[] uniformValues = new float[4];
    /**
     * Maps a program id to its ProgramEntry; lookups go through cacheKeyFactory instead of
     * building a new key on each call.
     */
    public BoundedMap programCache = new BoundedMap();
    public IntKey cacheKeyFactory = new IntKey(0);
    /**
     * Last texture id bound on each of the eight units; zero means nothing is known to be bound
     * there.
     */
    public int[] boundTextures = new int[8];
    /**
     * Compared with the requested program; resetAll sets it to -1 so that the next useProgram
     * always binds.
     */
    public int currentProgram;
    /**
     * Last buffer id given to each attribute; zero makes the next bind call with a nonzero id
     * issue the pointer again.
     */
    public int boundVertexVbo = 0;
    public int boundCoordVbo = 0;
    public int boundNormalVbo = 0;
    public int boundTanVbo = 0;
    public int boundColorVbo = 0;
    public int boundBoneVbo = 0;
    public int boundIndexBuffer = 0;
    /**
     * Last vertex-array id bound; -1 means unknown, so the next bindState call with any other id
     * binds.
     */
    public int boundState = -1;
    /**
     * Copied from the current program's ProgramEntry; a negative value means the program lacks
     * that input, and the matching bind or upload is skipped.
     */
    public int cameraPosLocation;
    public int vec4ArrayLocation;
    public int vertexLocation;
    public int coordLocation;
    public int normalLocation;
    public int tanLocation;
    public int colorLocation;
    public int boneLocation;

    /**
     * getShaderId and getProgramId AND their flag set with this mask before compiling, so any bit
     * outside it is cleared and a subclass limits which variants are requested.
     */
    public abstract int getFlagMask();

    /**
     * Writes into the shared static array, so every instance sees the new values.
     */
    public static void setUniformValues(float x, float y, float z, float w) {
        float[] values = uniformValues;
        values[0] = x;
        values[1] = y;
        values[2] = z;
        values[3] = w;
    }

    public void useProgram(GlContext gl, int program) {
        if (this.currentProgram == program) {
            return;
        }
        this.currentProgram = program;
        gl.useProgram(program);
        programBinds++;
        // Attribute and uniform locations are looked up once per program
        ProgramEntry entry = (ProgramEntry) this.programCache.get(this.cacheKeyFactory.setValue(program));
        if (entry == null) {
            entry = new ProgramEntry(gl, program);
            // A fresh IntKey is stored, not cacheKeyFactory, which goes through setValue again on
            // every lookup.
            this.programCache.put(new IntKey(program), entry);
        }
        // Copying runs on cache hits too, because the renderer's fields hold only the locations of
        // the program used most recently.
        entry.applyTo(this);
        int location = this.cameraPosLocation;
        // Skipped when the program reports a negative location for the camera uniform.
        if (location >= 0) {
            gl.uniform4fv(location, 1, uniformValues, 0);
        }
    }

    public void drawArrays(GlContext gl, int mode, int first) {
        // Always draws exactly four vertices, starting at first.
        gl.drawArrays(mode, first, 4);
    }

    public void drawSimple(GlContext gl, int state, int vertexVbo, int count) {
        // Without vertex array objects only the vertex attribute is pointed at vertexVbo, with
        // four components; otherwise the given state carries all attribute setup.
        if (!GlContext.hasVertexArrayObjects) {
            this.bindVertexBuffer(gl, vertexVbo, 4);
        } else {
            this.bindState(gl, state);
        }

        gl.drawArrays(4, 0, count);
    }

    public void drawQuad(GlContext gl, PooledEffect effect) {
        EffectState context = Shader2.getContext();
        // A current EffectState with a name replaces the default "quadrangle" program and also
        // supplies argument 0 from its first row.
        if (context != null && context.name != null) {
            this.useProgram(gl, this.getShaderId(gl, context.name, effect));
            gl.setArg(0, context.rows[0]);
        } else {
            this.useProgram(gl, this.getShaderId(gl, "quadrangle", effect));
        }

        this.bindTextures(gl, effect);
        if (!GlContext.hasVertexArrayObjects) {
            this.bindVertexBuffer(gl, effect.frame, 4);
        } else {
            this.bindState(gl, effect.endAngle);
        }

        // Here effect.group is the vertex count.
        gl.drawArrays(4, 0, effect.group);
    }

    public void drawStandard(GlContext gl, PooledEffect effect) {
        EffectState context = Shader2.getContext();
        if (context != null && context.name != null) {
            this.useProgram(gl, this.getShaderId(gl, context.name, effect));
            context.applyTo(gl, effect);
        } else {
            this.useProgram(gl, this.getShaderId(gl, "standard", effect));
        }

        this.setFrameUniforms(gl, effect);
        // With vertex array objects, state 0 is bound and the vertex attribute enabled on it,
        // because this vertex data comes from client memory rather than from a prepared state.
        if (GlContext.hasVertexArrayObjects) {
            this.bindState(gl, 0);
            gl.enableVertexAttrib(this.vertexLocation);
        }

        // Clearing the array-buffer binding makes the next pointer read from effect.byteBuffer;
        // boundVertexVbo is zeroed so that a later bindVertexBuffer binds again instead of
        // trusting a stale cache.
        gl.bindBuffer(34962, 0);
        gl.vertexAttribPointerBuffer(this.vertexLocation, 4, 5126, false, 0, effect.byteBuffer);
        this.boundVertexVbo = 0;
        this.bindTextures(gl, effect);
        // In white mode, argument 5 is (1,0,0,0) only around this draw and is reset to zeros
        // afterwards, so later draws are unaffected.
        if (GameLoop.whiteMode) {
            gl.setArgValue(5, 1.0F, 0.0F, 0.0F, 0.0F);
        }

        // Mode, first vertex and vertex count come from layer, priority and group.
        gl.drawArrays(effect.layer, effect.priority, effect.group);
        if (GameLoop.whiteMode) {
            gl.setArgValue(5, 0.0F, 0.0F, 0.0F, 0.0F);
        }

    }

    public void drawShadow(GlContext gl, PooledEffect effect) {
        this.useProgram(gl, this.getProgramId(gl, "shadowf", effect));
        // Uploads ceil(index / 4) vectors of four floats from effect.positions; index 10 gives 3
        // vectors, which is 12 floats.
        gl.uniform4fv(this.vec4ArrayLocation, (int) Math.ceil(effect.index / 4.0), effect.positions, 0);
        gl.setArgValue(3, 0.0F, 0.0F, 0.0F, 0.0F);
        this.bindTextures(gl, effect);
        if (!GlContext.hasVertexArrayObjects) {
            this.bindVertexBuffer(gl, effect.frame, 3);
            this.bindCoordBuffer(gl, effect.lifeTime, 2);
            this.bindIndexBuffer(gl, effect.indexBuffer);
        } else {
            this.bindState(gl, effect.endAngle);
        }

        // Uses integer division: index 10 gives 10 / 4 = 2, then 2 * 6 = 12 indices.
        gl.drawElements(4, effect.index / 4 * 6, 5123, 0);
    }

    public void drawShape(GlContext gl, PooledEffect effect, int size) {
        // When Shader2 reports enabled, the current program and vertex-array state stay as they
        // are, and only the client-side vertex pointer below changes.
        if (!Shader2.isEnabled()) {
            this.useProgram(gl, this.getShaderId(gl, "shape", effect));
            if (GlContext.hasVertexArrayObjects) {
                this.bindState(gl, 0);
                gl.enableVertexAttrib(this.vertexLocation);
            }
        }

        gl.bindBuffer(34962, 0);
        this.boundVertexVbo = 0;
        // size is the number of components per vertex, read tightly packed from effect.byteBuffer.
        gl.vertexAttribPointerBuffer(this.vertexLocation, size, 5126, false, 0, effect.byteBuffer);
        gl.drawArrays(effect.layer, effect.priority, effect.group);
    }

    public void drawParticles(GlContext gl, PooledEffect effect) {
        // displayMode 1 with mappingMode 0 gives index 2 + 0 = 2, which selects "particle30".
        int mode = effect.displayMode == 0 ? 0 : 2;
        int colorVariant = effect.mappingMode == 0 ? 0 : 1;
        this.useProgram(gl, this.getShaderId(gl, particleShaderNames[mode + colorVariant], effect));
        Matrix4 descriptor = effect.descriptor;
        if (descriptor != null) {
            gl.setMatrix(1, descriptor);
        }

        this.setFrameUniforms(gl, effect);
        this.applyEffectParams(gl, effect);
        this.bindTextures(gl, effect);
        if (!GlContext.hasVertexArrayObjects) {
            this.bindVertexBuffer(gl, effect.frame, 4);
        } else {
            this.bindState(gl, effect.endAngle);
        }

        // Each batch: quad count followed by its uniform vectors
        FloatBuffer data = effect.vertexBuffer;
        ((Buffer) data).position(effect.index);
        // The float at effect.index holds the batch count; every count is stored as a float and
        // truncated to int.
        int batchCount = (int) data.get();

        for (int batch = 0; batch < batchCount; ++batch) {
            int quadCount = (int) data.get();
            // Each quad takes three vectors, plus eight more per batch; 2 quads give 14 vectors,
            // which fill 56 floats, and 12 vertices are drawn.
            int vectorCount = quadCount * 3 + 8;
            int next = data.position() + vectorCount * 4;
            // next is computed before the upload and set afterwards, so the walk does not depend
            // on whether the upload moves the buffer position.
            gl.uniform4fvBuffer(this.vec4ArrayLocation, vectorCount, data);
            gl.drawArrays(4, 0, quadCount * 6);
            ((Buffer) data).position(next);
        }

    }

    public void drawQuadrangle(GlContext gl, PooledEffect effect) {
        EffectState context = Shader2.getContext();
        if (context != null && context.name != null) {
            // Unlike drawQuad, this path uses getProgramId, which adds the skin, priority and
            // finished bits to the flags.
            this.useProgram(gl, this.getProgramId(gl, context.name, effect));
            context.applyTo(gl, effect);
        } else {
            this.useProgram(gl, this.getProgramId(gl, "quadrangle", effect));
        }

        this.setFrameUniforms(gl, effect);
        this.applyEffectParams(gl, effect);
        this.bindTextures(gl, effect);
        if (!GlContext.hasVertexArrayObjects) {
            this.bindVertexBuffer(gl, effect.frame, 4);
        } else {
            this.bindState(gl, effect.endAngle);
        }

        // Draws four vertices with mode effect.layer, starting at effect.priority.
        gl.drawArrays(effect.layer, effect.priority, 4);
    }

    public void drawFont(GlContext gl, PooledEffect effect) {
        // A nonzero texture on unit 4 switches the program from "font01" to "font23".
        int variant = effect.indices[4] == 0 ? 0 : 1;
        this.useProgram(gl, this.getShaderId(gl, variant == 0 ? "font01" : "font23", effect));
        gl.setArg(0, effect.colorA);
        gl.setArg(1, effect.colorB);
        this.bindTextures(gl, effect);
        if (!GlContext.hasVertexArrayObjects) {
            this.bindVertexBuffer(gl, effect.frame, 4);
        } else {
            this.bindState(gl, effect.endAngle);
        }

        if (GameLoop.whiteMode) {
            gl.setArgValue(5, 1.0F, 0.0F, 0.0F, 0.0F);
        }

        gl.drawArrays(4, 0, effect.group);
        if (GameLoop.whiteMode) {
            gl.setArgValue(5, 0.0F, 0.0F, 0.0F, 0.0F);
        }

    }

    public void drawTrail(GlContext gl, PooledEffect effect) {
        // A positive second component of colorA selects "trail_t".
        this.useProgram(gl, this.getShaderId(gl, effect.colorA[1] > 0.0F ? "trail_t" : "trail", effect));
        this.setFrameUniforms(gl, effect);
        this.applyEffectParams(gl, effect);
        // The coordinate attribute enabled here on state 0 is disabled again after the draw, so
        // drawStandard and drawShape, which enable only the vertex attribute on state 0, do not
        // inherit it.
        if (GlContext.hasVertexArrayObjects) {
            this.bindState(gl, 0);
            if (this.coordLocation >= 0) {
                gl.enableVertexAttrib(this.coordLocation);
            }

            gl.enableVertexAttrib(this.vertexLocation);
        }

        if (gl.hasArgLoc(0)) {
            gl.setArg(0, effect.colorA);
        }

        gl.bindBuffer(34962, 0);
        // Both cached ids are cleared because the array-buffer binding was just set to zero.
        this.boundVertexVbo = 0;
        this.boundCoordVbo = 0;
        this.bindTextures(gl, effect);
        // Interleaved data: 32-byte stride, coordinates at byte offset 16
        if (this.coordLocation >= 0) {
            // The position moves 16 bytes forward only while the coordinate pointer is set and is
            // then restored, so the vertex pointer starts at the original position.
            int position = effect.byteBuffer.position();
            ((Buffer) effect.byteBuffer).position(position + 16);
            gl.vertexAttribPointerBuffer(this.coordLocation, 4, 5126, false, 32, effect.byteBuffer);
            ((Buffer) effect.byteBuffer).position(position);
        }

        gl.vertexAttribPointerBuffer(this.vertexLocation, 4, 5126, false, 32, effect.byteBuffer);
        gl.drawArrays(5, 0, effect.group);
        if (GlContext.hasVertexArrayObjects && this.coordLocation >= 0) {
            gl.disableVertexAttrib(this.coordLocation);
        }

    }

    /**
     * Sets argument 1 to (1/width, 1/height, phase, effect.time). When the program uses texture
     * unit 6, it also sets argument 2 from the view transform and stores a texture id in
     * effect.indices[6]. Callers run it before bindTextures, so that id is bound on unit 6 in the
     * same draw.
     */
    public void setFrameUniforms(GlContext gl, PooledEffect effect) {
        SceneRenderer view = Shader2.getRenderView();
        if (gl.hasArgLoc(1)) {
            // Float division followed by a remainder: 4096 / 30 gives 136.53 and stays below 300,
            // while 18000 / 30 = 600 wraps to 0.
            float phase = (float) Config.maxTextureSize / Config.framesPerSecond % 300.0F;
            float[] size = effect.colors;
            // Without effect.colors the overlay size is used; an overlay 800 wide gives 0.00125 as
            // the first component.
            if (size == null) {
                gl.setArgValue(1, 1.0F / view.overlay.getWidth(), 1.0F / view.overlay.getHeight(), phase, effect.time);
            } else {
                gl.setArgValue(1, 1.0F / size[0], 1.0F / size[1], phase, effect.time);
            }
        }
        if (gl.hasTextureLoc(6)) {
            Vector4 params = view.viewportTransform;
            gl.setArgValue(2, params.x, params.y, params.z, params.w);
            effect.indices[6] = view.overlay.measure(gl);
        }
    }

    /**
     * Matrix argument 0 is set only when originOffset has a positive m30 or m31, the same tests
     * that add bits 64 and 32 in getShaderId and getProgramId.
     */
    public void applyEffectParams(GlContext gl, PooledEffect effect) {
        Matrix4 offset = Shader2.getRenderView().originOffset;
        if (offset.m30 > 0.0F || offset.m31 > 0.0F) {
            gl.setMatrix(0, offset);
        }
    }

    /**
     * With wrap set, returns the remainder after division by 1, which keeps the sign: 1.75 gives
     * 0.75 and -1.25 gives -0.25. Otherwise it clamps to the range -2 to 2, so 3.5 gives 2.0.
     */
    public final float wrapOrClampValue(float value, boolean wrap) {
        if (wrap) {
            return value % 1.0F;
        }
        if (value < -2.0F) {
            return -2.0F;
        }
        if (value > 2.0F) {
            return 2.0F;
        }
        return value;
    }

    /**
     * Attribute slots 0 to 5 are filled in order, each with its name and its index written as a
     * string.
     */
    public static void initAttributeNames() {
        attributeNames[0] = new String[]{"att_Vertex", "0"};
        attributeNames[1] = new String[]{"att_Coord", "1"};
        attributeNames[2] = new String[]{"att_Normal", "2"};
        attributeNames[3] = new String[]{"att_Tan", "3"};
        attributeNames[4] = new String[]{"att_Color", "4"};
        attributeNames[5] = new String[]{"att_Bone", "5"};
    }

    /**
     * Sets material and frame arguments for the program that drawPasses already chose, binds
     * textures and geometry, then draws either one indexed range or a series of skinned batches.
     */
    public void drawPass(GlContext gl, PooledEffect effect) {
        EffectState context = Shader2.getContext();
        Material material = effect.target;
        // Wrapping applies only to materials with flags 0, and it is turned off when either light
        // value is nonzero and texture 0 is valid.
        boolean wrap = material.flags == 0;
        if ((material.lightScale != 0.0F || material.lightBias != 0.0F) && material.textures[0].isValid()) {
            wrap = false;
        }

        if (gl.hasArgLoc(0)) {
            gl.setArg(0, material.colors);
        }

        float speed = effect.speed;
        // Each light value is multiplied by effect.speed first: lightScale 0.5 at speed 5 gives
        // 2.5, which wraps to 0.5 or clamps to 2.0. A zero light value stays 0.
        float scale = material.lightScale != 0.0F ? this.wrapOrClampValue(material.lightScale * speed, wrap) : 0.0F;
        float bias = material.lightBias != 0.0F ? this.wrapOrClampValue(material.lightBias * speed, wrap) : 0.0F;
        gl.setArgValue(3, scale, bias, speed, effect.offset);
        this.setFrameUniforms(gl, effect);
        this.applyEffectParams(gl, effect);
        if (context != null) {
            context.applyTo(gl, effect);
        }

        this.bindTextures(gl, effect);
        // validateData runs only on osType 0 without vertex array objects, after textures are
        // bound and before any buffer is bound.
        if (Config.osType == 0 && !GlContext.hasVertexArrayObjects) {
            this.validateData(effect);
        }

        if (!GlContext.hasVertexArrayObjects) {
            this.bindVertexBuffer(gl, effect.frame, 3);
            // The coordinate pointer has effect.repeat * 2 components per vertex.
            this.bindCoordBuffer(gl, effect.lifeTime, effect.repeat * 2);
            this.bindNormalBuffer(gl, effect.normalVbo);
            this.bindTanBuffer(gl, effect.spawnRate);
            this.bindColorBuffer(gl, effect.endScale);
            this.bindIndexBuffer(gl, effect.indexBuffer);
            this.bindBoneBuffer(gl, effect.startAngle);
        } else {
            this.bindState(gl, effect.endAngle);
        }

        // In white mode, materials with priority below 2 draw with depth state 1 and depth writes
        // on; writes are switched off again after the draw.
        if (GameLoop.whiteMode && effect.target.priority < 2) {
            gl.setDepthState(1);
            gl.setDepthMask(true);
        }

        // startAngle is also the bone buffer id; zero selects one draw of effect.group indices at
        // offset effect.priority.
        if (effect.startAngle == 0) {
            gl.drawElements(4, effect.group, 5123, effect.priority);
        } else {
            // Skinned meshes are drawn in batches, each with its own bone vectors
            FloatBuffer data = effect.vertexBuffer;
            ((Buffer) data).position(effect.index);
            int batchCount = (int) data.get();

            for (int batch = 0; batch < batchCount; ++batch) {
                int offset = (int) data.get();
                int count = (int) data.get();
                int boneCount = (int) data.get();
                // Each batch record holds offset, count and bone count, followed by three vectors
                // per bone; 4 bones give 12 vectors, or 48 floats, before the next record.
                int next = data.position() + boneCount * 12;
                gl.uniform4fvBuffer(this.vec4ArrayLocation, boneCount * 3, data);
                gl.drawElements(4, count, 5123, offset);
                ((Buffer) data).position(next);
            }
        }

        if (GameLoop.whiteMode && effect.target.priority < 2) {
            gl.setDepthMask(false);
        }

    }

    /**
     * Throws for the first attribute the current program uses (location not -1) whose buffer id on
     * the effect is zero, checking vertex, coord, normal, tan, color and then bone.
     */
    public final void validateData(PooledEffect effect) {
        if (this.vertexLocation != -1 && effect.frame == 0) {
            throw new RuntimeException("Need vertex data");
        }
        if (this.coordLocation != -1 && effect.lifeTime == 0) {
            throw new RuntimeException("Need coord data");
        }
        if (this.normalLocation != -1 && effect.normalVbo == 0) {
            throw new RuntimeException("Need normal data");
        }
        if (this.tanLocation != -1 && effect.spawnRate == 0) {
            throw new RuntimeException("Need tan data");
        }
        if (this.colorLocation != -1 && effect.endScale == 0) {
            throw new RuntimeException("Need color data");
        }
        if (this.boneLocation != -1 && effect.startAngle == 0) {
            throw new RuntimeException("Need bone data");
        }
    }

    /**
     * Forgets the cached buffer and vertex-array bindings but keeps the texture and program
     * caches.
     */
    public void resetState() {
        this.boundVertexVbo = 0;
        this.boundCoordVbo = 0;
        this.boundNormalVbo = 0;
        this.boundTanVbo = 0;
        this.boundColorVbo = 0;
        this.boundBoneVbo = 0;
        this.boundIndexBuffer = 0;
        this.boundState = -1;
    }

    /**
     * Chooses the program from the material name once, then runs drawPass once or twice under
     * different cull, depth and color-mask settings.
     */
    public void drawPasses(GlContext gl, PooledEffect effect) {
        Material material = effect.target;
        this.useProgram(gl, this.getProgramId(gl, material.name, effect));
        // Priority 2 draws the same pass twice, first with cull state 1 and then with cull state
        // 2.
        if (material.priority == 2) {
            gl.setCullState(1);
            this.drawPass(gl, effect);
            gl.setCullState(2);
            this.drawPass(gl, effect);
        } else {
            float[] color = gl.getColor();
            // An alpha below 1 in the context's current color selects the two-pass path.
            if (color[3] < 1.0F) {
                // Translucent: depth-only pass first, then the color pass
                gl.setColorMask(false, false, false, false);
                gl.setCullState(0);
                gl.setDepthState(1);
                gl.setDepthMask(true);
                this.drawPass(gl, effect);
                // Depth writes are off for the color pass and stay off on return.
                gl.setDepthMask(false);
                gl.setColorMask(true, true, true, true);
                this.drawPass(gl, effect);
            } else {
                // Materials with group above 0 use cull state 0; all others use cull state 2.
                gl.setCullState(material.group > 0 ? 0 : 2);
                if (material.layer != 5) {
                    this.drawPass(gl, effect);
                } else {
                    gl.setColorMask(false, false, false, false);
                    this.drawPass(gl, effect);
                    gl.setColorMask(true, true, true, true);
                }
            }

        }
    }

    /**
     * Adds 64 for a positive m30, 32 for a positive m31, 8 when the absolute effect time exceeds 1
     * and 2 in debug mode. It then masks the result and asks Shader2 for that variant; all four
     * cases give 64 | 32 | 8 | 2 = 106.
     */
    public int getShaderId(GlContext gl, String name, PooledEffect effect) {
        SceneRenderer view = Shader2.getRenderView();
        int flags = 0;
        Matrix4 offset = view.originOffset;
        int withOffsetX = flags | (offset.m30 > 0.0F ? 64 : 0);
        int withOffsetY = withOffsetX | (offset.m31 > 0.0F ? 32 : 0);
        int withTime = withOffsetY | (Math.abs(effect.time) > 1.0F ? 8 : 0);
        int withDebug = withTime | (Shader2.isDebugMode() ? 2 : 0);
        return Shader2.compileShader(gl, name, withDebug & this.getFlagMask());
    }

    /**
     * Extends the getShaderId flags with 128 for a positive startAngle, 16 for a target with
     * priority 1 and 4 for a finished effect. A null target only leaves bit 16 clear.
     */
    public int getProgramId(GlContext gl, String name, PooledEffect effect) {
        SceneRenderer view = Shader2.getRenderView();
        int flags = 0;
        flags |= effect.startAngle > 0 ? 128 : 0;
        Matrix4 offset = view.originOffset;
        flags |= offset.m30 > 0.0F ? 64 : 0;
        flags |= offset.m31 > 0.0F ? 32 : 0;
        flags |= effect.target != null && effect.target.priority == 1 ? 16 : 0;
        flags |= Math.abs(effect.time) > 1.0F ? 8 : 0;
        flags |= (effect.finished ? 4 : 0) | (Shader2.isDebugMode() ? 2 : 0);
        return Shader2.compileShader(gl, name, flags & this.getFlagMask());
    }

    /**
     * After this, the next calls bind buffers, vertex-array state, all eight texture units and the
     * program again.
     */
    public void resetAll() {
        this.resetState();

        for (int unit = 0; unit < 8; ++unit) {
            this.boundTextures[unit] = 0;
        }

        this.currentProgram = -1;
    }

    /**
     * Binds only when state differs from the cached id.
     */
    public void bindState(GlContext gl, int state) {
        if (this.boundState != state) {
            gl.bindVertexArray(state);
            this.boundState = state;
        }

    }

    public void bindVertexBuffer(GlContext gl, int vbo, int size) {
        // Skips the bind when vbo is 0, which keeps the previous pointer, when the program lacks
        // the attribute, or when vbo is already cached. The pointer reads tightly packed floats
        // from offset zero.
        if (vbo != 0 && this.vertexLocation != -1 && vbo != this.boundVertexVbo) {
            gl.bindBuffer(34962, vbo);
            gl.vertexAttribPointer(this.vertexLocation, size, 5126, false, 0, 0);
            this.boundVertexVbo = vbo;
        }

    }

    /**
     * Follows the same skip rules as bindVertexBuffer, with a component count chosen by the
     * caller.
     */
    public void bindCoordBuffer(GlContext gl, int vbo, int size) {
        if (vbo != 0 && this.coordLocation != -1 && vbo != this.boundCoordVbo) {
            gl.bindBuffer(34962, vbo);
            gl.vertexAttribPointer(this.coordLocation, size, 5126, false, 0, 0);
            this.boundCoordVbo = vbo;
        }

    }

    /**
     * Same skip rules as bindVertexBuffer, with three components per vertex.
     */
    public void bindNormalBuffer(GlContext gl, int vbo) {
        if (vbo != 0 && this.normalLocation != -1 && vbo != this.boundNormalVbo) {
            gl.bindBuffer(34962, vbo);
            gl.vertexAttribPointer(this.normalLocation, 3, 5126, false, 0, 0);
            this.boundNormalVbo = vbo;
        }

    }

    /**
     * Same skip rules, with four components per vertex.
     */
    public void bindTanBuffer(GlContext gl, int vbo) {
        if (vbo != 0 && this.tanLocation != -1 && vbo != this.boundTanVbo) {
            gl.bindBuffer(34962, vbo);
            gl.vertexAttribPointer(this.tanLocation, 4, 5126, false, 0, 0);
            this.boundTanVbo = vbo;
        }

    }

    public void bindColorBuffer(GlContext gl, int vbo) {
        if (vbo != 0 && this.colorLocation != -1 && vbo != this.boundColorVbo) {
            gl.bindBuffer(34962, vbo);
            gl.vertexAttribPointer(this.colorLocation, 4, 5126, false, 0, 0);
            this.boundColorVbo = vbo;
        }

    }

    public void bindBoneBuffer(GlContext gl, int vbo) {
        if (vbo != 0 && this.boneLocation != -1 && vbo != this.boundBoneVbo) {
            gl.bindBuffer(34962, vbo);
            gl.vertexAttribPointer(this.boneLocation, 4, 5126, false, 0, 0);
            this.boundBoneVbo = vbo;
        }

    }

    /**
     * Unlike the attribute binders, this also binds zero, which clears the element buffer and
     * updates the cache.
     */
    public void bindIndexBuffer(GlContext gl, int buffer) {
        if (this.boundIndexBuffer != buffer) {
            gl.bindBuffer(34963, buffer);
            this.boundIndexBuffer = buffer;
        }

    }

    /**
     * A unit is bound only when its entry is nonzero, differs from the cache and is used by the
     * program; a zero entry leaves the previous texture on that unit.
     */
    public void bindTextures(GlContext gl, PooledEffect effect) {
        for (int unit = 0; unit < 8; ++unit) {
            int texture = effect.indices[unit];
            if (texture != 0 && this.boundTextures[unit] != texture && gl.hasTextureLoc(unit)) {
                // The unit is selected by adding its index to the base constant.
                gl.activeTexture(33984 + unit);
                gl.bindTexture(3553, texture);
                this.boundTextures[unit] = texture;
                ++textureBinds;
            }
        }

    }

    /**
     * Clearing the cache makes a later bindTextures bind even the same id again.
     */
    public void unbindTextureUnit(GlContext gl, int unit) {
        gl.activeTexture(33984 + unit);
        gl.bindTexture(3553, 0);
        this.boundTextures[unit] = 0;
    }

    /**
     * Like drawSimple it draws count vertices from zero with mode 4, but it also sets white-mode
     * argument 5 around the draw.
     */
    public void drawElements(GlContext gl, int state, int vertexVbo, int count) {
        if (!GlContext.hasVertexArrayObjects) {
            this.bindVertexBuffer(gl, vertexVbo, 4);
        } else {
            this.bindState(gl, state);
        }

        if (GameLoop.whiteMode) {
            gl.setArgValue(5, 1.0F, 0.0F, 0.0F, 0.0F);
        }

        gl.drawArrays(4, 0, count);
        if (GameLoop.whiteMode) {
            gl.setArgValue(5, 0.0F, 0.0F, 0.0F, 0.0F);
        }

    }

    /**
     * Holds one program's uniform and attribute locations, looked up once when the entry is built
     * and copied into the renderer on each switch to that program.
     */
    public class ProgramEntry {
        public int cameraPosLocation;
        public int vec4ArrayLocation;
        public int vertexLocation;
        public int coordLocation;
        public int normalLocation;
        public int tanLocation;
        public int colorLocation;
        public int boneLocation;

        public ProgramEntry(GlContext gl, int program) {
            this.cameraPosLocation = gl.getUniformLocation(program, "uni_CameraPosition");
            this.vec4ArrayLocation = gl.getUniformLocation(program, "uni_Vec4Array");
            this.vertexLocation = gl.getAttribLocation(program, "att_Vertex");
            this.coordLocation = gl.getAttribLocation(program, "att_Coord");
            this.normalLocation = gl.getAttribLocation(program, "att_Normal");
            this.tanLocation = gl.getAttribLocation(program, "att_Tan");
            this.colorLocation = gl.getAttribLocation(program, "att_Color");
            this.boneLocation = gl.getAttribLocation(program, "att_Bone");
            // Without vertex array objects, the attributes present in the program are enabled only
            // here, at creation; later switches to the same program do not enable them again.
            if (!GlContext.hasVertexArrayObjects) {
                this.enableAttrib(gl, this.vertexLocation);
                this.enableAttrib(gl, this.coordLocation);
                this.enableAttrib(gl, this.normalLocation);
                this.enableAttrib(gl, this.tanLocation);
                this.enableAttrib(gl, this.colorLocation);
                this.enableAttrib(gl, this.boneLocation);
            }

        }

        /**
         * Negative locations, which mark names the program lacks, are skipped.
         */
        public final void enableAttrib(GlContext gl, int location) {
            if (location >= 0) {
                gl.enableVertexAttrib(location);
            }

        }

        /**
         * Overwrites all eight location fields, so no location from the previous program remains.
         */
        public void applyTo(SpriteRenderer renderer) {
            renderer.cameraPosLocation = this.cameraPosLocation;
            renderer.vec4ArrayLocation = this.vec4ArrayLocation;
            renderer.vertexLocation = this.vertexLocation;
            renderer.coordLocation = this.coordLocation;
            renderer.normalLocation = this.normalLocation;
            renderer.tanLocation = this.tanLocation;
            renderer.colorLocation = this.colorLocation;
            renderer.boneLocation = this.boneLocation;
        }
    }
}
