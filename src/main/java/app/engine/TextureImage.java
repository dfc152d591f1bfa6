/*
 * Describes one drawable image read from a resource: a header with flags, region, frame and child
 * float tables, width and height, and the file offset of gzip pixel data. obtain and reloadPending
 * put images into TextureMemory's cache and charge MemoryManager, while preload only queues them
 * for reloadPending. The GL texture and vertex buffer are made on first use by measure, draw or
 * drawRegion. This goes through loadTexture, which inflates pixels into TextureMemory.buffer
 * before createTexture uploads them, and through uploadVertices. drawChildren walks a frame's
 * child placements recursively down to drawRegion, and selectFormat must run before compressed
 * images are built, since their cost and upload size come from formats[0].
 */
package app.engine;

import app.GlyphAtlas;
import app.GlContext;
import app.render.CodecUtil;
import app.render.Estimator;
import app.render.ManagedEntry;
import app.render.PooledEffect;
import app.ResourceLoader;
import app.script.table.LinkedDeque;
import render.SpriteRenderer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

/**
 * Engine image holding region, frame and child geometry plus a GL texture created on first use.
 * An outlineOnly image holds region and frame sizes only and never creates GL objects.
 */
public final class TextureImage implements ManagedEntry, Estimator {
    /**
     * 0 until loadTexture runs; measure, draw and drawRegion treat 0 as the cue to load.
     */
    public int glTexture;
    public int vertexBuffer;
    public int vertexArray;
    /**
     * GameLoop restart count at the last obtain or reloadPending; isEvictable compares it with the
     * current count.
     */
    public int lastUsedFrame;
    /**
     * Bytes charged to MemoryManager: four per geometry float in full images, read from the file
     * in outline images. dispose returns them and zeroes this field.
     */
    public int byteSize;
    /**
     * Budget charged to TextureMemory through size(): 48 per region plus the pixel data size in
     * full images.
     */
    public int cost;
    public float[] vertexData; // six floats per region, four in outline-only images
    public float[] frameData; // six floats per frame, two in outline-only images
    public float[] childData; // seven floats per child placement
    public int dataOffset; // file offset of the compressed pixel data
    public boolean outlineOnly; // true for outline-only images without pixel data
    public boolean compressed;
    public boolean mipmapped;
    public boolean clampToEdge;
    public boolean alpha;
    public int width;
    public int height;
    public String path;

    /**
     * Images built by preload wait here until reloadPending; every access locks the deque itself.
     */
    public static LinkedDeque loadQueue = new LinkedDeque();
    public static int[] formats = new int[3]; // [0]: 1 for astc, else 0; [1]: format with alpha; [2]: format without alpha
    /**
     * Staging buffer for uploadVertices; at 64 bytes per region it holds 256 regions.
     */
    public static ByteBuffer uploadBuffer = GlyphAtlas.allocateNative(16384);
    public static byte[] readBuffer = new byte[16384];
    /**
     * Shared scratch for GL id calls in createTexture and createVertexArray.
     */
    public static int[] tempIds = new int[2];

    /**
     * Any value other than "astc" selects the second pair of formats and computeByteSize case 0.
     */
    public static void selectFormat(String format) {
        if(format.equals("astc")) {
            formats[1] = 37808;
            formats[2] = 37810;
            formats[0] = 1;
        } else {
            formats[1] = 37496;
            formats[2] = 37492;
            formats[0] = 0;
        }
    }

    /**
     * Header parsing runs here on the calling thread; only insertion into the cache waits for
     * reloadPending.
     */
    public static void preload(String path) {
        TextureImage image = new TextureImage(path);

        synchronized(TextureImage.loadQueue) {
            TextureImage.loadQueue.addLast(image);
        }
    }

    public static void reloadPending() {
        synchronized(loadQueue) {
            while (loadQueue.size() > 0) {
                TextureImage image = (TextureImage)loadQueue.removeFirst();
                // The path is released from the cache first, so a cached entry matching it is
                // dropped before the queued image is added.
                TextureMemory.releaseKey(image.path);
                TextureMemory.add(image);
                MemoryManager.allocate(image.byteSize);
                image.lastUsedFrame = GameLoop.getRestartCount();
            }
        }
    }

    /**
     * On a cache miss, a full image is built when ResourceLoader.isAvailable reports the path,
     * otherwise an outline-only image from the same path. Either way TextureMemory.add reserves
     * its cost, which may evict stale entries or throw. Stamping on every call keeps the image
     * from being evicted until the restart count moves on.
     */
    public static TextureImage obtain(String path) {
        TextureImage image = (TextureImage)TextureMemory.getEntry(path);
        if(image == null) {
            if(ResourceLoader.isAvailable(path, false)) {
                image = new TextureImage(path);
            } else {
                image = new TextureImage(path, true);
            }

            TextureMemory.add(image);
            MemoryManager.allocate(image.byteSize);
        }
        image.lastUsedFrame = GameLoop.getRestartCount();
        return image;
    }

    public static void clearPending() {
        synchronized(loadQueue) {
            loadQueue.clear();
        }
    }

    /**
     * Position codes 2, 3 and 4 shift left by the whole width, 1, 5 and 8 by half, and all others
     * not at all; with width 40, code 5 gives -20.
     */
    public static float originOffsetX(int pos, float width) {
        switch(pos) {
            case 3:
            case 4:
            case 2:
                return -width;
            case 8:
            case 1:
            case 5:
                return -width / 2.0f;
            default:
                return 0.0f;
        }
    }

    /**
     * Codes 4, 5 and 6 shift by the whole height and 3, 7 and 8 by half. Paired with
     * originOffsetX, code 5 gives (-w/2, -h) and code 0 gives (0, 0).
     */
    public static float originOffsetY(int pos, float height) {
        switch(pos) {
            case 6:
            case 5:
            case 4:
                return -height;
            case 7:
            case 8:
            case 3:
                return -height / 2.0f;
            default:
                return 0.0f;
        }
    }

    /**
     * Reads the full header in this order: 17 skipped bytes, four flags, three signed short
     * counts, the float tables for regions, frames and children, then width and height as ints.
     */
    public TextureImage(String path) {
        try {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(ResourceLoader.open(path)));

            CodecUtil.touchFile(path);

            int fileSize = dis.available();

            dis.skipBytes(17);

            this.compressed = dis.readBoolean();
            this.mipmapped = dis.readBoolean();
            this.clampToEdge = dis.readBoolean();
            this.alpha = dis.readBoolean();

            int bboxCount = dis.readShort();
            int frameCount = dis.readShort();
            int childCount = dis.readShort();

            this.frameData = new float[frameCount * 6];
            this.childData = new float[childCount * 7];

            // Four bytes per float; 2 regions, 1 frame and 3 children give 48 + 24 + 84 = 156.
            this.byteSize += (bboxCount * 6 * 4) + (frameCount * 6 * 4) + (childCount * 7 * 4);

            this.vertexData = new float[bboxCount * 6];

            for (int i2 = 0; i2 < bboxCount; i2++) {
                int idx = i2 * 6;

                this.vertexData[idx + 0] = dis.readFloat();
                this.vertexData[idx + 1] = dis.readFloat();
                this.vertexData[idx + 2] = dis.readFloat();
                this.vertexData[idx + 3] = dis.readFloat();
                this.vertexData[idx + 4] = dis.readFloat();
                this.vertexData[idx + 5] = dis.readFloat();
            }

            for (int i2 = 0; i2 < frameCount; i2++) {
                int idx = i2 * 6;

                this.frameData[idx + 0] = dis.readFloat();
                this.frameData[idx + 1] = dis.readFloat();
                this.frameData[idx + 2] = dis.readFloat();
                this.frameData[idx + 3] = dis.readFloat();
                this.frameData[idx + 4] = dis.readFloat();
                this.frameData[idx + 5] = dis.readFloat();
            }

            for (int i = 0; i < childCount; i++) {
                int idx = i * 7;

                this.childData[idx + 0] = dis.readFloat();
                this.childData[idx + 1] = dis.readFloat();
                this.childData[idx + 2] = dis.readFloat();
                this.childData[idx + 3] = dis.readFloat();
                this.childData[idx + 4] = dis.readFloat();
                this.childData[idx + 5] = dis.readFloat();
                this.childData[idx + 6] = dis.readFloat();
            }

            // 2 regions give 96, and an uncompressed 64 by 64 image with alpha adds 16384, for a
            // cost of 16480.
            int vertexCount = (this.vertexData.length / 6) * 48;
            this.cost += vertexCount;

            this.width = dis.readInt();
            this.height = dis.readInt();

            int dataSize = this.compressed ? computeByteSize() : this.width * this.height * (this.alpha ? 4 : 3);
            this.cost += dataSize;

            // Bytes consumed so far, worked out from available() before and after reading;
            // readPixelData skips exactly this many to reach the length-prefixed gzip data.
            this.dataOffset = fileSize - dis.available();

            dis.close();

            this.path = path;
        } catch(Exception ex) {
            ex.printStackTrace(System.out);
            // Any open or read failure is printed and rethrown as EngineException, so the
            // constructor never returns a half-read image.
            throw new EngineException("Don't load image " + path, ex);
        }
    }

    /**
     * Reads the compact outline format: two flags, counts scaled by 4 and 2, signed shorts widened
     * to floats, short width and height, then byteSize and cost as stored ints. mipmapped and
     * clampToEdge stay false and the GL ids stay 0.
     */
    public TextureImage(String path, boolean loadOnly) {
        try {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(ResourceLoader.open(path)));

            this.compressed = dis.readBoolean();
            this.alpha = dis.readBoolean();

            int bboxCount = dis.readShort() * 4;
            int frameCount = dis.readShort() * 2;

            this.vertexData = new float[bboxCount];
            for(int i = 0; i < bboxCount; i++) {
                this.vertexData[i] = dis.readShort();
            }

            this.frameData = new float[frameCount];
            for(int i = 0; i < frameCount; i++) {
                this.frameData[i] = dis.readShort();
            }

            this.width = dis.readShort();
            this.height = dis.readShort();
            this.byteSize = dis.readInt();
            this.cost = dis.readInt();

            // measure, draw and bind test this flag to skip all GL work.
            this.outlineOnly = true;

            dis.close();

            CodecUtil.markOutline(path);

            this.path = path;
        } catch(Exception ex) {
            ex.printStackTrace(System.out);
            throw new EngineException("Don't load image outline " + path, ex);
        }
    }

    @Override
    public void bind(GlContext gl) {
        // Deletes the texture and both buffer ids and drops the geometry arrays.
        // TextureMemory.rebindAll calls this for entries released earlier, and release has already
        // zeroed byteSize and cost, so drawRegion and drawChildren return before reaching the null
        // arrays.
        if(this.outlineOnly) return;

        gl.deleteTextures(1, new int[]{ this.glTexture }, 0);

        int[] ids = { this.vertexBuffer, this.vertexArray };

        gl.ignoreBuffers(1, ids, 1);
        gl.deleteBuffers(1, ids, 0);

        this.glTexture = 0;
        this.vertexBuffer = 0;
        this.vertexData = null;
        this.frameData = null;
        this.childData = null;
    }

    // Size of the compressed pixel data for the selected format
    public final int computeByteSize() {
        // Case 0 charges 4 bits per pixel without alpha and 8 with, so 100 by 60 gives 3000 or
        // 6000 bytes. Case 1 counts 16-byte tiles of 5 by 5 pixels without alpha or 4 by 4 with,
        // rounding partial tiles up, so 100 by 60 gives 20*12*16 = 3840 or 25*15*16 = 6000. Any
        // other formats[0] yields -1.
        switch(formats[0]) {
            case 0 :
                boolean alpha = this.alpha;
                return getWidth() * getHeight() / (!alpha ? 2 : 1);
            case 1 :
                boolean al = this.alpha;
                int tileSize = 16;
                return (int) Math.ceil(getWidth() / (!al ? 5.0f : 4.0f)) * (int) Math.ceil(getHeight() / (!al ? 5.0f : 4.0f)) * tileSize;
            default :
                return -1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Matches either a String path or another image by comparing path hash codes only, in line
        // with hashCode.
        if(obj instanceof String) {
            String b = (String)obj;
            return this.path.hashCode() != b.hashCode() ? false : true;
        } else if(obj instanceof TextureImage) {
            TextureImage image = (TextureImage)obj;
            String s = image.path;
            return this.path.hashCode() != s.hashCode() ? false : true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.path.hashCode();
    }

    @Override
    public int measure(GlContext gl) {
        // Full images load their texture on the first call and return its GL id; outline-only
        // images always return 0.
        if(this.glTexture == 0 && !this.outlineOnly) {
            loadTexture(gl);
        }

        return this.glTexture;
    }

    @Override
    public int size() {
        // The budget figure TextureMemory reserves and releases; it is zero after dispose.
        return this.cost;
    }

    @Override
    public boolean isValid() {
        return this.clampToEdge;
    }

    @Override
    public boolean isEvictable() {
        // True once GameLoop's restart count has passed the stamp set by obtain or reloadPending.
        return this.lastUsedFrame < GameLoop.getRestartCount();
    }

    @Override
    public void dispose() {
        // TextureMemory.release reads size() before calling this, since this zeroes cost; the
        // zeroed sizes also make drawRegion and drawChildren do nothing.
        MemoryManager.returnMemory(this.byteSize);
        this.byteSize = 0;
        this.cost = 0;
    }

    public String getPath() {
        return this.path;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public boolean isOutlineOnly() {
        return this.outlineOnly;
    }

    public int getRegionCount() {
        // Full images store six floats per region, outline images four.
        if(!this.outlineOnly) {
            return this.vertexData.length / 6;
        } else {
            return this.vertexData.length / 4;
        }
    }

    public float getRegionRight(int reg) {
        // Both layouts give the same value that getRegionBounds puts in dst[4].
        if(!this.outlineOnly) {
            return this.vertexData[(reg * 6) + 4];
        } else {
            return this.vertexData[(reg * 4) + 2];
        }
    }

    public float getRegionBottom(int reg) {
        // Matches dst[5] of getRegionBounds in both layouts.
        if(!this.outlineOnly) {
            return this.vertexData[(reg * 6) + 5];
        } else {
            return this.vertexData[(reg * 4) + 3];
        }
    }

    public float getFrameX(int image) {
        // Full images keep this at float 3 of each six-float frame, outline images at float 0 of
        // each pair.
        if(!this.outlineOnly) {
            return this.frameData[(image * 6) + 3];
        } else {
            return this.frameData[image * 2];
        }
    }

    public float getFrameBottom(int image) {
        if(!this.outlineOnly) {
            return this.frameData[(image * 6) + 4];
        } else {
            return this.frameData[(image * 2) + 1];
        }
    }

    public void getRegionBounds(int index, float[] dst) {
        // dst needs room for six floats. Full images copy their six stored floats; outline images
        // turn the pixel rectangle into normalized corners plus pixel size, so x 32, y 0, w 32, h
        // 16 in a 64 by 64 image gives 0.5, 0, 1, 0.25, 32, 16.
        if (!this.outlineOnly) {
            int srcOffset = index * 6;
            for (int i = 0; i < 6; i++) {
                dst[i] = this.vertexData[srcOffset + i];
            }
        } else {
            int offset = index * 4;
            float x = this.vertexData[offset + 0];
            float y = this.vertexData[offset + 1];
            float w = this.vertexData[offset + 2];
            float h = this.vertexData[offset + 3];


            float u1 = x / this.width;
            float v1 = y / this.height;


            float u2 = (x + w) / this.width;
            float v2 = (y + h) / this.height;


            dst[0] = u1;
            dst[1] = v1;
            dst[2] = u2;
            dst[3] = v2;
            dst[4] = w;
            dst[5] = h;


        }
    }

    public void drawRegion(final GlContext gl, final int reg, final float lvl) {
        // Disposed images draw nothing.
        if(this.byteSize == 0 || this.cost == 0) return;
        // Each region owns four vertices in the uploaded buffer, so reg * 4 is its first vertex.
        // That index must be below vertexData.length, or an EngineException is thrown.
        final int index = reg * 4;
        if (index < 0 || index >= vertexData.length) {
            throw new EngineException("Image index error " + path + ":" + reg);
        }

        // With Shader2 enabled, the renderer draws six vertices starting at that vertex directly,
        // without loading the texture here.
        if (Shader2.isEnabled()) {
            final SpriteRenderer renderer = Shader2.getRenderer();
            renderer.drawArrays(gl, 6, index);
            return;
        }

        PooledEffect entry = PooledEffect.obtain();
        SpriteRenderer renderer = Shader2.getRenderer();

        // On this path, the texture and vertices are created on the first draw.
        if(this.glTexture == 0) {
            loadTexture(gl);
        }

        if(this.vertexBuffer == 0) {
            uploadVertices(gl);
        }

        // The pooled entry hands drawQuadrangle the texture, vertex buffer and vertex array ids,
        // the value 6, the first vertex reg * 4 and lvl.
        entry.indices[0] = this.glTexture;

        entry.frame = this.vertexBuffer;
        entry.endAngle = this.vertexArray;
        entry.flags = 6;
        entry.priority = reg * 4;
        entry.time = lvl;

        renderer.drawQuadrangle(gl, entry);
    }

    public void drawChildren(final GlContext gl, final int child, final float depth) {
        if(this.byteSize == 0 || this.cost == 0) return;

        // Float 0 of the chosen frame is the start offset into childData and float 5 is the number
        // of placements; start 14 with count 2 visits offsets 14 and 21. child * 6 must be below
        // frameData.length, or an EngineException is thrown.
        int index = child * 6;
        if(index < 0 || index >= this.frameData.length) {
            throw new EngineException("Image index error " + this.path + ":" + child);
        }

        int startIndex = (int)this.frameData[index + 0];
        int endIndex = (int)(startIndex + (this.frameData[index + 5]*0x7));

        for(int i = startIndex; i < endIndex; i+=0x7) {
            int region = (int)this.childData[i + 0];
            int offsetX = (int)this.childData[i + 1];
            int offsetY = (int)this.childData[i + 2];
            float scaleX = this.childData[i + 3];
            float scaleY = this.childData[i + 4];
            float angle = this.childData[i + 5];
            float opacity = this.childData[i + 6];

            float[] color = gl.getColor();
            // Alpha is read before scaling and restored after the child, so nested opacities
            // multiply; 0.5 inside 0.5 draws at 0.25.
            float originA = color[3];

            if(opacity < 1.0f) {
                gl.setAlpha(originA * opacity);
            }

            // Translation, rotation and scale are applied in that order, each only when it differs
            // from identity. The matrix is popped after the child, so siblings start from the same
            // matrix.
            gl.pushModelMatrix();

            if(offsetX != 0 || offsetY != 0) {
                gl.setTranslation(offsetX, offsetY, 0.0f);
            }

            if(angle != 0.0f) {
                gl.setRotation(angle, 0.0f, 0.0f, 1.0f);
            }

            if(scaleX != 1.0f || scaleY != 1.0f) {
                gl.setScale(scaleX, scaleY, 1.0f);
            }

            // negative region values refer to nested child groups
            if(region < 0) {
                // Region -1 draws frame 0, -2 draws frame 1, and so on.
                drawChildren(gl, -region - 1, depth);
            } else {
                drawRegion(gl, region, depth);
            }

            if(opacity < 1.0f) {
                gl.setAlpha(originA);
            }

            gl.popModelMatrix();
        }
    }

    // Inflates the gzip pixel data into the shared texture buffer
    public final void readPixelData() {
        try {
            DataInputStream dis = new DataInputStream(ResourceLoader.open(this.path));
            dis.skipBytes(this.dataOffset);
            // TextureMemory.buffer and readBuffer are shared statics, so only one read may run at
            // a time. The inflated data must fit the buffer's capacity, or the put throws and
            // surfaces as EngineException.
            TextureMemory.buffer.clear();
            // The pixel data starts with an int holding its inflated length. Each read is capped
            // at the bytes still expected, so a 40000-byte image is read in chunks of at most
            // 16384, 16384 and 7232.
            int bytesLeft = dis.readInt();
            int minRead = Math.min(TextureImage.readBuffer.length, bytesLeft);
            GZIPInputStream gz = new GZIPInputStream(dis);
            int read;
            while ((read = gz.read(TextureImage.readBuffer, 0, minRead)) > 0) {
                TextureMemory.buffer.put(TextureImage.readBuffer, 0, read);
                bytesLeft -= read;
                minRead = Math.min(TextureImage.readBuffer.length, bytesLeft);
                if(bytesLeft < 1) {
                    break;
                }
            }
            gz.close();
            // flip leaves the buffer positioned at the pixels for createTexture.
            TextureMemory.buffer.flip();
        } catch(Exception ex) {
            ex.printStackTrace(System.out);
            throw new EngineException("Don't load image " + this.path, ex);
        }
    }

    public final void loadTexture(GlContext gl) {
        RenderState.markFrameReady();
        // Pixels are read into the shared buffer and uploaded straight away, before another image
        // can refill it.
        readPixelData();
        this.glTexture = createTexture(gl);
    }

    public final int createTexture(GlContext gl) {
        // clampToEdge picks the wrap mode for both texture axes; both filter parameters get the
        // same value.
        int wrap = this.clampToEdge ? 33071 : 10497;
        int[] textureIds = TextureImage.tempIds;
        gl.genTextures(1, textureIds, 0);
        // The previous binding is restored at the end, so the caller's texture binding is
        // unchanged.
        int previousBinding = gl.bindTexture(3553, textureIds[0]);
        gl.texParameterf(3553, 10241, 9729.0f);
        gl.texParameterf(3553, 10240, 9729.0f);
        gl.texParameterf(3553, 10242, wrap);
        gl.texParameterf(3553, 10243, wrap);
        if(this.compressed) {
            // Compressed uploads take formats[2] without alpha and formats[1] with it, sized by
            // computeByteSize. Uncompressed uploads use four or three bytes per pixel, matching
            // the cost the constructor charged.
            gl.compressedTexImage2D(3553, 0, TextureImage.formats[!this.alpha ? 2 : 1], getWidth(), getHeight(), 0, computeByteSize(), TextureMemory.buffer);
        } else {
            int fmt = this.alpha ? 6408 : 6407;
            gl.texImage2D(3553, 0, fmt, getWidth(), getHeight(), 0, fmt, 5121, TextureMemory.buffer);
        }

        if(this.mipmapped) {
            gl.generateMipmap(3553);
        }

        gl.bindTexture(3553, previousBinding);

        return textureIds[0];
    }

    public final int createVertexArray(final GlContext gl, final int buffer) {
        // Ties attribute 0 to the given buffer as four floats per tightly packed vertex, matching
        // the 16-byte vertices from uploadVertices, and returns the id left in tempIds[0].
        gl.ignoreIds(1, tempIds, 0);
        gl.ignoreCull(tempIds[0]);
        gl.bindBuffer(34962, buffer);
        gl.enableVertexAttrib(0);
        gl.vertexAttribPointer(0, 4, 5126, false, 0, 0);
        gl.ignoreCull(0);
        return tempIds[0];
    }

    @Override
    public void draw(GlContext gl) {
        // Full images with no texture get both the texture and the vertex buffer here; outline
        // images are skipped.
        if(!this.outlineOnly && this.glTexture == 0) {
            loadTexture(gl);
            uploadVertices(gl);
        }
    }

    // Four vertices of four floats per region
    public final void uploadVertices(final GlContext gl) {
        // The arrays are null after bind, and then nothing is uploaded.
        if(this.vertexData == null || this.frameData == null) return;

        ByteBuffer buffer = TextureImage.uploadBuffer;
        buffer.clear();

        // Each six-float region becomes four vertices of four floats each. Positions come from
        // floats 4 and 5 as corners (0,0), (0,f5), (f4,f5), (f4,0), and texture values come from
        // floats 0 to 3 in the order written. At 64 bytes per region, more than 256 regions
        // overflow uploadBuffer.
        for(int idx = 0; idx < this.vertexData.length; idx+=6) {
            float texCu = vertexData[idx+0];
            float texCv = vertexData[idx+1];
            float zero = vertexData[idx+2];
            float texCx = vertexData[idx+3];
            float highY = vertexData[idx+4];
            float height = vertexData[idx+5];

            buffer.putFloat(0.0f);
            buffer.putFloat(0.0f);
            buffer.putFloat(texCu);
            buffer.putFloat(texCv);
            buffer.putFloat(0.0f);
            buffer.putFloat(height);
            buffer.putFloat(texCu);
            buffer.putFloat(texCx);
            buffer.putFloat(highY);
            buffer.putFloat(height);
            buffer.putFloat(zero);
            buffer.putFloat(texCx);
            buffer.putFloat(highY);
            buffer.putFloat(0.0f);
            buffer.putFloat(zero);
            buffer.putFloat(texCv);
        }

        buffer.flip();

        this.vertexBuffer = GlyphAtlas.uploadBuffer(gl, 34962, buffer);

        // The vertex array is built only when the context supports them; otherwise vertexArray
        // stays 0.
        if(GlContext.hasVertexArrayObjects) {
            this.vertexArray = createVertexArray(gl, this.vertexBuffer);
        }

        Shader2.getRenderer().resetState();
    }

    public void draw(final int region, final float x, final float y) {
        // A zero offset draws in place; any other offset wraps drawFiltered between endPass plus
        // scaleMatrix and endLayer.
        boolean manual = x != 0.0f || y != 0.0f;

        if(manual) {
            RenderState.endPass();
            RenderState.scaleMatrix(x, y, 0.0f);
        }

        RenderState.drawFiltered(this, region);

        if(manual) {
            RenderState.endLayer();
        }
    }
}
