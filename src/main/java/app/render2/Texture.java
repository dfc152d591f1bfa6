/*
 * Describes offscreen render targets by name and creates their framebuffers lazily. The public
 * constructor records a named profile in `registry`. byName turns that profile into a sized,
 * cached instance through the copy constructor and TextureMemory. The instance's GL framebuffer,
 * color texture and depth or stencil attachments are made by create() on first need, and bind()
 * deletes them. beginRender and endRender must be called in pairs: the first saves the matrices
 * and the prior framebuffer binding and pushes a viewport, and the second restores them. The
 * static scratch arrays and the 64-byte vertex buffer are shared by all instances.
 */
package app.render2;

import app.GlyphAtlas;
import app.GlContext;
import app.engine.Config;
import app.engine.EngineException;
import app.engine.GameLoop;
import app.engine.Shader2;
import app.engine.TextureMemory;
import app.render.CodecUtil;
import app.render.Estimator;
import app.render.ManagedEntry;
import app.render.PooledEffect;
import app.script.table.BoundedMap;
import app.script.table.BoundedMap.DrawableIterator;
import app.script.table.Matrix4;
import render.SpriteRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class Texture implements ManagedEntry, Estimator {

    public String name;
    public int byteSize;
    /**
     * Whether the depth texture is currently attached to the framebuffer. createTexture and
     * attachDepthTexture set it, and detachDepthTexture clears it.
     */
    public boolean attached;

    /**
     * Set by create(). It decides whether glTexture is a texture or a renderbuffer, and therefore
     * which delete calls bind() uses.
     */
    public boolean depthTextured;
    public int stamp;

    // state
    public int OLD_FRAMEBUFFER = 0;
    /**
     * Copies of the context's projection and view matrices, taken in beginRender and written back
     * in endRender. OLD_FRAMEBUFFER likewise holds the framebuffer binding that was current before
     * beginRender.
     */
    public Matrix4 localProjection = new Matrix4();
    public Matrix4 localView = new Matrix4();
    /**
     * Set by the first endRender on a secondary target. From then on beginRender will not recreate
     * a released framebuffer; it prints a message and leaves the default framebuffer in use.
     */
    public boolean flagged = false;

    public int width;
    public int height;
    /**
     * Index into internalFormats and bytesPerPixel: 0 for RGBA, 1 for RGB, and 2 for no color
     * texture at all.
     */
    public int kind;
    public int variant;
    /**
     * Chooses the size rule in the copy constructor: 0 scales the profile size, 1 uses it as fixed
     * pixels, and 2 divides the screen size by it.
     */
    public int sizeMode;

    /**
     * Only size mode 2 changes these. Each is the ratio of the exact divided screen size to the
     * even-rounded texture size.
     */
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;

    /**
     * GL object names. 0 means not created. glTexture holds the depth attachment (a texture or a
     * renderbuffer) and depthTexture holds the separate stencil renderbuffer.
     */
    public int framebuffer = 0;
    public int depthTexture = 0;
    public int glTexture = 0;
    public int colorTexture = 0;

    /**
     * Indexed by `kind`. The entry for kind 2 is 0 because create() makes no color texture for
     * that kind.
     */
    public static final int[] internalFormats = {
        6408, // RGBA
        6407, // RGB
        0 };

    public static final int[] bytesPerPixel = {
        4, // RGBA = 4 bytes
        3, // RGB = 3 bytes
        0 };

    /**
     * Holds exactly drawRegion's four vertices: four floats of four bytes each per vertex, 64
     * bytes in all.
     */
    public static ByteBuffer buffer = GlyphAtlas.allocateNative(64);
    /**
     * Named profiles filled by the public constructor. byName reads size data from them, and
     * releaseAll walks their keys.
     */
    public static BoundedMap registry = new BoundedMap();
    public static float[] scale = new float[2];
    public static int[] tmpIds = new int[2];

    /**
     * Only registers a profile. No GL work happens and the sizes are taken as given. An existing
     * profile with the same name is replaced by way of registry.put.
     */
    public Texture(String name, int width, int height, int kind, int variant, int sizeMode) {
        this.width = width;
        this.height = height;
        this.kind = kind;
        this.variant = variant;
        this.sizeMode = sizeMode;
        this.name = name;
        registry.put(name, this);
    }

    /**
     * Returns the live instance if TextureMemory still holds one. Otherwise it builds a new one
     * from the registered profile and adds it. Either way the stamp is refreshed, so the result is
     * not evictable this cycle.
     */
    public static Texture byName(String name) {

        Texture instance = (Texture) TextureMemory.getEntry(name);

        if (instance == null) {
            Texture profile = (Texture) registry.find(name);

            if (profile == null) {
                // Asking for a name that was never registered is an error, not a null result.
                throw new EngineException("Space undefined " + name);
            }

            instance = new Texture(profile);
            TextureMemory.add(instance);
        }

        instance.stamp = GameLoop.getRestartCount(); // image used

        return instance;
    }

    /**
     * Releases every cached instance whose name appears among the registered profiles. The
     * profiles themselves stay in `registry`.
     */
    public static void releaseAll() {
        DrawableIterator keys = registry.iterator();

        while (keys.hasNext()) {
            TextureMemory.releaseKey((String) keys.next());
        }
    }

    /**
     * Every default uses size mode 2, so each is the screen size divided by its width and height.
     * Only "screen" and "postE" have variant 0 and therefore get depth attachments. "postE" and
     * the others are kind 1 (RGB).
     */
    public static void registerDefaults() {
        new Texture("screen", 1, 1, 0, 0, 2);
        new Texture("postE", 2, 2, 1, 0, 2);
        new Texture("post2", 2, 2, 1, 1, 2);
        new Texture("posta", 2, 2, 1, 1, 2);
        new Texture("post4", 4, 4, 1, 1, 2);
        new Texture("postb", 4, 4, 1, 1, 2);
        new Texture("post8", 8, 8, 1, 1, 2);
        new Texture("postc", 8, 8, 1, 1, 2);
    }

    public int getKind() {
        return kind;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public boolean isRelative() {
        return sizeMode == 2;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ImageSpace " + name;
    }

    /**
     * Rounds up to the next even integer. For example, 7.2 gives ceil(3.6)*2 = 8, 8 stays 8, and
     * 341.5 gives 342.
     */
    public final int roundToEven(float value) {
        return (int) Math.ceil(value / 2.0f) * 2;
    }

    /**
     * Builds a sized instance from a registered profile, using the current screen and
     * configuration values. It is not added to `registry`; byName adds it to TextureMemory
     * instead.
     */
    public Texture(Texture profile) {

        boolean full = false;

        // A resolution below 1 selects the clamped mode. The real screen size is capped at the
        // configured screen size, and mode 0 skips the scale ratio.
        if (GameLoop.getResolution() < 1) {
            full = true;
        }

        int realWidth = Config.getInt("RealScreenW");
        int realHeight = Config.getInt("RealScreenH");

        int screenWidth = Config.getInt("ScreenW");
        int screenHeight = Config.getInt("ScreenH");

        if (full) {
            realWidth = Math.min(realWidth, screenWidth);
        }

        if (full) {
            realHeight = Math.min(realHeight, screenHeight);
        }

        int textureW = realWidth;
        int textureH = realHeight;

        float xoffset, yoffset;

        // A size mode outside 0 to 2 keeps the real screen width and height unchanged.
        switch (profile.sizeMode) {
            case 1:
                // fixed pixel size
                textureW = profile.width;
                textureH = profile.height;
                break;
            case 0:
                // profile size times the scale ratio
                xoffset = 1;
                yoffset = 1;

                if (!full) {
                    xoffset = GameLoop.getScaleRatio();
                    yoffset = GameLoop.getScaleRatio();
                }

                textureW = roundToEven(profile.width * xoffset);
                textureH = roundToEven(profile.height * yoffset);
                break;
            case 2:
                // screen size divided by the profile size
                scaleX = ((float) textureW) / profile.width;
                textureW = roundToEven(scaleX);
                scaleX /= (float) textureW;
                scaleY = ((float) textureH) / profile.height;
                textureH = roundToEven(scaleY);
                scaleY /= (float) textureH;
                break;
        }

        height = textureH;
        width = textureW;

        kind = profile.kind;
        variant = profile.variant;
        sizeMode = profile.sizeMode;

        name = profile.name;

        // Kind 2 contributes no color bytes. This value is what size() reports to TextureMemory.
        byteSize = (width * height) * bytesPerPixel[kind];

        // Variant 0 targets other than "screen" count 4 more bytes per pixel for their depth
        // attachment.
        if (name.equals("screen") == false && variant == 0) {
            // add depth external render buffer
            byteSize += (width * height) * 4;
        }
    }

    @Override
    public int size() {
        return byteSize;
    }

    /**
     * Must be called while this target's framebuffer is bound, as create() arranges, because the
     * new texture is attached to the currently bound framebuffer. The previous texture binding is
     * restored afterwards.
     */
    public final int createColorTexture(GlContext o_) {
        int color;

        o_.genTextures(1, tmpIds, 0);
        // bindTexture returns the binding it replaced, so the texture unit ends up as it was
        // before.
        int previous = o_.bindTexture(3553, tmpIds[0]);

        o_.texParameterf(3553, 10242, 33071.0F);
        o_.texParameterf(3553, 10243, 33071.0F);
        o_.texParameterf(3553, 10241, 9729.0F);
        o_.texParameterf(3553, 10240, 9729.0F);

        int alphaChannel = internalFormats[kind];

        // Passing null allocates storage without uploading pixels, so the contents stay undefined
        // until something is rendered into the target.
        o_.texImage2D(3553, 0,
                alphaChannel, width, height, 0,
                alphaChannel, 5121, null);
        // attach as color attachment 0
        o_.framebufferTexture2D(36160,
                36064, 3553,
                tmpIds[0], 0);

        o_.bindTexture(3553, previous);
        color = tmpIds[0];
        return color;
    }

    /**
     * Depth attachment for targets without depth texture support. The `packed` flag decides
     * between combined depth-stencil storage and depth-only storage, and the attachment point
     * changes with it.
     */
    public final int createRenderbuffer(GlContext o_, boolean packed) {
        int depth;
        o_.genRenderbuffers(1, tmpIds, 0);
        o_.bindRenderbuffer(36161, tmpIds[0]);

        if (packed) {
            // packed depth-stencil storage
            o_.renderbufferStorage(36161,
                    35056, width, height);
            o_.framebufferRenderbuffer(36160,
                    33306,
                    36161, tmpIds[0]);
        } else {
            // depth-only storage
            o_.renderbufferStorage(36161,
                    33190, width, height);
            o_.framebufferRenderbuffer(36160,
                    36096,
                    36161, tmpIds[0]);
        }
        depth = tmpIds[0];
        return depth;
    }

    /**
     * Separate stencil storage. create() uses it only for "screen" when packed depth-stencil is
     * unsupported, and bind() deletes it through `depthTexture`.
     */
    public final int createStencilRenderbuffer(GlContext o_) {
        int stencil;

        o_.genRenderbuffers(1, tmpIds, 0);
        o_.bindRenderbuffer(36161, tmpIds[0]);
        o_.renderbufferStorage(36161,
                36168, width, height);
        o_.framebufferRenderbuffer(36160,
                36128, 36161,
                tmpIds[0]);

        stencil = tmpIds[0];
        return stencil;
    }

    /**
     * Depth attachment as a sampleable texture. It is attached at once, so `attached` is set here.
     * The packed/unpacked choice must match the attachment point that attach and detach later use.
     */
    public final int createTexture(GlContext o_, boolean packed) {
        int texture;

        o_.genTextures(1, tmpIds, 0);
        int previous = o_.bindTexture(3553, tmpIds[0]);

        o_.texParameterf(3553, 10242, 33071.0F);
        o_.texParameterf(3553, 10243, 33071.0F);
        o_.texParameterf(3553, 10241, 9729.0F);
        o_.texParameterf(3553, 10240, 9729.0F);

        if (packed) {
            // packed depth-stencil texture
            o_.texImage2D(3553, 0,
                    34041, width, height, 0,
                    34041,
                    34042, null);
            o_.framebufferTexture2D(36160,
                    33306,
                    3553, tmpIds[0], 0);
        } else {
            // 16-bit depth texture
            o_.texImage2D(3553, 0,
                    6402, width, height, 0,
                    6402,
                    5123, null);
            o_.framebufferTexture2D(36160,
                    36096, 3553,
                    tmpIds[0], 0);
        }

        o_.bindTexture(3553, previous);
        texture = tmpIds[0];

        attached = true;

        return texture;
    }

    /**
     * Re-attaches the depth texture after resolveTexture detached it. The framebuffer is bound
     * only for the duration of the call and the prior binding is restored. It does nothing for
     * renderbuffer depth or when already attached.
     */
    public void attachDepthTexture(GlContext o_) {
        int NEW_FRAMEBUFFER;

        if (depthTextured && glTexture != 0 && !attached) {
            NEW_FRAMEBUFFER = o_.bindFramebuffer(36160, framebuffer);

            // The attachment point follows packed support in the same way createTexture chose it,
            // so the same slot is re-used.
            o_.framebufferTexture2D(36160,
                    GameLoop.isPackedDepthStencilSupported() ? 33306 : 36096,
                    3553, glTexture, 0);

            o_.bindFramebuffer(36160, NEW_FRAMEBUFFER);
            attached = true;
        }
    }

    /**
     * Removes the depth texture from the framebuffer so it can be returned by resolveTexture. The
     * framebuffer binding is restored and `attached` is cleared so beginRender can re-attach it.
     */
    public void detachDepthTexture(GlContext o_) {
        int NEW_FRAMEBUFFER;

        if (depthTextured && glTexture != 0 && attached) {
            NEW_FRAMEBUFFER = o_.bindFramebuffer(36160, framebuffer);

            o_.framebufferTexture2D(36160,
                    GameLoop.isPackedDepthStencilSupported() ? 33306 : 36096,
                    3553, 0, 0);

            o_.bindFramebuffer(36160, NEW_FRAMEBUFFER);
            attached = false;
        }
    }

    /**
     * Creates the framebuffer and its attachments while it is bound, then restores the previous
     * binding. The create* helpers depend on that binding because they attach to whatever
     * framebuffer is bound.
     */
    public final void create(GlContext o_) {

        int NEW_FRAMEBUFFER;

        o_.genFramebuffers(1, tmpIds, 0);
        framebuffer = tmpIds[0];
        NEW_FRAMEBUFFER = o_.bindFramebuffer(36160, framebuffer);

        if (kind != 2) {
            colorTexture = createColorTexture(o_);
        }

        boolean packed = GameLoop.isPackedDepthStencilSupported();

        // Depth textures need both hardware support and a quality setting above 0. Otherwise
        // variant 0 falls back to a renderbuffer.
        depthTextured = (GameLoop.isDepthTextureSupported()
                && GameLoop.getQuality() > 0);

        // Only variant 0 gets a depth attachment. Variant 1 targets keep glTexture at 0.
        if (variant == 0) {

            if (depthTextured) {
                glTexture = createTexture(o_, packed);
            } else {
                glTexture = createRenderbuffer(o_, packed);
            }

            // Without packed storage the depth attachment carries no stencil, so "screen" gets a
            // separate stencil renderbuffer.
            if (packed == false && name.equals("screen")) {
                depthTexture = createStencilRenderbuffer(o_);
            }
        }

        o_.bindFramebuffer(36160, NEW_FRAMEBUFFER);
    }

    /**
     * Releases the GPU objects rather than binding them. The framebuffer goes first, then the
     * attachments, deleted according to how create() made them. It returns at once if nothing was
     * created.
     */
    @Override
    public void bind(GlContext o_) {
        if (framebuffer == 0) {
            return;
        }

        tmpIds[0] = framebuffer;
        o_.deleteFramebuffers(1, tmpIds, 0);

        // In the renderbuffer case both the stencil and depth renderbuffers are deleted in one
        // call, then the color texture. Otherwise the color and depth textures are deleted
        // together.
        if (depthTextured == false) {
            tmpIds[0] = depthTexture;
            tmpIds[1] = glTexture;
            o_.deleteRenderbuffers(2, tmpIds, 0);
            tmpIds[0] = colorTexture;
            o_.deleteTextures(1, tmpIds, 0);
        } else {
            tmpIds[0] = colorTexture;
            tmpIds[1] = glTexture;
            o_.deleteTextures(2, tmpIds, 0);
        }

        // Zeroing the ids makes the next create()-triggering call rebuild everything.
        framebuffer = 0;
        depthTexture = 0;
        glTexture = 0;
        colorTexture = 0;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public boolean isEvictable() {
        return stamp < GameLoop.getRestartCount(); // not used since the counter last advanced
    }

    /**
     * Only clears the reported size. The GL objects are freed by bind(). A zero byteSize also
     * makes drawRegion return without drawing.
     */
    @Override
    public void dispose() {
        if (byteSize == 0) {
            return;
        }
        byteSize = 0;
    }

    /**
     * Starts drawing into this target. "screen" with no active shader draws to the default
     * framebuffer. Any other case binds this target's framebuffer, creating it on first use. The
     * matrices are saved and a viewport the size of the target is pushed, and endRender undoes all
     * of it.
     */
    public void beginRender(GlContext o_) {
        int NEW_FRAMEBUFFER;

        boolean secondary;

        // 'screen' draws to the default framebuffer unless a shader is active
        secondary = (Shader2.getCurrentShader() > 0 || name.equals("screen") == false);

        // A missing framebuffer is created only before the first endRender. After that, `flagged`
        // blocks recreation and binding falls to framebuffer 0.
        if (framebuffer == 0 && secondary) {
            if (flagged) {
                System.out.println("Invalid image space " + name);
                // continue using the default buffer
            } else {
                create(o_);
            }
        }

        // The matrices are saved here because drawing into the target may change them, and
        // endRender writes these copies back.
        localProjection.set(o_.getProjectionMatrix());
        localView.set(o_.getViewMatrix());

        // The returned previous binding is kept for endRender. The depth texture is re-attached in
        // case resolveTexture detached it since the last pass.
        if (secondary) {
            NEW_FRAMEBUFFER = o_.bindFramebuffer(36160,
                    framebuffer);
            OLD_FRAMEBUFFER = NEW_FRAMEBUFFER;
            attachDepthTexture(o_);
        }

        o_.pushViewport(0, 0, width, height);
    }

    /**
     * Recomputes the `secondary` test, so the active shader must be the same as at beginRender.
     * Otherwise the framebuffer restore would not match the earlier bind.
     */
    public void endRender(GlContext o_) {
        boolean secondary;
        secondary = (Shader2.getCurrentShader() > 0 || name.equals("screen") == false);

        if (secondary) {
            o_.bindFramebuffer(36160, OLD_FRAMEBUFFER);
            // Marks that a secondary pass has completed. From here on beginRender will not
            // recreate a released framebuffer.
            flagged = true;
        }

        o_.popViewport();

        o_.setProjectionMatrix(localProjection);
        o_.setViewMatrix(localView);
    }

    /**
     * Returns the depth texture for sampling, detached from the framebuffer first. It returns 0
     * when depth is held in a renderbuffer or there is none.
     */
    public int resolveTexture(GlContext o_) {
        if (framebuffer == 0) {
            create(o_);
        }

        if (depthTextured) {
            detachDepthTexture(o_);
            return glTexture;
        }

        return 0;
    }

    /**
     * Returns the color texture to sample, creating the framebuffer first if needed. For kind 2
     * this is 0.
     */
    @Override
    public int measure(GlContext o_) {
        if (framebuffer == 0) {
            create(o_);
        }

        return colorTexture;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * A Texture equals another Texture or a plain String when the name hash codes match. Equality
     * rests only on those hash codes, in line with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        String s;

        if (o instanceof String) {
            s = (String) o;
            return name.hashCode() == s.hashCode();
        } else if (o instanceof Texture) {
            s = ((Texture) o).name;
            return name.hashCode() == s.hashCode();
        }

        return false;
    }

    @Override
    public void draw(GlContext o_) {
    }

    /**
     * Draws this target's color texture, or its depth texture when there is no color, as a quad of
     * four x, y, u, v vertices. It draws either the whole image or a pixel region measured from
     * the top-left. A region with a non-positive width or height means the whole image.
     */
    public void drawRegion(GlContext o_, int regionX, int regionY, int regionWidth, int regionHeight) {
        if (byteSize == 0) {
            return;
        }

        SpriteRenderer renderer = Shader2.getRenderer();

        float destX;
        float destY;
        float destW;
        float uvLeft, uvTop, uvRight, uvBottom;

        if (framebuffer == 0) {
            create(o_);
        }

        ByteBuffer buffer = Texture.buffer;

        // The full-image quad spans width by -height. The y axis of the quad points down.
        if (regionWidth <= 0 || regionHeight <= 0) {
            // use full region of image, default
            uvLeft = uvTop = 0;
            uvRight = uvBottom = 1.0f;
            destW = width;
            destY = -height;
        } else {
            // Here destX and destY hold only 1/width and 1/height, used to normalize. Texture v
            // counts from the bottom. For example, width 200, height 100 and region (20,10,50,30)
            // give u from 0.1 to 0.35, v from 0.6 to 0.9, and a quad 50 wide and -30 tall.
            destX = 1.0f / width;
            destY = 1.0f / height;
            uvBottom = height - regionY;
            uvRight = regionWidth + regionX;
            uvTop = uvBottom - regionHeight;
            uvLeft = regionX;

            uvLeft *= destX;
            uvTop *= destY;
            uvRight *= destX;
            uvBottom *= destY;

            destY = -regionHeight;
            destW = regionWidth;
        }

        ((Buffer) buffer).clear();

        // top left
        buffer.putFloat(0);
        // The vertex order is (0,0), (0,destY), (destW,destY), (destW,0). Top-left pairs with
        // (uvLeft, uvBottom) and bottom-right with (uvRight, uvTop).
        buffer.putFloat(0);

        buffer.putFloat(uvLeft);
        buffer.putFloat(uvBottom);

        buffer.putFloat(0);
        buffer.putFloat(destY);

        buffer.putFloat(uvLeft);
        buffer.putFloat(uvTop);

        // bottom right
        buffer.putFloat(destW);
        buffer.putFloat(destY);

        buffer.putFloat(uvRight);
        buffer.putFloat(uvTop);

        buffer.putFloat(destW);
        buffer.putFloat(0);

        buffer.putFloat(uvRight);
        buffer.putFloat(uvBottom);

        ((Buffer) buffer).flip();

        PooledEffect quad = PooledEffect.obtain();

        // Targets without a color texture (kind 2) show their depth texture instead.
        if (colorTexture != 0) {
            quad.indices[0] = colorTexture;
        } else {
            quad.indices[0] = glTexture;
        }

        quad.flags = 6;
        quad.byteBuffer = Texture.buffer;
        quad.priority = 0;

        quad.group = 4;
        // The static `scale` array is shared and overwritten on each call with this target's pixel
        // size before the effect is drawn.
        float[] scale = Texture.scale;
        quad.colors = scale;
        scale[0] = width;
        scale[1] = height;

        renderer.drawStandard(o_, quad);
    }
}
