package app.render2;

import app.engine.RenderState;
import app.render.HashPath;
import app.render.Sprite;
import app.script.table.IntList;
import app.terrain.RayPicker;

/**
 * Sprite backed by {@link app.engine.Composite} data loaded by resource key.
 *
 * <p>Tracks the selected layer and frame timing and optionally re-applies
 * replacements after a layer change.
 */
public final class Composite extends Sprite
{
    public boolean cacheable;
    public boolean needsReset;

    /**
     * Creates Composite instance from path key.
     *
     * @param path composite resource path
     * @param layer initial layer index; negative values are stored without loading
     * @param cacheable true to re-apply replacements after a layer change
     */
    public Composite(String path, int layer, boolean cacheable)
    {
        this.key = path;
        this.cacheable = cacheable;

        // A negative layer is stored without loading, so frameCount and looping keep their current
        // values until setLayerIndex is called.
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
     * Draws a composite frame at the given coordinates.
     *
     * <p>Re-applies replacements after a layer change if cacheable, applies the
     * stepped frame time, sets the pending color parameters if present, and
     * draws through the engine composite.
     *
     * @param layer composite layer index
     * @param frame composite frame number
     * @param x X coordinate
     * @param y Y coordinate
     * @param depth depth value
     */
    public void drawComposite(int layer, int frame, float x, float y, float depth)
    {
        app.engine.Composite r = this.getCompositeData();

        // Replacements are re-applied only for cacheable composites. needsReset is still set on
        // every layer change.
        if(this.cacheable && this.needsReset)
        {
            RenderState.renderBatch(r, layer, this.replacements);
            this.needsReset = false;
        }

        // A negative step leaves the frame time unset, but the frame is still rendered.
        int step = stepForScale(frame);
        if(step >= 0)
        {
            r.setFrameTime(layer, step);
        }

        // Pending color parameters are set before rendering and reset afterwards, so they apply
        // only to this composite's render.
        RayPicker p = this.colorParams;
        if(p != null)
        {
            RayPicker.setPending(p, this.frame, r);
        }

        HashPath path = HashPath.acquire();
        path.reset();
        path.push(this.serial);

        r.render(layer, frame, x, y, depth,
            path,
            this.baseIndex,
            this.renderOrder,
            this.replacements,
            this.parent,
            this.name);

        if(this.colorParams != null)
        {
            RayPicker.resetPending();
        }
    }

    /**
     * Retrieves engine Composite data by resource key.
     *
     * @return composite data object
     */
    public app.engine.Composite getCompositeData()
    {
        // The composite is looked up by key on every call.
        return app.engine.Composite.getOrLoad(this.key);
    }

    /**
     * Retrieves vertex data from the engine composite.
     *
     * @param start vertices start
     * @param len vertices length
     * @return vertex data
     */
    @Override
    public IntList selectFrames(int start, int len)
    {
        return this.getCompositeData().getVertices(start, len);
    }

    /**
     * Draws the current layer and frame at the given position.
     *
     * <p>Depth testing is turned off while drawing if the enabled flag is cleared.
     *
     * @param x X coordinate
     * @param y Y coordinate
     * @param z depth value
     */
    @Override
    public void tint(float x, float y, float z)
    {
        // With the enabled flag cleared, depth testing is off during the draw and is set back to
        // true afterwards.
        if(!this.enabled)
        {
            RenderState.setDepthTesting(false);
        }

        this.drawComposite(this.layerIndex, this.frameIndex, x, y, z);

        if(!this.enabled)
        {
            RenderState.setDepthTesting(true);
        }
    }

    /**
     * Retrieves index data from the engine composite.
     *
     * @param start index data start
     * @param end index data end
     * @return index data
     */
    @Override
    public IntList lookupRange(int start, int end)
    {
        return this.getCompositeData().getIndexArray(start, end);
    }

    /**
     * Returns string representation.
     *
     * @return debug string with resource key and layer index
     */
    @Override
    public String toString()
    {
        return "Composite " + this.key + " : " + this.layerIndex;
    }

    /**
     * Sets composite layer index and initializes frame metadata.
     *
     * <p>Reads the frame count and looping flag of the layer from the engine
     * composite, marks replacements for re-applying, and resets the frame index.
     *
     * @param layer composite layer index
     */
    @Override
    public void setLayerIndex(int layer)
    {
        super.setLayerIndex(layer);

        this.needsReset = true;
        app.engine.Composite c = this.getCompositeData();
        // Frame counts are in hundredths, as in isLoaded. A looping layer drops one frame, so 12
        // frames give 1100, while a one-frame layer stays at 100.
        this.frameCount = c.getFrameCount(layer) * 100;
        this.looping = c.isLooping(layer);

        if(this.looping)
        {
            if(this.frameCount > 100)
            {
                this.frameCount -= 100;
            }
        }

        this.frameIndex = 0;
    }

    /**
     * Advances composite frame and checks completion.
     *
     * <p>Adds the display step to the frame index, copies it to the base index,
     * and sets the paused flag once a non-looping composite reaches its frame count.
     *
     * @return true if composite complete (non-looping)
     */
    @Override
    public boolean isLoaded()
    {
        // The paused flag is cleared on every call, so a looping composite never reports
        // completion. frameIndex keeps growing and is not wrapped here.
        this.paused = false;
        this.frameIndex += this.getDisplayScale();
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
