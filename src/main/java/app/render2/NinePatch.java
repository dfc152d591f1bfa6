/*
 * Builds and caches GPU vertex geometry for two kinds of textured quads: a nine-cell stretchable
 * panel cut from one image region, and strings of glyphs (numbers, charset text, or '@'-prefixed
 * multiline text). The static drawPanel and drawLabelPanel look up a cached entry in
 * TextureMemory, keyed through the shared `instance`, or create and add one, then stamp it as used
 * this cycle. The build methods fill the shared static `buffer` between clear() and flip(), then
 * initGeometry uploads it and records the ids and sizes in `geometry`. drawAt and drawText build
 * that geometry only on first use and then draw through Shader2's renderer. bind() deletes the GPU
 * objects and nulls `geometry`, so the next draw rebuilds it.
 */
package app.render2;

import app.GlyphAtlas;
import app.GlContext;
import app.engine.GameLoop;
import app.engine.RenderState;
import app.engine.Shader2;
import app.engine.TextureImage;
import app.engine.TextureMemory;
import app.render.CodecUtil;
import app.render.EffectState;
import app.render.ManagedEntry;
import app.render.PooledEffect;
import render.SpriteRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class NinePatch implements ManagedEntry {

    /**
     * Null until the first build. After initGeometry it holds, in order: vertex buffer id, vertex
     * count, width, height and vertex array id. The vertex array id stays 0 when vertex array
     * objects are unsupported.
     */
    public int[] geometry;
    /**
     * Restart count at the last draw through drawPanel or drawLabelPanel, compared against the
     * current count by isEvictable.
     */
    public int stamp;
    /**
     * hash and tag are both written by setHash, and equals needs both to match; hashCode uses only
     * hash.
     */
    public int hash;
    public int tag;
    public int size;

    /**
     * Scratch array for the one id that genVertexArrays returns in createQuadArray; shared by
     * every instance.
     */
    public static int[] tempIds;
    public static EffectState state;
    /**
     * Reused as a lookup key: the static draw methods call keyOf on it to rewrite hash and tag
     * before each TextureMemory lookup, so it is never a drawable entry itself.
     */
    public static NinePatch instance;

    /**
     * Staging area shared by every build method. Each build clears it, writes 16 bytes per vertex
     * (four floats) and flips it before initGeometry uploads it. A glyph quad takes 96 bytes, so
     * 16384 bytes hold 170 quads, and putFloat past the limit throws BufferOverflowException.
     */
    public static ByteBuffer buffer;
    public static int[] indices;

    static {
        state = new EffectState();
        instance = new NinePatch();
        // Pairs of slot numbers, one pair per vertex. The first number in a pair picks a column
        // slot (0 to 3) and the second picks a row slot (4 to 7). The loop below fills 108
        // entries, six pairs for each of the nine cells.
        indices = new int[9 * 3 * 2 * 2 * 2]; // 9*3*2*2*2
        buffer = GlyphAtlas.allocateNative(16384);
        tempIds = new int[2];
        state.name = "ninepanel";

        // For each cell (x, y), the six pairs form two triangles: (x,y+4),(x,y+5),(x+1,y+4) and
        // (x+1,y+4),(x,y+5),(x+1,y+5). For example, the centre cell x=1, y=1 spans column slots 1
        // to 2 and row slots 5 to 6.
        int idx = 0;
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                // column slots 0-3, row slots 4-7
                indices[idx++] = x;
                indices[idx++] = y + 4;
                indices[idx++] = x;
                indices[idx++] = y + 5;
                indices[idx++] = x + 1;
                indices[idx++] = y + 4;
                indices[idx++] = x + 1;
                indices[idx++] = y + 4;
                indices[idx++] = x;
                indices[idx++] = y + 5;
                indices[idx++] = x + 1;
                indices[idx++] = y + 5;
            }
        }
    }

    public NinePatch() {
    }

    /**
     * Wraps the uploaded vertex buffer in a vertex array. Attribute 0 reads four components per
     * vertex with stride 0, which matches the four floats that each build writes per vertex.
     */
    public final int createQuadArray(GlContext o_, int vertexBuffer) {
        o_.genVertexArrays(1, tempIds, 0);
        o_.bindVertexArray(tempIds[0]);

        o_.bindBuffer(34962, vertexBuffer);
        o_.enableVertexAttrib(0);
        o_.vertexAttribPointer(0, 4, 5126, false, 0, 0);

        // Unbinds the vertex array before returning, so later buffer binds elsewhere do not change
        // the attribute setup recorded here.
        o_.bindVertexArray(0);
        return tempIds[0];
    }

    @Override
    public boolean isEvictable() {
        // True once GameLoop's restart count has moved past the stamp set at the last draw. An
        // entry drawn in the current cycle is therefore not evictable.
        return stamp < GameLoop.getRestartCount();
        // not used since the counter last advanced
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void dispose() {
        size = 0;
    }

    /**
     * Draws from the cached `geometry`, so a build or initGeometry must have run first. With
     * Shader2 enabled it passes the vertex array, buffer and vertex count directly. Otherwise it
     * fills a pooled effect with the same three values and the image's texture id.
     */
    public final void drawGeometry(GlContext o_, TextureImage image) {
        if (Shader2.isEnabled()) {

            SpriteRenderer rendererA = Shader2.getRenderer();
            rendererA.drawSimple(o_, geometry[4],
                    geometry[0], geometry[1]);

        } else {

            PooledEffect effect;
            effect = PooledEffect.obtain();

            SpriteRenderer rendererB = Shader2.getRenderer();
            
            effect.frame = geometry[0];
            effect.endAngle = geometry[4];
            // The texture to sample comes from the image at draw time; `geometry` holds only
            // vertex data, not the texture.
            effect.indices[0] = image.measure(o_);
            effect.group = geometry[1];
            rendererB.drawQuad(o_, effect);
        }
    }

    /**
     * Appends one glyph as two triangles to `buffer`. Each vertex is position x, position y,
     * texture u, texture v. r[0..3] are the texture bounds and r[4..5] the pixel size. It returns
     * the width so the callers can advance their pen position.
     */
    public final float writeQuad(float[] r, float offsetX, float offsetY) {
        float minCol = r[0]; // left side
        float minRow = r[1]; // top side
        float maxCol = r[2]; // right side
        float maxRow = r[3]; // bottom side

        float width = r[4]; // width of region
        float height = r[5]; // height of region

        // The quad's top-left corner sits at the given offset and it extends by the region's pixel
        // size. For example, offset (20, 0) with a 10×14 region covers x 20 to 30 and y 0 to 14.
        float minX = offsetX;
        float minY = offsetY;
        float maxX = minX + width;
        float maxY = minY + height;

        // The vertex order is (min,min),(min,max),(max,max), then (max,max),(max,min),(min,min).
        // Positions and texture corners move together, so the glyph is not mirrored.
        buffer.putFloat(minX);
        buffer.putFloat(minY);
        buffer.putFloat(minCol);
        buffer.putFloat(minRow);

        buffer.putFloat(minX);
        buffer.putFloat(maxY);
        buffer.putFloat(minCol);
        buffer.putFloat(maxRow);

        buffer.putFloat(maxX);
        buffer.putFloat(maxY);
        buffer.putFloat(maxCol);
        buffer.putFloat(maxRow);

        buffer.putFloat(maxX);
        buffer.putFloat(maxY);
        buffer.putFloat(maxCol);
        buffer.putFloat(maxRow);

        buffer.putFloat(maxX);
        buffer.putFloat(minY);
        buffer.putFloat(maxCol);
        buffer.putFloat(minRow);

        buffer.putFloat(minX);
        buffer.putFloat(minY);
        buffer.putFloat(minCol);
        buffer.putFloat(minRow);

        // Only the width is returned. Vertical placement is left to the caller: drawMultiline
        // passes destY itself.
        return width;
    }

    public NinePatch(TextureImage image) {
        // Constructor for the panel entry. It uses the same key that drawPanel builds through
        // `instance`, so a later lookup for this image finds this entry.
        this.size = 864;
        keyOf(image.getPath(), "nine");
    }

    public final NinePatch keyOf(String path, String key) {
        // The path hash plus the type code 0x61 go into setHash together with the key's hash.
        // drawPanel always passes the key "nine".
        setHash(path.hashCode(), key.hashCode(), 0x61);
        return this;
    }

    /**
     * Folds three ints into two checks. For example, path=100, key=7, type=0x61 (97) gives hash
     * 204 and tag (197)^7 = 194. Keys whose sums match but whose XORs differ still compare unequal
     * in equals.
     */
    public final void setHash(int path, int key, int type) {
        this.tag = (path + type) ^ key;
        this.hash = path + type + key;
    }

    public void drawAt(GlContext o_, TextureImage image, float x, float y, int anchor, boolean flip) {

        // The panel geometry does not depend on x and y, which are applied through a shader
        // argument below, so one build serves every later call.
        if (geometry == null) {
            // first time, write vertices to buffer
            buildGeometry(o_, image);
        }

        float deltaX;
        float deltaY;
        deltaX = TextureImage.originOffsetX(anchor, x);

        // `flip` only chooses the sign of the vertical origin offset. The horizontal offset is
        // used as it comes.
        if (flip) {
            deltaY = TextureImage.originOffsetY(anchor, y);
        } else {
            deltaY = -TextureImage.originOffsetY(anchor, y);
        }

        if (deltaX != 0 || deltaY != 0) {
            o_.setTranslation(deltaX, deltaY, 0);
        }

        // Takes the right and bottom border sizes (geometry[2], geometry[3], set by buildGeometry)
        // out of x and y before they go into row 0 of the shared state.
        x = x - geometry[2];
        y = y - geometry[3];

        state.setRow(0, x, y, 0, 0);

        // Both paths draw the same geometry. With Shader2 enabled, row 0 is passed as argument 0.
        // Otherwise the whole shared state is installed as the context for this one draw.
        if (Shader2.isEnabled()) {
            o_.setArg(0, state.rows[0]);
            drawGeometry(o_, image);
        } else {
            // The context is cleared right after drawing so the shared `state` does not stay
            // installed for unrelated draws.
            Shader2.setContext(state);
            drawGeometry(o_, image);
            Shader2.setContext(null);
        }
    }

    /**
     * Must be called after `buffer` has been flipped, because the upload reads it as filled.
     * `length` counts quads, so the stored vertex count is six per quad.
     */
    public final void initGeometry(GlContext o_, int length, int w, int h) {
        // vertex buffer, vertex count, width, height, vertex array
        int[] buffers = new int[5];
        int vertexBuffer = GlyphAtlas.uploadBuffer(o_, 34962, buffer);
        buffers[0] = vertexBuffer;
        // For example, a three-glyph number gives 18 vertices, and the nine-cell panel gives 54.
        buffers[1] = length * 6;
        buffers[2] = w;
        buffers[3] = h;

        // Without vertex array support, slot 4 stays 0. drawGeometry still passes it, and bind()
        // still hands it to deleteVertexArrays.
        if (GlContext.hasVertexArrayObjects) {
            buffers[4] = createQuadArray(o_,
                    vertexBuffer);
        }

        this.geometry = buffers;
        Shader2.getRenderer().resetState();
    }

    /**
     * Lays out the digits of `value`, plus an optional sign glyph, as one row of quads. Glyph
     * regions 0 to 9 are the digits, 10 is '+' and 11 is '-'.
     */
    public final void drawInt(GlContext o_, TextureImage image, int value, boolean showSign, int letterSpacing) {
        float[] r = new float[6];

        // ch[0] is the digit count; index 1 is left free for a sign
        char[] ch = CodecUtil.intToChars(value);
        int padding = 0;
        int charWidth = ch[0];

        // Without a sign, digits are read from index 2. With a sign, reading starts at index 1 and
        // one more glyph is counted. For example, -42: ch[0]=2, charWidth=3, padding=1, giving
        // regions 11, 4, 2. With showSign set, 42 gives regions 10, 4, 2.
        if ((showSign == false && value >= 0)) {
            padding = 2;
        } else {
            charWidth++;
            padding = 1;
            if (value < 0) {
                ch[1] = (char) ('0' + 11); // '-'
            } else {
                ch[1] = (char) ('0' + 10); // '+'
            }
        }

        int destX = 0;
        int destY = 0;

        // The height recorded in geometry is the bottom of frame 0. Every glyph is placed at y 0.
        destY = (int) image.getFrameBottom(0); // glyph height

        ((Buffer) buffer).clear();
        // The pen advances by each glyph's own width plus the spacing, so glyph widths can differ.
        for (int i = 0; i < charWidth; i++) {

            int vcode = (ch[i + padding] - '0');

            image.getRegionBounds(vcode, r);

            destX = (int) (destX + writeQuad(r, destX, 0));
            destX += letterSpacing;
        }
        ((Buffer) buffer).flip();

        // The width includes the spacing after the last glyph. For example, three glyphs 10 pixels
        // wide with spacing 2 give 36.
        int width = destX;
        initGeometry(o_, charWidth, width, destY);
    }

    public final void drawCharset(GlContext o_, TextureImage image, String text, int letterSpacing) {
        float[] r = new float[6];

        // Writes one quad per character, left to right on a single line.
        int charWidth = text.length();
        int pixelX = 0;
        int pixelY = 0;

        pixelY = (int) image.getFrameBottom(0);

        ((Buffer) buffer).clear();
        for (int i = 0; i < charWidth; i++) {
            char character = text.charAt(i);

            // Maps '0' to '9' onto regions 0 to 9. Any code above 11 is re-based so that 'a'
            // becomes 10, 'b' becomes 11, 'c' becomes 12, and so on. Characters just above '9'
            // with codes 10 and 11 keep their direct value.
            int vcode = character - '0';
            if (vcode > 11) {
                vcode = character - ('a' - 10);
            }

            image.getRegionBounds(vcode, r);

            pixelX = (int) (pixelX + writeQuad(r, pixelX, 0));
            pixelX += letterSpacing;
        }
        ((Buffer) buffer).flip();

        int width = pixelX;
        initGeometry(o_, charWidth, width, pixelY);
    }

    /**
     * Lays out text as fixed-size cells: each character advances by frame 0's x and each line by
     * frame 0's bottom. Letters map from 'A' upward to regions 0, 1, and so on. Space and '|'
     * produce no quad.
     */
    public final void drawMultiline(GlContext o_, TextureImage image, String text) {
        float[] r = new float[6];
        final int iline = '|';

        int charCount = text.length();

        // deltaX is the fixed advance per character, whatever the glyph's own width.
        int deltaX = (int) image.getFrameX(0);
        int deltaY = (int) image.getFrameBottom(0);

        int destX = 0;
        int destY = 0;
        int width = 0;
        int length = 0;

        ((Buffer) buffer).clear();
        // The first character is skipped because drawText sends '@'-prefixed text here. For
        // example, "@AB|C" places A at (0,0), B at (dx,0) and C at (0,dy). The width is 2·dx, the
        // height is 2·dy and 3 quads are written.
        for (int i = 0; i < charCount - 1; i++) {
            int vcode = text.charAt(i + 1);
            // A space costs one cell of advance but writes no quad, so it is not counted in
            // `length`.
            if (vcode == 32) {
                destX += deltaX;
            } else if (vcode == iline) {
                destY += deltaY;
                if (destX > width) {
                    // track the widest line
                    width = destX;
                }
                destX = 0;
            } else {
                // Letters are re-based on 'A'. writeQuad's return value is ignored here because
                // the advance is the fixed cell width.
                vcode = vcode - 'A';

                image.getRegionBounds(vcode, r);

                writeQuad(r, destX, destY);
                destX += deltaX;
                length++;
            }
        }
        if (destX > width) {
            // the last line may be the widest
            width = destX;
        }
        ((Buffer) buffer).flip();

        // The height counts every line, including the last one with no trailing '|'. Empty text
        // gives zero quads and a height of one line.
        initGeometry(o_, length, width, destY + deltaY);
    }

    /**
     * Builds the nine-cell panel from image region 0. Each vertex gets packed border offsets,
     * texture coordinates for its column and row slot, and packed selectors telling which side of
     * the panel it belongs to. Stretching to the target size happens at draw time, through row 0
     * of the shared state.
     */
    public final void buildGeometry(GlContext o_, TextureImage image) {
        float[] r = new float[6];

        image.getRegionBounds(0, r);

        float tt = r[0]; // left tex coord
        float vt = r[1]; // top tex coord
        float tu = r[2]; // right tex coord
        float vu = r[3]; // bottom tex coord

        // These scale the region's normalized texture bounds into pixel border sizes in dtt below.
        // For example, on a 64-pixel-wide texture with tt=0.125, the left border is 8 pixels.
        float texWidth = image.getWidth();
        float texHeight = image.getHeight();

        // border sizes in pixels: column slots 0-3, row slots 4-7
        float[] dtt = new float[] {
                0,
                tt * texWidth, // left border
                0,
                texWidth * (1 - tu), // right border
                0,
                vt * texHeight, // top border
                0,
                texHeight * (1 - vu) // bottom border
        };

        // Texture coordinate for each slot. Column slots 0 to 3 run from the texture edge through
        // the region's bounds to the far edge, and row slots 4 to 7 do the same vertically.
        float[] bounds = new float[] { 0, tt, tu, 1, 0, vt, vu, 1 };

        ((Buffer) buffer).clear();
        // Reads the slot pairs two at a time. Each pair becomes one 16-byte vertex.
        for (int i = 0; i < indices.length; i += 2) {
            int slot0 = indices[i];
            int slot1 = indices[i + 1];
            // The selectors are 0 for the left/top slots and 1 for the right/bottom ones: 0/2=0,
            // 1/2=0, 2/2=1, 3/2=1 for columns, and 4/6=0, 5/6=0, 6/6=1, 7/6=1 for rows.
            int xi = (int) (slot0 / 2);
            int yi = (int) (slot1 / 6);
            // The x border goes in the integer part and the y border in thousandths. For example,
            // the pair (1,5) with an 8-pixel left and 6-pixel top border gives 8.006 and selector
            // 0. The pair (3,7) with right 8 and bottom 6 gives 8.006 and selector 1.1.
            buffer.putFloat((int) dtt[slot0] + (int) dtt[slot1] * 0.001f); // packed x and y border offsets
            buffer.putFloat(bounds[slot0]);
            buffer.putFloat(bounds[slot1]);
            buffer.putFloat(xi + (yi * 0.1f)); // packed column and row selectors
        }
        ((Buffer) buffer).flip();

        // Nine cells of six vertices each. The stored width and height are the right and bottom
        // borders, which drawAt subtracts from its x and y.
        initGeometry(o_, 9, (int) dtt[3], (int) dtt[7]);
    }

    /**
     * Constructor for text and number labels. Its key matches the one drawLabelPanel builds for
     * the same text or number, so a later lookup finds it.
     */
    public NinePatch(TextureImage image, String text, int value, boolean isNumber) {
        int length;

        if (text != null) {
            length = text.length();
        } else {
            // estimated size
            length = CodecUtil.digitCount(value);
        }

        // For example, a 5-character text gives (5*2+2)*16 = 192. For a number, the length is the
        // value's digit count.
        size = (length * 2 + 2) * 16;

        if (text == null) {
            keyOf(image.getPath(), value, isNumber);
        } else {
            keyOf(image.getPath(), text);
        }
    }

    /**
     * Numbers are keyed by their value. The type code separates signed-format entries (0x4f) from
     * plain ones (0x07), so the same number drawn both ways gives two entries.
     */
    public final NinePatch keyOf(String path, int number, boolean isNumber) {
        setHash(path.hashCode(), number, isNumber ? 0x4f : 0x07);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs both hash and tag to match. This is how TextureMemory finds an entry from
        // the rewritten `instance` key.
        if (o instanceof NinePatch) {
            NinePatch entity = (NinePatch) o;
            return hash == entity.hash && tag == entity.tag;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    /**
     * Releases the GPU objects rather than binding them: it deletes the vertex array (slot 4) and
     * the buffer (slot 0). Nulling `geometry` makes the next drawAt or drawText rebuild and upload
     * again. It returns at once if nothing has been built.
     */
    @Override
    public void bind(GlContext o_) {
        if (geometry == null) {
            return;
        }

        o_.deleteVertexArrays(1, geometry, 4);
        o_.deleteBuffers(1, geometry, 0);
        geometry = null;
    }

    /**
     * On first use it builds according to the content: a null text means a number, a leading '@'
     * or an empty text means multiline, and anything else means a single charset line. It then
     * shifts by the alignment derived from the built width and height.
     */
    public void drawText(GlContext o_, TextureImage image, String text, int number, boolean isNumber, int letterSpacing, int alignMode) {

        if (geometry == null) {
            // first time, write vertices to buffer

            if (text == null) {
                drawInt(o_, image, number, isNumber, letterSpacing);
            } else {
                boolean line;
                // An empty string also lands on the multiline branch, which handles it as zero
                // quads.
                if (text.length() >= 1 && text.charAt(0) != '@') {
                    line = false;
                } else {
                    line = true;
                }

                if (!line) { // not line
                    drawCharset(o_, image, text, letterSpacing);
                } else {
                    drawMultiline(o_, image, text);
                    // '@' indicates multiline
                }
            }
        }

        // The alignment offsets are worked out from the cached width and height, so they need the
        // geometry built above.
        float offsetX = TextureImage.originOffsetX(alignMode, geometry[2]); // width
        float offsetY = TextureImage.originOffsetY(alignMode, geometry[3]); // height

        if (offsetX != 0 || offsetY != 0) {
            o_.setTranslation(offsetX, offsetY, 0);
        }

        drawGeometry(o_, image);
    }

    /**
     * Draws the nine-patch for `image`, reusing one cached entry per image path. Nothing is drawn
     * when rendering is disabled or the image is outline-only.
     */
    public static void drawPanel(TextureImage image, float scaleX, float scaleY, float width, float height, int originMode) {

        if (RenderState.canRender() && !image.isOutlineOnly()) {

            // The shared `instance` is re-keyed in place to serve as the lookup key. The stored
            // entry is a separate object, created below on a miss.
            NinePatch slice = (NinePatch) TextureMemory.getEntry(instance.keyOf(image.getPath(), "nine"));

            if (slice == null) {
                // first time
                slice = new NinePatch(image);
                TextureMemory.add(slice);
            }

            // Refreshing the stamp on every draw keeps isEvictable false for the rest of this
            // cycle.
            slice.stamp = GameLoop.getRestartCount();

            boolean scaling;

            // Any nonzero scale component counts as scaling. In that case the current pass is
            // ended and a scale is applied, and the layer is closed after the draw.
            if (scaleX != 0 || scaleY != 0) {
                scaling = true;
            } else {
                scaling = false;
            }

            if (scaling) {
                RenderState.endPass();
                RenderState.scaleMatrix(scaleX, scaleY, 0);
            }

            RenderState.drawSpriteObject(slice, image, width, height, originMode);

            if (scaling) {
                RenderState.endLayer();
            }
        }
    }

    /**
     * Draws a cached text or number label for `image`. The key comes from the text, or from the
     * number and its format flag when the text is null.
     */
    public static void drawLabelPanel(TextureImage image, String text, int number, boolean intFormat, float scale, int originMode, float width, float height, int alignMode) {

        if (RenderState.canRender() && !image.isOutlineOnly()) {

            NinePatch slice = null;

            if (text != null) {
                slice = (NinePatch) TextureMemory.getEntry(instance.keyOf(
                        image.getPath(), text));
            } else {
                slice = (NinePatch) TextureMemory.getEntry(instance.keyOf(
                        image.getPath(), number, intFormat));
            }

            if (slice == null) {
                // first time
                slice = new NinePatch(image, text, number, intFormat);
                TextureMemory.add(slice);
            }

            slice.stamp = GameLoop.getRestartCount();
            boolean scaling;

            // Scaling is applied when width or height is nonzero, or when the scale is not 1. The
            // width and height go to scaleMatrix and the scale goes to translateMatrix. The layer
            // opened here is closed after drawLabel.
            if (width != 0 || height != 0 || scale != 1.0) {
                scaling = true;
            } else {
                scaling = false;
            }

            if (scaling) {
                RenderState.endPass();
                RenderState.scaleMatrix(width, height, 0);
                RenderState.translateMatrix(scale, scale, 1.0f);
            }

            RenderState.drawLabel(slice, image, text, number, intFormat, originMode, alignMode);

            if (scaling) {
                RenderState.endLayer();
            }
        }
    }
}
