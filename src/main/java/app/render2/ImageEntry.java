package app.render2;

import app.engine.TextureImage;

/**
 * Fields a constructor leaves unset keep Java defaults: index 0 from the second constructor, scale
 * 0 from the first.
 */
public final class ImageEntry {
    
    public String name;
    public int index;
    public boolean smooth;
    
    public int variant;
    public float scale;
    
    public ImageEntry(String name, int index) {
        this.name = name;
        this.index = index;
    }
    
    public ImageEntry(String name, boolean smooth, float scale, int variant) {
        this.name = name;
        this.smooth = smooth;
        this.variant = variant;
        this.scale = scale;
    }
    
    /**
     * Looks the image up by name on every call.
     */
    public TextureImage getImage() {
        return TextureImage.obtain(name);
    }
    
    @Override
    public String toString() {
        return "Image " + name+ " : " + index;
    }
}
