/*
 * Rasterizes font glyphs with an Android Paint into fixed-size cells of one alpha texture and
 * builds a GPU vertex buffer of textured quads for each string or single character. The
 * constructor loads a typeface and a metrics file of code-point ranges and glyph records, then
 * sizes the cells and fills a stack of free slots. getStringVertices and getCharVertices return a
 * cached result or call buildVertices, which walks the text and calls emitGlyph once per drawn
 * character. emitGlyph calls rasterizeGlyph, which creates the texture on first use and keeps
 * slots in a hash map plus an LRU list, evicting a quarter of them when the atlas is full.
 * Eviction or reaching flushThreshold sets dirty, and resetIfDirty then deletes every cached
 * vertex buffer, because those buffers point at slots that may now hold other glyphs.
 */
package app;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.HashMap;

/**
 * Rasterizes glyphs into a shared alpha texture, reusing cells in LRU order,
 * and caches one vertex buffer per rendered string.
 */
public final class GlyphAtlas {
  /**
   * Holds the alpha bytes of one cell before upload, one byte per pixel; 64 by 64 covers the
   * largest cell the constructor accepts. Being static, it is shared by all atlases.
   */
  public static ByteBuffer textureBuffer = ByteBuffer.allocate(64 * 64);
  /**
   * One row of ARGB pixels read back from the scratch bitmap; cellWidth never exceeds 64.
   */
  public static int[] rowPixels = new int[64];
  /**
   * 49152 bytes; each glyph writes 6 vertices of 4 floats (96 bytes), so one string holds at most
   * 512 quads.
   */
  public static ByteBuffer vertexBuffer = allocateNative(3 * 4 * 4096);
  /**
   * Nothing here writes to it, so its zeros are copied into the bitmap to clear the cell to
   * transparent before each glyph is drawn.
   */
  public static int[] cellPixels = new int[64 * 64];
  /**
   * Scratch array that receives or passes a single GL name for buffer and texture calls.
   */
  public static int[] tmpIds = new int[1];
  
  public int[] ranges;
  public GlyphInfo[] glyphs;
  /**
   * Font size plus a 4-pixel margin on each side, between 8 and 64.
   */
  public int cellSize;
  public int textureWidth;
  public int textureHeight;
  /**
   * cellSize rounded up to a multiple of 4, so each uploaded texture row is a multiple of 4 bytes;
   * for example, 23 becomes 24.
   */
  public int cellWidth;
  public Bitmap bitmap;
  public Canvas canvas;
  /**
   * Top-left texture coordinate of each slot, stored as u, v pairs.
   */
  public float[] uvs;
  /**
   * head is the most recently used entry and tail is the least recently used; both are null when
   * no glyph is cached.
   */
  public LruEntry head;
  public LruEntry tail;
  /**
   * Stack of unused slot indices, with freeCount as its height.
   */
  public int[] freeSlots;
  public int freeCount;
  public int cellCount;
  public boolean dirty;
  public int textureId;
  public Paint paint;
  /**
   * yOffset is added to the advance of upright glyphs and altOffset to that of rotated ones.
   */
  public float yOffset;
  public float altOffset;
  public float scale;
  
  /**
   * Keyed by String for text or by CharKey for single characters. Each value is the 6-int array
   * made by buildVertices.
   */
  public HashMap vertexCache = new HashMap(8192);
  public int flushThreshold;
  public int usedQuads;
  public GlyphInfo previousGlyph;
  public char nextChar;
  public char[] charBuf = new char[1];

  /**
   * Maps a code point to its LruEntry. Lookups reuse the mutable keys object, so stored keys must
   * be separate CharKey instances.
   */
  public HashMap cache = new HashMap(4096);
  public CharKey keys = new CharKey();

  /**
   * defineSize is the pixel text size; with the 8 pixels of margin, the cell must fit in 64, so 56
   * is the largest size accepted and 57 throws.
   */
  public GlyphAtlas(int fontType, int defineSize, int textureWidth, int textureHeight, int flushThreshold, float yOffset, float altOffset, float scale) {
    int cellSize = defineSize + 4 * 2;
    if (64 < cellSize) {
      String msg = String.format("Don't load font:%d, reason:the font size exceeds %d", fontType, 64 - 4 * 2);
      throw new RuntimeException(msg);
    }
    System.out.println(String.format("create fontType:%d defineSize:%d Border:%d Side:%d", fontType,defineSize,8,4));
    
    Typeface typeface;
    // In mode 0, assets are opened only by bare file name. Otherwise a copy under the asset base
    // path is preferred when it exists.
    int mode = ResourceLoader.getMode();
    try {
      String fileName = "font" + fontType + ".bin";
      String filePath = ResourceLoader.getOutlinePath(fileName);
      // A file found under the outline path in storage takes precedence over the packaged assets.
      if (ResourceLoader.fileExists(filePath)) {
        typeface = Typeface.createFromFile(ResourceLoader.getStoragePath() + filePath);
      } else {
        AssetManager assets = ResourceLoader.getAssets();
        String basePath = ResourceLoader.getAssetBasePath();
        if (mode == 0) {
          typeface = Typeface.createFromAsset(assets, fileName);
        } else {
          typeface = ResourceLoader.existsInAssets(basePath, fileName) 
            ? Typeface.createFromAsset(assets, basePath + fileName) 
            : Typeface.createFromAsset(assets, fileName);
        }
      }

      String defFileName = "font" + fontType + ".def";
      String defFilePath = ResourceLoader.getOutlinePath(defFileName);
      InputStream defStream;
      if (ResourceLoader.fileExists(defFilePath)) {
        defStream = new FileInputStream(ResourceLoader.getStoragePath() + defFilePath);
      } else {
        AssetManager assets = ResourceLoader.getAssets();
        String basePath = ResourceLoader.getAssetBasePath();
        if (mode == 0) {
          defStream = assets.open(defFileName);
        } else {
          defStream = ResourceLoader.existsInAssets(basePath, defFileName) 
            ? assets.open(basePath + defFileName) 
            : assets.open(defFileName);
        }
      }
      // Reads the metric format: an int count, that many range ints, a glyph count, then five
      // big-endian floats per glyph.
      DataInputStream dataStream = new DataInputStream(defStream);
      this.ranges = new int[dataStream.readInt()];
      for (int i = 0; i < this.ranges.length; i++) {
        this.ranges[i] = dataStream.readInt();
      }
      this.glyphs = new GlyphInfo[dataStream.readInt()];
      for (int i = 0; i < this.glyphs.length; i++) {
        this.glyphs[i] = new GlyphInfo(dataStream, defineSize, textureWidth, textureHeight);
      }
      dataStream.close();
      // If no range covers 32, findGlyph returns glyphs[0], so the fallback glyph's advance is the
      // value set here.
      GlyphInfo spaceInfo = this.findGlyph(32);
      spaceInfo.advance = 0.25f * defineSize;
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException("Don't load font " + fontType + " error:" + e.getMessage());
    }
    
    this.cellSize = cellSize;
    this.textureWidth = textureWidth;
    this.textureHeight = textureHeight;
    // Example: a 512 by 512 texture with 24-pixel cells gives 21 columns and 21 rows, so cellCount
    // is 441.
    this.cellWidth = (int)(Math.ceil((float)cellSize / 4.0f) * 4.0);
    int cellsH = textureHeight / this.cellSize;
    this.cellCount = (textureWidth / this.cellWidth) * cellsH;
    // Scratch bitmap the size of one cell, redrawn for every glyph that is rasterized.
    this.bitmap = Bitmap.createBitmap(this.cellWidth, this.cellSize, Bitmap.Config.ARGB_4444);
    this.canvas = new Canvas(this.bitmap);
    this.paint = new Paint();
    this.paint.setTypeface(typeface);
    this.paint.setTextSize(defineSize);
    this.paint.setAntiAlias(true);
    this.freeSlots = new int[this.cellCount];
    // Filled in descending order, so popping from the end hands out slot 0 first, then slot 1, and
    // so on.
    for (int i = 0; i < this.cellCount; i++) {
      this.freeSlots[i] = this.cellCount - i - 1;
    }
    this.freeCount = this.cellCount;
    this.yOffset = yOffset;
    this.altOffset = altOffset;
    this.scale = scale;
    this.flushThreshold = flushThreshold;
  }

  /**
   * Creates a new buffer on each call and uploads data.limit() bytes. The caller owns the returned
   * id.
   */
  public static int uploadBuffer(GlContext motion, int bufferType, ByteBuffer data) {
    motion.genBuffers(1, tmpIds, 0);
    motion.bindBuffer(bufferType, tmpIds[0]);
    motion.bufferData(bufferType, data.limit(), data, 0x88E4);
    return tmpIds[0];
  }

  /**
   * Direct buffer in native byte order, so floats written with putFloat land in the platform
   * layout.
   */
  public static ByteBuffer allocateNative(int size) {
    ByteBuffer buf = ByteBuffer.allocateDirect(size);
    buf.order(ByteOrder.nativeOrder());
    return buf;
  }

  /**
   * Code points below 32 return their own value as the width, for example 9 gives 9.0. Space
   * returns a quarter of the fallback glyph's advance without scaling.
   */
  public float getAdvance(int codePoint) {
    if (codePoint <= 32) {
      return codePoint == 32 ? this.glyphs[0].advance * 0.25f : codePoint;
    } else {
      return this.findGlyph(codePoint).advance * this.scaleFor(codePoint);
    }
  }

  /**
   * Appends 6 vertices at vertexBuffer's current position and returns the pen advance. A non-zero
   * isAutoCenter is the right edge for a stretched underline glyph.
   */
  public final float emitGlyph(GlContext motion, int codePoint, float xOffset, boolean isMainRender, float isAutoCenter) {
    int slot = this.rasterizeGlyph(motion, codePoint);
    float glyphScale = this.scaleFor(codePoint);
    // Only code points above 255 turn sideways, and only when the caller requests it.
    int isAltVertical = isMainRender && codePoint > 255 ? 1 : 0;
    GlyphInfo glyphInfo = this.findGlyph(codePoint);
    // Shifts the glyph down so its ascent lines up with the fallback glyph's ascent. The 4-pixel
    // cell margin is removed from left and top.
    float posY = this.glyphs[0].ascent - glyphInfo.ascent;
    float left = xOffset + glyphInfo.bearingX - 4.0f;
    float top = posY - 4.0f;
    // Only the width is scaled; the height stays at its rasterized size.
    float right = left + glyphInfo.width * glyphScale;
    float bottom = top + glyphInfo.height;
    
    // Raise a zero-advance mark stacked on another mark (unless that one is U+0E38..U+0E3A) or followed by U+0E33
    if (glyphInfo.advance == 0.0f && 
        (this.previousGlyph != null && this.previousGlyph.advance == 0.0f || this.nextChar == 3635) &&
        (this.previousGlyph.codepoint < 3640 || this.previousGlyph.codepoint > 3642 || this.nextChar == 3635)) {
      // Lifts the mark by the part of its height below the baseline.
      float adjustment = glyphInfo.ascent - glyphInfo.height;
      top -= adjustment;
      bottom -= adjustment;
    }
    
    this.previousGlyph = glyphInfo;
    // The next call's mark test reads this codepoint through previousGlyph.
    glyphInfo.codepoint = codePoint;
    float u = this.uvs[slot * 2];
    float v = this.uvs[slot * 2 + 1];
    // The quad samples only the glyph's own width and height within its cell, not the whole cell.
    float uMax = u + glyphInfo.uSize;
    float vMax = v + glyphInfo.vSize;
    
    // For the underline, a third of the texture width is trimmed from each side so only the middle
    // of '_' stretches. Example: uSize 0.06 samples from u + 0.02 to u + 0.04.
    if (isAutoCenter != 0.0f) {
      float offset = glyphInfo.uSize / 3.0f;
      u += offset;
      uMax -= offset;
      left += 4.0f;
      top += 6.0f;
      bottom += 6.0f;
      right = isAutoCenter + 4.0f;
    }

    // Two triangles of (x, y, u, v) vertices; isAltVertical rotates the quad by 90 degrees
    vertexBuffer.putFloat(left);
    vertexBuffer.putFloat(isAltVertical != 0 ? bottom : top);
    vertexBuffer.putFloat(u);
    vertexBuffer.putFloat(v);
    vertexBuffer.putFloat(isAltVertical != 0 ? right : left);
    vertexBuffer.putFloat(bottom);
    vertexBuffer.putFloat(u);
    vertexBuffer.putFloat(vMax);
    vertexBuffer.putFloat(right);
    vertexBuffer.putFloat(isAltVertical != 0 ? top : bottom);
    vertexBuffer.putFloat(uMax);
    vertexBuffer.putFloat(vMax);
    
    vertexBuffer.putFloat(left);
    vertexBuffer.putFloat(isAltVertical != 0 ? bottom : top);
    vertexBuffer.putFloat(u);
    vertexBuffer.putFloat(v);
    vertexBuffer.putFloat(right);
    vertexBuffer.putFloat(isAltVertical != 0 ? top : bottom);
    vertexBuffer.putFloat(uMax);
    vertexBuffer.putFloat(vMax);
    vertexBuffer.putFloat(isAltVertical == 0 ? right : left);
    vertexBuffer.putFloat(top);
    vertexBuffer.putFloat(uMax);
    vertexBuffer.putFloat(v);
    
    // Rotated glyphs add altOffset and upright ones add yOffset as extra spacing.
    return glyphInfo.advance * glyphScale + (isAltVertical != 0 ? this.altOffset : this.yOffset);
  }

  /**
   * Makes a zero-filled texture of textureWidth by textureHeight with one byte per pixel. The
   * previous binding is restored, so the caller's GL state is left unchanged.
   */
  public final int createTexture(GlContext motion) {
    motion.genTextures(1, tmpIds, 0);
    int prevId = motion.bindTexture(3553, tmpIds[0]);
    motion.texParameterf(3553, 10242, 33071.0f);
    motion.texParameterf(3553, 10243, 33071.0f);
    motion.texParameterf(3553, 10241, 9729.0f);
    motion.texParameterf(3553, 10240, 9729.0f);
    ByteBuffer emptyData = allocateNative(this.textureWidth * this.textureHeight);
    motion.texImage2D(3553, 0, 6406, this.textureWidth, this.textureHeight, 0, 6406, 5121, emptyData);
    motion.bindTexture(3553, prevId);
    return tmpIds[0];
  }

  /**
   * Requires a non-empty list. It unlinks the tail and removes its map entry, but freeing the slot
   * is left to the caller.
   */
  public final LruEntry evictOldest() {
    LruEntry oldest = this.tail;
    if (oldest != this.head) {
      this.tail = oldest.prev;
      this.tail.next = null;
    } else {
      this.head = this.tail = null;
    }
    this.cache.remove(this.keys.setKey(oldest.key));
    return oldest;
  }

  /**
   * New entries have a null prev, so only next and the old head's prev are linked.
   */
  public final void addToFront(LruEntry entry) {
    if (this.head != null) {
      entry.next = this.head;
      this.head.prev = entry;
      this.head = entry;
    } else {
      this.head = this.tail = entry;
    }
    // A new CharKey is stored because the shared keys object changes on every lookup.
    this.cache.put(new CharKey(entry.key), entry);
  }

  /**
   * A CharKey is used so a single character never matches a String key. The cast to char keeps
   * only the low 16 bits of the code point.
   */
  public int[] getCharVertices(GlContext motion, int codePoint) {
    int[] vertices = (int[])this.vertexCache.get(this.keys.setKey(codePoint));
    if (vertices == null) {
      vertices = this.buildVertices(motion, String.valueOf((char)codePoint), new CharKey(codePoint));
    }
    return vertices;
  }

  public int[] getStringVertices(GlContext motion, String text) {
    int[] vertices = (int[])this.vertexCache.get(text);
    if (vertices == null) {
      vertices = this.buildVertices(motion, text, text);
    }
    return vertices;
  }

  // A leading '@' rotates wide glyphs, a leading '#' underlines the text with '_'
  public final int[] buildVertices(GlContext motion, String text, Object cacheKey) {
    boolean hasPrefix = text.charAt(0) == '@';
    boolean hasSuffix = text.charAt(0) == '#';
    int textLen = text.length();
    // Example: font size 16 with scale 1.5 gives a space width of 6.
    float spaceWidth = (float)(this.cellSize - 4 * 2) * 0.25f * this.scale;
    vertexBuffer.clear();
    float currentPos = 0.0f;
    int charCount = 0;
    
    // A leading '@' or '#' is a flag, not text, so the loop skips it.
    for (int i = (hasPrefix || hasSuffix) ? 1 : 0; i < textLen; i++) {
      if (i < textLen - 1) {
        this.nextChar = text.charAt(i + 1);
      }
      char currentChar = text.charAt(i);
      // Spaces and control characters add no quad; charCount tracks them so the vertex count
      // leaves them out.
      if (currentChar == ' ') {
        currentPos += spaceWidth;
        charCount++;
      } else if (currentChar < ' ') {
        charCount++;
      } else {
        currentPos += this.emitGlyph(motion, currentChar, currentPos, hasPrefix, 0.0f);
      }
    }
    
    // The underline quad runs from 0 to the final pen position. Decrementing charCount counts that
    // extra quad.
    if (hasSuffix) {
      this.emitGlyph(motion, 95, 0.0f, false, currentPos);
      charCount--;
    }

    vertexBuffer.flip();
    boolean isSpecial = hasPrefix || hasSuffix;
    // texture id, vertex buffer id, vertex count, width * 100, font size, 0
    int[] result = new int[6];
    // Example: for "#ab c", textLen is 5 and charCount is 1 - 1 = 0, so actualChars = 5 - 1 = 4,
    // which covers a, b, c and the underline.
    int actualChars = textLen - (charCount + (isSpecial ? 1 : 0));
    result[0] = this.textureId;
    result[1] = uploadBuffer(motion, 34962, vertexBuffer);
    result[2] = actualChars * 6;
    // Width in hundredths of a pixel, truncated to an int.
    result[3] = (int)(currentPos * 100.0f);
    result[4] = this.cellSize - 4 * 2;
    result[5] = 0;
    // The check runs before this string's quads are added, so only quads from earlier builds can
    // trigger it.
    if (this.usedQuads >= this.flushThreshold) {
      this.dirty = true;
    }
    this.vertexCache.put(cacheKey, result);
    this.usedQuads += actualChars;
    return result;
  }

  /**
   * Returns the slot that holds the glyph, drawing and uploading it only on a cache miss.
   */
  public final int rasterizeGlyph(GlContext motion, int codePoint) {
    if (this.textureId == 0) {
      this.initTexture(motion);
    }
    LruEntry entry = this.touchEntry(codePoint);
    if (entry != null) {
      return entry.slot;
    }
    
    // Atlas full: free a quarter of the cells, oldest first
    if (this.cache.size() == this.cellCount) {
      // Example: 441 cells keep 441 - 110 = 331, so 110 of the oldest entries return to the free
      // stack.
      int targetSize = this.cellCount - (this.cellCount >> 2);
      while (this.cache.size() > targetSize) {
        LruEntry evicted = this.evictOldest();
        this.freeSlots[this.freeCount++] = evicted.slot;
      }
      this.dirty = true;
    }
    
    // After any eviction, at least one free slot exists here.
    entry = new LruEntry(codePoint, this.freeSlots[--this.freeCount]);
    this.addToFront(entry);
    this.bitmap.setPixels(cellPixels, 0, this.cellWidth, 0, 0, this.cellWidth, this.cellSize);
    this.charBuf[0] = (char)codePoint;
    GlyphInfo glyph = this.findGlyph(codePoint);
    // Places the pen so the glyph's left bearing and ascent fall inside the 4-pixel margin.
    float drawX = 4.0f - glyph.bearingX;
    float drawY = 4.0f + glyph.ascent;
    // A black stroke 5 pixels wide, then a black fill, then a white fill give a white glyph with a
    // black outline.
    this.paint.setStyle(Paint.Style.STROKE);
    this.paint.setColor(-16777216);
    this.paint.setStrokeWidth(5.0f);
    this.canvas.drawText(this.charBuf, 0, 1, drawX, drawY, this.paint);
    this.paint.setStyle(Paint.Style.FILL);
    this.canvas.drawText(this.charBuf, 0, 1, drawX, drawY, this.paint);
    this.paint.setColor(-1);
    this.canvas.drawText(this.charBuf, 0, 1, drawX, drawY, this.paint);
    textureBuffer.clear();
    
    // Opaque pixels store half their brightness above 128, translucent ones half their alpha
    for (int row = 0; row < this.cellSize; row++) {
      this.bitmap.getPixels(rowPixels, 0, this.cellWidth, 0, row, this.cellWidth, 1);
      for (int col = 0; col < this.cellWidth; col++) {
        int pixel = rowPixels[col];
        int blue = pixel & 0xFF;
        int alpha = pixel >>> 24;
        // Example: opaque white gives 255/2 + 128 = 255, opaque black gives 128, and a pixel with
        // alpha 128 gives 64.
        if (alpha >= 255) {
          textureBuffer.put((byte)(blue / 2 + 128));
        } else {
          textureBuffer.put((byte)(alpha / 2));
        }
      }
    }
    
    textureBuffer.flip();
    // Example: with 21 slots per row and 24-pixel cells, slot 25 sits at column 4, row 1, which is
    // pixel (96, 24).
    int slotsPerRow = this.textureWidth / this.cellWidth;
    int texX = (entry.slot % slotsPerRow) * this.cellWidth;
    int texY = (entry.slot / slotsPerRow) * this.cellSize;
    int prevTextureId = motion.bindTexture(3553, this.textureId);
    motion.texSubImage2D(3553, 0, texX, texY, this.cellWidth, this.cellSize, 6406, 5121, textureBuffer);
    // Restores the previous binding only if it differs from the atlas texture.
    if (prevTextureId != this.textureId) {
      motion.bindTexture(3553, prevTextureId);
    }
    return entry.slot;
  }

  // ranges holds triples of (first code point, end code point, glyph index offset)
  public final GlyphInfo findGlyph(int codePoint) {
    // Ranges are scanned in order and the first match wins; the end is exclusive. Example: the
    // triple (65, 91, 0) maps 'C' (67) to glyphs[3], because index 0 is the fallback.
    for (int i = 0; i < this.ranges.length; i += 3) {
      int start = this.ranges[i];
      int end = this.ranges[i + 1];
      if (codePoint >= start && codePoint < end) {
        int offset = this.ranges[i + 2];
        return this.glyphs[codePoint - start + offset + 1];
      }
    }
    return this.glyphs[0];
  }

  /**
   * Must run before any slot is used, since rasterizeGlyph and emitGlyph read textureId and uvs.
   */
  public final void initTexture(GlContext motion) {
    this.textureId = this.createTexture(motion);
    int slotsPerRow = this.textureWidth / this.cellWidth;
    this.uvs = new float[this.cellCount * 2];
    int index = 0;
    for (int i = 0; i < this.cellCount; i++) {
      float x = (i % slotsPerRow) * this.cellWidth;
      float y = (i / slotsPerRow) * this.cellSize;
      // Example: pixel (96, 24) in a 512-pixel texture gives (0.1875, 0.046875).
      this.uvs[index++] = x / this.textureWidth;
      this.uvs[index++] = y / this.textureHeight;
    }
  }

  /**
   * Also resets the quad count, so the threshold is measured again from the next build.
   */
  public void resetIfDirty(GlContext motion) {
    if (!this.dirty) return;
    this.usedQuads = 0;
    this.dirty = false;
    this.flushVertexCache(motion);
  }

  /**
   * Returns null on a miss. On a hit, it moves the entry to the head without changing the map.
   */
  public final LruEntry touchEntry(int codePoint) {
    LruEntry entry = (LruEntry)this.cache.get(this.keys.setKey(codePoint));
    if (entry != null && entry != this.head) {
      if (entry != this.tail) {
        entry.prev.next = entry.next;
        entry.next.prev = entry.prev;
      } else {
        this.tail = this.tail.prev;
        this.tail.next = null;
      }
      
      entry.prev = null;
      entry.next = this.head;
      this.head.prev = entry;
      this.head = entry;
    }
    return entry;
  }

  /**
   * Offset 1 of each cached array is the vertex buffer id stored by buildVertices.
   */
  public final void flushVertexCache(GlContext motion) {
    for (int[] vertex : (Collection<int[]>)this.vertexCache.values()) {
      motion.ignoreBuffers(1, vertex, 5);
      motion.deleteBuffers(1, vertex, 1);
    }
    this.vertexCache.clear();
  }

  /**
   * The digits '0' to '9' and code points above 12288 keep their natural size; all others use the
   * configured scale.
   */
  public final float scaleFor(int codePoint) {
    return codePoint > 12288 || (codePoint <= 57 && codePoint >= 48) ? 1.0f : this.scale;
  }

  /**
   * Deletes the texture and clears all slot bookkeeping. The next rasterizeGlyph sees textureId 0
   * and rebuilds the texture, and the forced dirty flag drops every cached vertex buffer.
   */
  public void reset(GlContext motion) {
    if (this.textureId != 0) {
      tmpIds[0] = this.textureId;
      motion.deleteTextures(1, tmpIds, 0);
      this.textureId = 0;
    }
    
    this.cache.clear();
    this.tail = null;
    this.head = null;
    
    for (int i = 0; i < this.cellCount; i++) {
      this.freeSlots[i] = this.cellCount - i - 1;
    }
    this.freeCount = this.cellCount;
    this.dirty = true;
    this.resetIfDirty(motion);
  }

  /**
   * Mutable hash key whose hash is the stored value. Changing a key already in a map would make
   * its entry unreachable.
   */
  public class CharKey {
    public int key;
    
    public CharKey(int val) {
      this.key = val;
    }

    public CharKey setKey(int val) {
      this.key = val;
      return this;
    }

    public boolean equals(Object other) {
      return other instanceof CharKey && this.key == ((CharKey)other).key;
    }

    public int hashCode() {
      return this.key;
    }

    public CharKey() {}
  }

  /**
   * A node in the LRU list that ties a code point to its texture slot.
   */
  public class LruEntry {
    public int key;
    public int slot;
    public LruEntry prev;
    public LruEntry next;

    public LruEntry(int code, int pos) {
      this.key = code;
      this.slot = pos;
    }

    public boolean equals(Object other) {
      return this.key == ((LruEntry)other).key;
    }
  }

  /**
   * Metrics are read in font-size units and converted to pixels. Example: a width of 0.5 at size
   * 20 gives 10 + 8 margin = 18 pixels, and on a 512-pixel texture uSize is 0.03515625.
   */
  public class GlyphInfo {
    public float advance;
    public float width;
    public float height;
    public float ascent;
    public float bearingX;
    public float uSize;
    public float vSize;
    public int codepoint;

    public GlyphInfo(DataInputStream stream, int defineSize, float textureWidth, float textureHeight) throws IOException {
      this.advance = stream.readFloat();
      this.width = stream.readFloat();
      this.height = stream.readFloat();
      this.ascent = stream.readFloat();
      this.bearingX = stream.readFloat();
      this.width = (float)Math.ceil(this.width * (float)defineSize) + 8.0f;
      this.height = (float)Math.ceil(this.height * (float)defineSize) + 8.0f;
      this.uSize = this.width / textureWidth;
      this.vSize = this.height / textureHeight;
      this.bearingX = (float)Math.floor(this.bearingX * (float)defineSize);
      this.ascent = (float)Math.ceil(this.ascent * (float)defineSize);
      this.advance = defineSize * this.advance;
    }
  }
}
