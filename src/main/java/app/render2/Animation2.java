package app.render2;

import app.engine.RenderState;
import app.render.HashPath;
import app.render.Sprite;
import app.script.table.IntList;
import app.script.table.ObjectList;

/**
 * Sprite backed by {@link app.engine.Animation2} data loaded by resource key.
 *
 * <p>Tracks the selected layer, frame timing and an optional offset list that
 * is passed on to the engine when drawing.
 */
public final class Animation2 extends Sprite
{
    public boolean dirty;
    public ObjectList offset;

    /**
     * Creates Animation instance from path key with layer index.
     *
     * @param path animation resource path
     * @param layer initial layer index; negative values are stored without loading
     */
    public Animation2(String path, int layer)
    {
        this.key = path;

        // A negative layer is stored without loading engine data, so frameCount and looping keep
        // their current values until setLayerIndex is called.
        if(layer < 0)
        {
            this.layerIndex = layer;
        }
        else
        {
            setLayerIndex(layer);
        }
    }

    /**
     * Draws an animation frame at the given coordinates.
     *
     * <p>Re-applies replacements after a layer change, applies the keys of the
     * stepped frame, and draws through the engine animation.
     *
     * @param layer animation layer index
     * @param frame animation frame number
     * @param x X coordinate
     * @param y Y coordinate
     */
    public void drawFrame(int layer, int frame, float x, float y)
    {
        app.engine.Animation2 a = getSpriteData();

        // The dirty flag is set on every layer change, so replacements are re-applied once per
        // change, before that layer's first frame is drawn.
        if(this.dirty)
        {
            RenderState.renderWith(a, layer, this.replacements);
            this.dirty = false;
        }

        int step = stepForScale(frame);
        // A negative step skips applying keys, but the frame is still drawn.
        if(step >= 0)
        {
            a.applyKeys(layer, step);
        }

        HashPath path = HashPath.acquire();
        // The path is reset first so that it starts from this sprite's serial alone.
        path.reset();
        path.push(this.serial);

        a.draw(layer, frame, x, y,
            path,
            this.baseIndex,
            this.renderOrder,
            this.replacements,
            this.offset,
            this.parent,
            this.name);
    }

    /**
     * Sets the offset list passed to the engine when drawing.
     *
     * @param list offset list
     */
    public void setOffset(ObjectList list)
    {
        this.offset = list;
    }

    /**
     * Retrieves engine animation data by resource key.
     *
     * @return animation data object
     */
    public app.engine.Animation2 getSpriteData()
    {
        return app.engine.Animation2.load(this.key);
    }

    /**
     * Gets the offset list passed to the engine when drawing.
     *
     * @return offset list
     */
    public ObjectList getOffset()
    {
        return this.offset;
    }

    /**
     * Retrieves keyframe data from the engine animation.
     *
     * @param start keyframe start index
     * @param end keyframe end index
     * @return keyframe data
     */
    @Override
    public IntList selectFrames(int start, int end)
    {
        return getSpriteData().getKeyframeData(start, end);
    }

    /**
     * Draws the current layer and frame with the given values applied to the matrix.
     *
     * @param x matrix X value
     * @param y matrix Y value
     * @param z matrix Z value
     */
    @Override
    public void tint(float x, float y, float z)
    {
        // This draws at the origin inside its own pass with the matrix values applied; endLayer
        // closes that pass after the draw.
        RenderState.endPass();
        RenderState.scaleMatrix(x, y, z);
        drawFrame(this.layerIndex, this.frameIndex, 0, 0);
        RenderState.endLayer();
    }

    /**
     * Retrieves shape data from the engine animation.
     *
     * @param start shape data start
     * @param end shape data end
     * @return shape data
     */
    @Override
    public IntList lookupRange(int start, int end)
    {
        return getSpriteData().getShapeData(start, end);
    }

    /**
     * Returns string representation.
     *
     * @return debug string with resource key and layer index
     */
    @Override
    public String toString()
    {
        return "Animation " + this.key + " : " + this.layerIndex;
    }

    /**
     * Sets animation layer index and initializes frame metadata.
     *
     * <p>Reads the frame count and looping flag of the layer from the engine
     * animation and resets the frame index.
     *
     * @param layer animation layer index
     */
    @Override
    public void setLayerIndex(int layer)
    {
        super.setLayerIndex(layer);

        this.dirty = true;
        app.engine.Animation2 a = app.engine.Animation2.load(this.key);
        // Frame counts are kept in hundredths of a frame, in the same units that isLoaded adds to
        // frameIndex. For example, 12 frames give 1200.
        this.frameCount = a.getFrameCount(layer) * 100;
        this.looping = a.isLooping(layer);

        if(this.looping)
        {
            // A looping layer drops one frame so that it wraps before repeating the first frame:
            // 12 frames give 1100. A one-frame layer stays at 100, so the count never reaches 0.
            if(this.frameCount > 100)
            {
                this.frameCount -= 100;
            }
        }

        this.frameIndex = 0;
    }

    /**
     * Advances animation frame and checks completion.
     *
     * <p>Adds the display step to the frame index, copies it to the base index,
     * and sets the paused flag once a non-looping animation reaches its frame count.
     *
     * @return true if animation complete (non-looping)
     */
    @Override
    public boolean isLoaded()
    {
        // The paused flag is cleared on every call, so a looping animation never reports
        // completion. frameIndex is not wrapped here.
        this.paused = false;
        this.frameIndex += getDisplayScale();
        this.baseIndex = this.frameIndex;

        if(this.frameIndex >= this.frameCount)
        {
            if(!this.looping)
            {
                this.paused = true;
            }
        }

        return this.paused;
    }
}
