/*
 * Renders and measures bitmap-font text for up to two font instances. setDrawParams must run
 * before createInstance and loadFont, because the constructor reads pixelScale and scaleY and
 * loadFont reads currentName. Measurement adds up per-character advances from the GlyphAtlas and
 * scales the sum by scaledFontSize / pixelScale. Drawing gets vertex data from the atlas, may
 * create a vertex buffer, shifts the origin for alignment, and then either draws through the
 * shader renderer or fills a PooledEffect with colors and font parameters for drawFont.
 */
package app.engine;

import app.GlContext;
import app.GlyphAtlas;
import app.render.CodecUtil;
import app.render.Color2;
import app.render.PooledEffect;
import render.SpriteRenderer;

public final class Sprite {
    public static float scaleX;
    public static float scaleY;
    /**
     * Slot 1 is a separate font only if created after slot 0, because creating slot 0 also fills
     * slot 1.
     */
    public static Sprite[] instances = new Sprite[2];
    public static int pixelScale;
    public static String currentName;
    public static TextureImage currentFont;
    /**
     * Filled once on the first loadFont call and kept by releaseAll, so loading another font does
     * not recompute it.
     */
    public static float[] glyphWidths;
    public float offsetX;
    public float offsetY;
    public GlyphAtlas frameData;

    public Sprite(int ymin, int maxChars, int charLifetime, int offsetOrigin, float offX, float offY) {
        int videoMemory = Config.getInt("VideoMemory");
        // Integer division in kilobytes: 256 chars with a lifetime of 64 and an origin of 16 give
        // (16384 + 12288) / 1024 = 28 deducted from "VideoMemory".
        videoMemory -= (maxChars * charLifetime + offsetOrigin * 3 * 256) / 1024;
        Config.setInt("VideoMemory", videoMemory);
        // The index passed to createInstance arrives here as ymin.
        this.frameData = new GlyphAtlas(ymin, Sprite.pixelScale, maxChars, charLifetime, offsetOrigin, offX, offY, Sprite.scaleY);
        this.offsetX = offX;
        this.offsetY = offY;
    }

    public static void loadFont() {
        TextureImage bmp = TextureImage.obtain(Sprite.currentName);
        Sprite.currentFont = bmp;
        if (Sprite.glyphWidths == null) {
            float[] bo = new float[6];
            Sprite.glyphWidths = new float[bmp.getRegionCount()];
            for (int k = 0; k < Sprite.glyphWidths.length; k++) {
                Sprite.currentFont.getRegionBounds(k, bo);
                // Only the first of the six bound values is kept as the glyph's width.
                Sprite.glyphWidths[k] = ((float) bo[0]);
            }
        }
    }

    public static void createInstance(int index, int maxChars, int faceCount, int dimension, float offX, float offY) {
        Sprite.instances[index] = new Sprite(index, maxChars, faceCount, dimension, offX, offY);
        // Until index 1 is created separately, both slots refer to the same Sprite, so
        // getInstance(1) returns the first font.
        if (index == 0) {
            Sprite.instances[1] = Sprite.instances[0];
        }
    }

    public static Sprite getInstance(int fontSide) {
        return Sprite.instances[fontSide];
    }

    public float getAdvance(int charIndex) {
        return this.frameData.getAdvance(charIndex) + this.offsetX;
    }

    public float measureText(String text, int startIndex, int scaledFontSize) {
        // A null text means startIndex selects an encoded char array from CodecUtil; an empty
        // string measures 0 without touching the atlas.
        return text != null ?
            (text.length() > 0 ? this.measureString(scaledFontSize, text) : 0) :
            this.measureCharArray(scaledFontSize, startIndex);
    }

    public final float measureCharArray(int scaledFontSize, int startIndex) {
        char[] data = CodecUtil.charsOf(startIndex);
        // The array holds its length in element 0 and the characters from element 1 on.
        return this.measureChars(scaledFontSize, data, 1, data[0]);
    }

    public final float measureChars(int scaledFontSize, char[] text, int startIndex, int length) {
        float result = 0f;
        // With pixelScale 32 and size 16 the scale is 0.5, so advances of 10 and 12 with an
        // offsetX of 1 sum to 24 and return 12.
        float scale = ((float) scaledFontSize) / Sprite.pixelScale;
        int i = startIndex;
        while (i < startIndex + length) {
            result += this.getAdvance(text[i]);
            i++;
        }
        return result * scale;
    }

    public final float measureString(int scaledFontSize, String text) {
        float result = 0f;
        float scale = ((float) scaledFontSize) / Sprite.pixelScale;
        //a leading '@' or '#' is not measured; '@' also selects the second spacing
        int startIndex = (text.charAt(0) == '@') ? 1 : 0;
        int separator = (text.charAt(0) == '#') ? 1 : 0;
        // For "@ab" the first character is skipped and each advance gets offsetY; for "#ab" or
        // "ab" each advance gets offsetX.
        float separator0 = startIndex != 0 ? this.offsetY : this.offsetX;
        int i = (startIndex != 0) || (separator != 0) ? 1 : 0;
        while (i < text.length()) {
            result += this.frameData.getAdvance(text.charAt(i)) + separator0;
            i++;
        }
        return result * scale;
    }

    public int getPixelScale() {
        return Sprite.pixelScale;
    }

    public void drawText(GlContext gl, String text, int charCode, int colorIdx0, int colorIdx1, boolean isExtend, int effectStyle, int alignFlags) {
        if (text == null) {
            this.drawGlyphs(gl, this.frameData.getCharVertices(gl, charCode), colorIdx0, colorIdx1, isExtend, effectStyle, alignFlags);
            return;
        }
        // An empty string draws nothing, while null draws the single character charCode.
        if (text.length() > 0) {
            this.drawGlyphs(gl, this.frameData.getStringVertices(gl, text), colorIdx0, colorIdx1, isExtend, effectStyle, alignFlags);
        }
    }

    public final void drawGlyphs(GlContext gl, int[] glyphData, int colorIdx0, int colorIdx1, boolean isExtend, int effectStyle, int alignFlags) {
        // The buffer id is cached in glyphData[5], so the buffer is created once per glyph array
        // and reused on later draws; 0 means none yet.
        if ((GlContext.hasVertexArrayObjects) && (glyphData[5] == 0)) {
            glyphData[5] = this.createVertexBuffer(gl, glyphData[1]);
        }
        // glyphData[3] is scaled by 0.01 before alignment, while glyphData[4] is used as is.
        float dx_off = TextureImage.originOffsetX(alignFlags, ((float) glyphData[3]) * 0.01f);
        float dy_off = TextureImage.originOffsetY(alignFlags, glyphData[4]);
        // The translation is set only when alignment actually moves the origin.
        if ((dx_off != 0f) || (dy_off != 0f)) {
            gl.setTranslation(dx_off, dy_off, 0f);
        }
        // With shaders enabled the color indexes and effect style are not used; drawing returns
        // right after drawElements.
        if (Shader2.isEnabled()) {
            Shader2.getRenderer().drawElements(gl, glyphData[5], glyphData[1], glyphData[2]);
            return;
        }
        PooledEffect temp = PooledEffect.obtain();
        SpriteRenderer renderer = Shader2.getRenderer();
        temp.indices[3] = glyphData[0];
        // Both palette lookups run before any branch, so an index outside 0 to 99 aborts the draw
        // even when effectStyle does not use that color.
        Color2 col = Config.getColor(colorIdx0);
        Color2 col2 = Config.getColor(colorIdx1);
        // Styles 2 and up take their color from colorIdx1 and need the font texture; styles below
        // 2 pass both colors.
        if (effectStyle >= 2) {
            temp.indices[4] = Sprite.currentFont.measure(gl);
            // A zero result from measure means there is nothing to draw with, so the effect is
            // dropped.
            if (temp.indices[4] == 0) {
                return;
            }
            temp.colorA[0] = (float) effectStyle;
            temp.colorA[1] = col2.red;
            temp.colorA[2] = col2.green;
            temp.colorA[3] = col2.blue;
            temp.colorB[0] = (float) Sprite.pixelScale;
            // The horizontal scale is sent only for extended text; otherwise 0 is passed.
            temp.colorB[1] = isExtend ? Sprite.scaleX : 0;
            temp.colorB[2] = Sprite.glyphWidths[colorIdx0];
            temp.colorB[3] = 0;
        } else {
            temp.colorA[0] = (float) effectStyle;
            temp.colorA[1] = col.red;
            temp.colorA[2] = col.green;
            temp.colorA[3] = col.blue;
            temp.colorB[0] = 0;
            temp.colorB[1] = col2.red;
            temp.colorB[2] = col2.green;
            temp.colorB[3] = col2.blue;
        }
        temp.frame = glyphData[1];
        temp.endAngle = glyphData[5];
        temp.group = glyphData[2];
        renderer.drawFont(gl, temp);
    }

    public final int createVertexBuffer(GlContext gl, int vertexCount) {
        Shader2.getRenderer().resetState();
        int[] bufferIds = new int[1];
        // bufferIds[0] is filled by this call and is the id returned to the caller.
        gl.ignoreIds(1, bufferIds, 0);
        gl.ignoreCull(bufferIds[0]);
        gl.bindBuffer(34962, vertexCount);
        gl.enableVertexAttrib(0);
        // Attribute 0 reads 4 components per vertex, unnormalized, with stride and offset 0.
        gl.vertexAttribPointer(0, 4, 5126, false, 0, 0);
        gl.ignoreCull(0);
        return bufferIds[0];
    }

    public void drawAt(String text, int charCode, float x, float y, int colorIdx, int scaledFontSize) {
        // Null text draws charCode; an empty string draws nothing and leaves the render state
        // untouched.
        if ((text == null) || (text.length() >= 1)) {
            RenderState.endPass();
            RenderState.scaleMatrix(x, y, 0f);
            // Uses the same scaledFontSize / pixelScale ratio as the measuring methods, so drawn
            // text matches measured widths.
            float scale = ((float) scaledFontSize) / Sprite.pixelScale;
            RenderState.translateMatrix(scale, scale, 1f);
            RenderState.drawPainterText(this, text, charCode, colorIdx);
            RenderState.endLayer();
        }
    }

    public static void setDrawParams(int pixelScale, String name, int scaleX, float scaleY) {
        // scaleX arrives as an int and is stored as a float.
        Sprite.pixelScale = pixelScale;
        Sprite.currentName = name;
        Sprite.scaleX = scaleX;
        Sprite.scaleY = scaleY;
    }

    public static void drawAll(GlContext gl) {
        for (int k = 0; k < Sprite.instances.length; k++) {
            Sprite data = Sprite.instances[k];
            if (data != null) {
                // When slot 1 shares slot 0's Sprite, that atlas gets resetIfDirty twice in one
                // pass.
                data.frameData.resetIfDirty(gl);
            }
        }
    }

    public static void releaseAll(GlContext gl) {
        for (int k = 0; k < Sprite.instances.length; k++) {
            Sprite data = Sprite.instances[k];
            if (data != null) {
                data.frameData.reset(gl);
            }
        }
        // Only the font texture reference is cleared; glyphWidths and the instances remain for the
        // next loadFont.
        Sprite.currentFont = null;
    }
}
