/*
 * Mutable RGBA color with float components, filled from a packed RGB int.
 */
package app.render;

public final class Color2 {
    public float red;
    public float green;
    public float blue;
    public float alpha;

    public Color2(int rgb) {
        this.setColor(rgb);
    }

    public void setColor(int rgb) {
        this.setRgba(rgb >>> 16 & 255, rgb >>> 8 & 255, rgb & 255, 100);
    }

    public void setRgba(int red, int green, int blue, int alpha) {
        this.red = (float)red / 255.0F;
        this.green = (float)green / 255.0F;
        this.blue = (float)blue / 255.0F;
        // Alpha is taken as a percentage: setColor passes 100, giving 1.0.
        this.alpha = (float)alpha / 100.0F;
    }
}
