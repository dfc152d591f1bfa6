/*
 * Names an image by its source and describes one region of it: an index, a mirror flag and an x/y
 * offset. getTexture resolves the name to a TextureImage on demand, so the region holds no image
 * of its own.
 */
package app.render2;

import app.engine.TextureImage;

/**
 * An image region: the image named source and its region. Fields a constructor leaves unset keep Java defaults:
 * regionIndex 0 from the second constructor, offsetY 0 from the first.
 */
public final class TextureRegion {
    
    public String source;
    public int regionIndex;
    public boolean mirrored;
    
    public int offsetX;
    public float offsetY;
    
    public TextureRegion(String name, int index) {
        this.source = name;
        this.regionIndex = index;
    }
    
    /**
     * Stores smooth in mirrored, scale in offsetY and variant in offsetX.
     */
    public TextureRegion(String name, boolean smooth, float scale, int variant) {
        this.source = name;
        this.mirrored = smooth;
        this.offsetX = variant;
        this.offsetY = scale;
    }
    
    /**
     * Looks the image up by name on every call.
     */
    public TextureImage getTexture() {
        return TextureImage.obtain(source);
    }
    
    @Override
    public String toString() {
        return "Image " + source+ " : " + regionIndex;
    }
}
