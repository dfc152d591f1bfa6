/*
 * Loads a mesh file in two stages and draws it through the render state. The full constructor
 * reads bounds, per-part records, surface indices and an optional LOD table, and measures where
 * the vertex streams start. loadBuffers later reopens the file at that offset and uploads each
 * stream as a GL buffer, lazily on the first draw or render. The outline constructor keeps only
 * header data and sets outlineOnly, so that mesh never draws. acquire and flushPreloaded register
 * meshes in TextureMemory, charge memorySize to MemoryManager and stamp lastUsedFrame with the
 * restart count that isEvictable compares against.
 */
package app.render;

import app.GlyphAtlas;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import app.engine.EngineException;
import app.engine.GameLoop;
import app.engine.MemoryManager;
import app.engine.RenderState;
import app.engine.Shader2;
import app.engine.TextureMemory;
import app.render2.Texture;
import app.terrain.RayPicker;
import app.GlContext;
import app.ResourceLoader;
import app.script.table.Matrix4;
import app.script.table.IntList;
import app.script.table.LinkedDeque;
import app.script.table.Vector3;

public final class Mesh implements ManagedEntry, Drawable2 {

    /**
     * Meshes built by preload wait here until flushPreloaded registers them; every access locks on
     * the deque itself.
     */
    static public LinkedDeque meshQueue = new LinkedDeque();
    /**
     * Scratch vectors shared by every mesh in isVisible and overwritten on each call.
     */
    static public Vector3 tmpTransform = new Vector3();
    static public Vector3 tmpBounds = new Vector3();
    /**
     * Part count of the run grouped by the last writeBuffer call; draw reads it straight
     * afterwards to skip those parts.
     */
    static public int runLength;

    /**
     * size() reports this value, and the zero that dispose leaves here makes render skip the mesh.
     */
    public int indexCount;
    /**
     * Bytes of part, index and LOD data counted at load. It is allocated from MemoryManager on
     * registration and returned by dispose.
     */
    public int memorySize;

    /**
     * GL object names, where 0 means not created; a positionBuffer of 0 is what triggers
     * loadBuffers.
     */
    public int indexBuffer, positionBuffer, texCoordBuffer, normalBuffer, vao, colorBuffer, tangentBuffer, extraBuffer;
    /**
     * Four ints per part: the type key matched against LOD values and used to index materials, two
     * values passed on scaled by 6 and by 3, and a surface index for isVisible.
     */
    public int[] partIndices;
    /**
     * One byte list per part; in writeBuffer each unsigned byte selects a 12-float block of the
     * caller's float array.
     */
    public byte[][] partData;
    /**
     * getSurface and updateDistance read this as eight shorts per surface.
     */
    public short[] indices;
    /**
     * (key, value) short pairs, present only when bit 24 of the count word is set.
     */
    public short[] lodIndices;
    /**
     * Byte position of the vertex-stream header in the file; the full constructor sets it and
     * loadBuffers skips to it.
     */
    public int outlineOffset;
    /**
     * Number of texture-coordinate sets; setupVao gives attribute 1 two floats per set.
     */
    public int uvCount;
    public int lastUsedFrame;
    public boolean hasLodIndices;
    /**
     * Sphere radius around bounds, which isVisible treats as the centre point; isVisible scales it
     * by the largest matrix axis.
     */
    public float radius;

    public String path;
    public Vector3 bounds;
    public boolean outlineOnly;


    /**
     * Outline form: part records are skipped, so partIndices stays null. outlineOnly is set, so bind
     * and both draw methods do nothing. The index count here is a short, not an int.
     */
    public Mesh( String s, boolean notRandomCrap ) {

        try {
            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(ResourceLoader.open(s)));

            // A leading short of 6 is rejected; any other value is accepted.
            if (dataInputStream.readShort()==6){
                throw new EngineException("format error");
            }

            bounds = new Vector3(dataInputStream.readFloat(), dataInputStream.readFloat(), dataInputStream.readFloat());

            radius = dataInputStream.readFloat();

            int partNum = dataInputStream.readInt();

            for (int i = 0; i < partNum; i++) {

                // Each part record is 16 bytes of ints followed by a short byte count and that
                // many bytes.
                dataInputStream.skipBytes(16);
                short partEnd = dataInputStream.readShort();

                dataInputStream.skipBytes(partEnd);
            }

            indices = new short[dataInputStream.readShort()];

            for (int i = 0; i < indices.length; i++) {
                indices[i] = dataInputStream.readShort();
            }

            // This flag is read only to move the stream forward.
            dataInputStream.readBoolean();

            // Unlike the full form, memorySize and indexCount come straight from the file here.
            memorySize  = dataInputStream.readInt();
            indexCount = dataInputStream.readInt();
            outlineOnly = true;
            dataInputStream.close();
            CodecUtil.markOutline(s);
            this.path = s;
            return;

        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new EngineException("Don't load mesh outline " + s, e);
        }
    }

    /**
     * Returns the registered mesh for path and creates it when missing: the full form if
     * ResourceLoader reports the file available, otherwise the outline form. Only a new mesh is
     * charged to MemoryManager, but every call refreshes lastUsedFrame, so the mesh is not
     * evictable at the current restart count.
     */
    public static Mesh acquire(String path) {

        Mesh mesh = (Mesh) TextureMemory.getEntry(path);
        if (mesh == null) {
            if (ResourceLoader.isAvailable(path, false))
                mesh = new Mesh(path);
            else
                mesh = new Mesh(path, true);
            TextureMemory.add( mesh);
            MemoryManager.allocate( mesh.memorySize );
        }
        mesh.lastUsedFrame = GameLoop.getRestartCount();
        return mesh;
    }

    public static void flushPreloaded() {

        synchronized (meshQueue) {
            while (meshQueue.size() > 0) {
                Mesh mesh = (Mesh) meshQueue.removeFirst();
                // Any entry under the same path is released before the add, so the preloaded mesh
                // takes its place.
                TextureMemory.releaseKey( mesh.path );
                TextureMemory.add( mesh );
                MemoryManager.allocate( mesh.memorySize );
                mesh.lastUsedFrame = GameLoop.getRestartCount();
            }
        }
    }

    /**
     * The file is read outside the lock, so only the enqueue holds meshQueue; this method always
     * uses the full form.
     */
    public static void preload(String path) {

        Mesh mesh = new Mesh(path);

        synchronized (meshQueue) {
            meshQueue.addLast(mesh);
        }
    }

    /**
     * Discards queued meshes without registering them or charging memory.
     */
    public static void clearPreloaded() {

        synchronized (meshQueue) {
            meshQueue.clear();
        }
    }


    /**
     * Releases GL objects rather than binding them: the names go to the context and are zeroed, so
     * the next draw or render runs loadBuffers again. partIndices and partData are dropped as
     * well, and loadBuffers does not rebuild them.
     */
    @Override
    public void bind( GlContext rc ) {

        if (outlineOnly) return;

        int[] glNames = new int[]{ positionBuffer, normalBuffer, tangentBuffer, texCoordBuffer, extraBuffer, indexBuffer, colorBuffer, vao };

        rc.ignoreBuffers( 1, glNames, 7 );
        rc.deleteBuffers( 7, glNames, 0 );

        positionBuffer = normalBuffer = tangentBuffer = texCoordBuffer = extraBuffer = indexBuffer = colorBuffer = vao = 0;
        partIndices = null;
        partData = null;
    }

    /**
     * True once the restart count has moved past the one stamped by acquire or flushPreloaded.
     */
    @Override
    public boolean isEvictable() {
        return lastUsedFrame < GameLoop.getRestartCount();
    }

    @Override
    public int size() {
        return indexCount;
    }

    /**
     * Writes a run of consecutive parts that share the type key of startPartIdx into a float
     * buffer from RenderState. It returns the buffer position where the run starts. The layout is
     * the run length, then for each part its two scaled values, its byte count and 12 floats per
     * byte.
     */
    public final int writeBuffer(float[] someFloats, int startPartIdx) {

        // totalSize starts at 8 and adds 3 plus 12 per byte for each part scanned, including the
        // first part with a different type, which ends the scan without joining the run. For
        // example, types [2,2,5] with 2 bytes each from index 0 give 8 + 3 × 27 = 89 floats and
        // runLength 2.
        int partType, partCount = partIndices.length / 4, totalSize = 8;

        partType = partIndices[startPartIdx * 4];

        int endIdx = startPartIdx;

        for (; endIdx < partCount; endIdx++) {

            totalSize += partData[endIdx].length * 12 + 3;

            if (partType != partIndices[endIdx * 4])
                break;
        }

        FloatBuffer fb = RenderState.getFloatBuffer(totalSize);
        int bufferStartPosition = fb.position();

        runLength = endIdx - startPartIdx;
        fb.put(runLength);

        for ( int idx = startPartIdx; idx < endIdx; idx++) {

            int partDatum = idx * 4;
            byte[] partData = this.partData[idx];

            fb.put(partIndices[partDatum + 1] * 6);
            fb.put(partIndices[partDatum+2]*3);
            fb.put(partData.length);

            // each byte selects a block of 12 floats in someFloats
            for (int dataRun = 0; dataRun < partData.length; dataRun++) {

                // The 0x00FF mask reads the byte as 0 to 255, so byte -1 picks block 255 at offset
                // 3060.
                fb.put(someFloats, (0x00FF & partData[dataRun]) * 12, 12);
            }
        }

        return bufferStartPosition;
    }

    /**
     * Returns the charged memory and zeroes both sizes, which makes render skip this mesh; GL
     * names are released by bind, not here.
     */
    @Override
    public void dispose() {
        MemoryManager.returnMemory(memorySize);
        memorySize = 0;
        indexCount = 0;
    }

    /**
     * Fills a pooled effect with this mesh's GL names and the part's scaled values. It returns
     * null when Material.checkTextures meets a texture whose measure is 0.
     */
    public final PooledEffect buildInstance( GlContext rc, FloatBuffer fb, int partDatum, int instanceType, Material part, float lineWidth,
                              boolean tracks ) {

        int idx = partDatum * 4, ioffset = partIndices[idx + 1]*6, partType = partIndices[idx + 2]*3;

        PooledEffect meshPart = PooledEffect.obtain();

        part.checkTextures(rc, meshPart);

        if (!meshPart.looping) {
            return null;
        }

        // Slot 5 gets an extra texture: the screen texture for type 1 and the "postE" texture for
        // type 2, both only when tracks is set, while type 4 always takes the post texture.
        switch(part.type) {
            case 1:
                if ( tracks ) {
                    meshPart.indices[5] = RenderState.screenTexture.measure(rc);
                }
                break;
            case 2:
                if ( tracks ) {
                    meshPart.indices[5] = Texture.byName("postE").measure(rc);
                }
                break;
            case 4:
                meshPart.indices[5] = RenderState.postTexture.measure(rc);
                break;
        }

        meshPart.vertexBuffer = fb;
        meshPart.index = instanceType;
        meshPart.target = part;
        meshPart.frame = positionBuffer;
        meshPart.lifeTime = texCoordBuffer;
        meshPart.repeat = uvCount;
        meshPart.normalVbo = normalBuffer;
        meshPart.spawnRate = tangentBuffer;
        meshPart.endScale = colorBuffer;
        meshPart.startAngle = extraBuffer;
        meshPart.indexBuffer = indexBuffer;
        meshPart.endAngle = vao;
        meshPart.priority = partType;
        meshPart.group = ioffset;
        meshPart.speed = lineWidth;

        // A negative instance type clears the extra-stream name.
        if (instanceType < 0)
            meshPart.startAngle = 0;

        return meshPart;
    }

    /**
     * Accepts a path String as well as a Mesh, so a stored mesh can be matched by its path alone.
     * Both cases compare only path hash codes, which keeps equals consistent with hashCode.
     */
    @Override
    public boolean equals(Object object) {

        if ( object instanceof String) {

            String path2 = (String) object;

            if (path.hashCode() == path2.hashCode())
                return true;

            return false;
        }


        if (object instanceof Mesh){

            String path = ((Mesh) object).path;

            if (this.path.hashCode() == path.hashCode())
                return true;

            return false;
        }

        return false;
    }

    /**
     * Only makes sure the GL buffers exist; the actual drawing happens in draw(int, ...) and
     * render.
     */
    @Override
    public void draw( GlContext rc ) {

        if (!outlineOnly)
        {
            if (positionBuffer == 0)
                loadBuffers(rc);
        }

    }

    @Override
    public int hashCode() {
        return  path.hashCode();
    }

    /**
     * Returns Sprite.emptyRange when indices is shorter than surfaceIndex × 8; for example,
     * surface 3 needs at least 24 shorts.
     */
    public IntList getSurface( int surfaceIndex ) {

        if ( indices.length < surfaceIndex * 8)
            return Sprite.emptyRange;

        return Sprite.fillSpanScaled( indices, surfaceIndex, 7 );
    }

    /**
     * With a null float array, each part is tested by isVisible on its surface index and submitted
     * with offset -1. A non-null array must be nonempty, and each drawn part then submits the
     * whole run that writeBuffer grouped with it.
     */
    public void draw( int index, float[] someFloats, Material[] materials, float renderType ) {

        if ((outlineOnly) || ((someFloats != null) && (someFloats.length == 0)))
            return;

        int partCount = partIndices.length / 4;

        RayPicker.commit(this);

        short type = 0;

        // With lodIndices [0,10, 5,20, 9,30], index 5 consumes two pairs and yields 20, index 7
        // stops at key 9 and also yields 20, and index 12 runs off the end and yields 30.
        if(lodIndices!=null){
            // take the value paired with the last key not above index
            int pos = 0;
            while (pos < lodIndices.length) {
                short key = lodIndices[pos];
                if (key < index) {
                    pos += 2;
                    continue;
                }
                if (key == index)
                    pos += 2;
                break;
            }
            type = lodIndices[pos - 1];
        }

        for (int startOffset, i = 0; i < partCount; i++ ) {

            startOffset = i * 4;
            int partType = partIndices[startOffset];

            // With LOD data only parts whose key equals the chosen value qualify, and they use
            // materials[0]; the break below stops after the first such part.
            if (lodIndices != null) {
                if (partType != type) {
                    continue;
                }
                else partType = 0;
            }

            Material mat = materials[partType];

            // Material type 3 is drawn without a visibility test, and so is any pooled draw.
            boolean checkContact = mat.type == 3, usePool = ( someFloats != null );

            if ( checkContact || ( usePool || isVisible(someFloats, partIndices[startOffset + 3] ))) {

                RenderState.updateTextureScale(mat.layer);

                if (usePool)
                    startOffset = writeBuffer(someFloats, i);
                else
                    startOffset = -1;

                RenderState.submitMesh(this, i, startOffset, mat, renderType);

                // The loop's own increment adds the final step, so i lands just past the run.
                if (usePool)
                    i += runLength-1;
            }

            if (lodIndices != null)
                break;
        }

        // Resets the texture scale that was set per part above.
        RenderState.updateTextureScale(0);
    }

    /**
     * Passes 1 and 2 are skipped below quality 1. Nothing is drawn after dispose or when the
     * colour alpha is under 0.01. In the buildInstance call, instanceType serves as the part index
     * and buffIdx as the instance type.
     */
    public void render( GlContext gl, FloatBuffer fb, int instanceType, int buffIdx, Material part, float lineWidth, float anisotropy,
                        boolean textureSample, int modeIdx, int sampleOffset ) {

        if (( GameLoop.getQuality() < 1 )
                && ( ( modeIdx == 2 ) || ( modeIdx == 1 ) ))
            return;

        if (memorySize == 0 || indexCount==0 ||
                gl.getColor()[3] < 0.01f )
            return;

        if (positionBuffer == 0)
            loadBuffers(gl);


        PooledEffect meshPart = buildInstance(gl, fb, instanceType, buffIdx, part, lineWidth, textureSample);

        if(meshPart == null){
            return;
        }

        render.SpriteRenderer sr = Shader2.getRenderer();

        try {
            switch(modeIdx) {
                case 1:
                    sr.useProgram(gl, sr.getProgramId(gl, "depth", meshPart));
                    sr.drawPass(gl, meshPart);
                    break;
                case 2:
                    sr.useProgram(gl, sr.getProgramId(gl, "geometry_emissive", meshPart));
                    sr.drawPass(gl, meshPart);
                    break;
                default:
                    // Only the default pass receives the sampling flag, anisotropy and sample
                    // offset.
                    meshPart.finished = textureSample;
                    meshPart.time = anisotropy;
                    meshPart.offset = sampleOffset;
                    sr.drawPasses(gl, meshPart);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new EngineException("Mesh render error " + path, e);
        }
    }


    public short[] getIndices() {
        return indices;
    }

    public short[] getSecondaryIndices() {
        return lodIndices;
    }


    /**
     * Runs only at quality 0 or below with depth testing on, and reads the argument, not the
     * field. Without a float array it needs more eight-short surfaces than parts, so 24 shorts
     * against 2 parts passes. The larger of entries 5 and 7 goes to the distance tracker.
     */
    public void updateDistance(float[] someFloats, short[] indices) {

        if ((GameLoop.getQuality()>0)||(!RenderState.isDepthTesting())) {
            return;
        }

        if (someFloats == null) {
            if(indices.length / 8 <= (partIndices.length / 4)){
                return;
            }
        } else if ( indices.length < 1 )
            return;

        RenderState.getCurrentGame().getDistanceTracker().update(Math.max(indices[5], indices[7]));

    }

    public boolean isVisible( float[] buffer, int radiusIdx ) {

        // With no buffer and a nonnegative surface index, visibility is a ray contact test on that
        // surface.
        if ((buffer == null) && ( radiusIdx >= 0)) {

            return RayPicker.resolveContact(getSurface(radiusIdx));

        } else {

            Matrix4 currentMatrix = RenderState.getTransformedMatrix();
            currentMatrix.getScale(tmpBounds);
            // A scale under 0.0001 on any axis counts as invisible.
            if ((tmpBounds.x < 0.0001f) || (tmpBounds.y < 0.0001f) || (tmpBounds.z < 0.0001f)) {
                return false;
            }
            currentMatrix.transformPoint(tmpTransform.set(bounds));

            // The radius grows with the largest axis scale, so scale (2, 1, 0.5) and radius 3 give
            // 6.
            float scale = Math.max(Math.max(tmpBounds.x, tmpBounds.y), tmpBounds.z);

            return RenderState.isBoundsVisible(tmpTransform, scale * radius);
        }
    }

    // 34962 = GL_ARRAY_BUFFER, 34963 = GL_ELEMENT_ARRAY_BUFFER, 5126 = GL_FLOAT
    public final int createVbo( GlContext gl ) {
        // Uploads whatever loadBuffers last flipped into the shared TextureMemory buffer, always
        // with the array-buffer target.
        return GlyphAtlas.uploadBuffer( gl, 34962, TextureMemory.buffer );
    }

    /**
     * Records the layout in a new VAO: position at 0, texture coordinates at 1, the index buffer,
     * then normal, tangent, colour and extra at 2 to 5, each only if its buffer exists. It needs
     * the names set by loadBuffers.
     */
    public final void setupVao( GlContext rc ) {

        int[] vaoBuf = new int[1];

        rc.genVertexArrays( 1, vaoBuf, 0 );
        rc.bindVertexArray(vao = vaoBuf[0]);

        rc.bindBuffer( 34962, positionBuffer );
        rc.enableVertexAttrib( 0 );
        rc.vertexAttribPointer( 0, 3, 5126, false, 0, 0 );

        rc.bindBuffer( 34962, texCoordBuffer );
        rc.enableVertexAttrib( 1 );
        rc.vertexAttribPointer( 1, 2 * uvCount, 5126, false, 0, 0 );

        rc.bindBuffer( 34963, indexBuffer );

        if ( normalBuffer != 0 ) {

            rc.bindBuffer( 34962, normalBuffer );
            rc.enableVertexAttrib( 2 );
            rc.vertexAttribPointer( 2, 3, 5126, false, 0, 0 );
        }
        if (tangentBuffer!=0){
            rc.bindBuffer( 34962, tangentBuffer );
            rc.enableVertexAttrib( 3 );
            rc.vertexAttribPointer( 3, 4, 5126, false, 0, 0 );
        }

        if (colorBuffer!=0){
            rc.bindBuffer( 34962, colorBuffer );
            rc.enableVertexAttrib( 4 );
            rc.vertexAttribPointer( 4, 4, 5126, false, 0, 0 );
        }

        if (extraBuffer!=0){
            rc.bindBuffer( 34962, extraBuffer );
            rc.enableVertexAttrib( 5 );
            rc.vertexAttribPointer( 5, 4, 5126, false, 0, 0 );
        }

        // Unbinding stops later element-buffer binds and attribute calls from changing this VAO.
        rc.bindVertexArray(0);
    }

    /**
     * Reopens the file, skips to outlineOffset and builds each stream in TextureMemory.buffer,
     * clearing the buffer before each stream and flipping it after. Only streams with a nonzero
     * count are uploaded, so absent ones keep name 0 for setupVao.
     */
    public final void loadBuffers( GlContext rc ) {

        RenderState.markFrameReady();
        DataInputStream dataInputStream;

        try {
            dataInputStream = new DataInputStream(new BufferedInputStream(ResourceLoader.open(path)));
            dataInputStream.skipBytes(outlineOffset);
            ByteBuffer byteBuffer = TextureMemory.buffer;

            // The eight counts come in the same order in which the constructor read them.
            final int   vertexCount         = dataInputStream.readInt();
            final int   vertexCountCopy     = vertexCount;
            final int   uvCount             = dataInputStream.readInt();
            final int   uvCountCopy         = uvCount;
            final int   uvSetCount          = dataInputStream.readInt();
            final int   normalCount         = dataInputStream.readInt();
            final int   tangentCount        = dataInputStream.readInt();
            final int   colorCount          = dataInputStream.readInt();
            final int   extraCount          = dataInputStream.readInt();
            final int   indexCount          = dataInputStream.readInt();
            float[] minV = new float[3], maxV = new float[3], minUV = new float[2], maxUV = new float[2];
            int byteCount;

            // Each position axis decodes as min + scale × short, with the second float of the pair
            // as the scale; min 1.0, scale 0.001 and a stored 500 give 1.5.
            for (int buff = 0; buff < 3; buff++) {
                minV[buff] = dataInputStream.readFloat();
                maxV[buff] = dataInputStream.readFloat();
            }

            byteBuffer.clear();

            for (int vBuff = 0; vBuff < vertexCountCopy; vBuff++)
                for (int v = 0; v < 3; v++)
                    byteBuffer.putFloat(minV[v] + maxV[v] * dataInputStream.readShort());
            byteBuffer.flip();

            if (vertexCountCopy > 0)
                positionBuffer = createVbo(rc);

            for (int uv = 0; uv < 2; uv++) {
                minUV[uv] = dataInputStream.readFloat();
                maxUV[uv] = dataInputStream.readFloat();
            }

            byteBuffer.clear();

            // Every vertex has uvSetCount pairs, and all sets are decoded with the same two
            // (offset, scale) pairs.
            for (int uvBuff = 0; uvBuff < uvCountCopy; uvBuff++)
                for (int vuv = 0; vuv < uvSetCount; vuv++)
                    for (int vt = 0; vt < 2; vt++)
                        byteBuffer.putFloat(minUV[vt] + maxUV[vt] * dataInputStream.readShort());
            byteBuffer.flip();

            if (uvCountCopy > 0)
                this.texCoordBuffer = createVbo(rc);

            byteBuffer.clear();
            // Normals and tangents are signed bytes over 127, so 127 gives 1.0 and -64 gives about
            // -0.504.
            for (int normCount = 0; normCount < normalCount; normCount ++)
                for (int n = 0; n < 3; n++)
                    byteBuffer.putFloat(dataInputStream.readByte() * (1f / 127f));
            byteBuffer.flip();
            if (normalCount > 0)
                normalBuffer = createVbo(rc);

            byteBuffer.clear();
            for (int tangentCountRun = 0; tangentCountRun < tangentCount; tangentCountRun ++)
                for (int t = 0; t < 4; t++)
                    byteBuffer.putFloat(dataInputStream.readByte() * (1f / 127f));
            byteBuffer.flip();
            if (tangentCount > 0)
                tangentBuffer = createVbo(rc);

            byteBuffer.clear();
            // Colours are unsigned bytes over 255, so 255 gives 1.0.
            for (int colorCountRun = 0; colorCountRun < colorCount; colorCountRun ++)
                for (int c = 0; c < 4; c++)
                    byteBuffer.putFloat(dataInputStream.readUnsignedByte() * (1f / 255f));
            byteBuffer.flip();
            if (colorCount > 0)
                colorBuffer = createVbo(rc);

            byteCount = extraCount * 4;
            byteBuffer.clear();
            // Each extra entry takes four bytes. Odd positions are scaled by 0.01 and even ones
            // kept whole, so bytes 3 and 50 give 3.0 and 0.5.
            for (int extraCountRun = 0; extraCountRun < byteCount; extraCountRun ++)
                byteBuffer.putFloat(
                        (extraCountRun & 1) == 1
                                ? 0.01f * dataInputStream.readByte()
                                : dataInputStream.readByte()
                );
            byteBuffer.flip();
            if (extraCount > 0)
                extraBuffer = createVbo(rc);

            // Three shorts per triangle, written as shorts rather than floats; this local
            // indexCount is the file's count, not the field.
            byteCount = indexCount * 3;
            byteBuffer.clear();
            for (int i3Run = 0; i3Run < byteCount; i3Run ++)
                byteBuffer.putShort(dataInputStream.readShort());
            byteBuffer.flip();

            dataInputStream.close();

            if (indexCount > 0)
                indexBuffer = createVbo(rc);

            if (GlContext.hasVertexArrayObjects)
                setupVao(rc);

            Shader2.getRenderer().resetState();

        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new EngineException("Don't load mesh " + path, e);
        }


    }

    /**
     * Reads everything up to the vertex streams and keeps part, index and LOD data in memory,
     * adding their bytes to memorySize. The streams themselves are only counted here.
     */
    public Mesh( String path ) {

        try {

            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(ResourceLoader.open(path)));

            CodecUtil.touchFile(path);
            // The drop in available() across the header gives outlineOffset.
            int mSize = dataInputStream.available();
            if (dataInputStream.readShort()==6){
                throw new EngineException("format error");
            }

            bounds = new Vector3(dataInputStream.readFloat(), dataInputStream.readFloat(), dataInputStream.readFloat());

            radius = dataInputStream.readFloat();


            int partNum = dataInputStream.readInt();

            partIndices = new int[partNum * 4];
            partData = new byte[partNum][];

            for (int i = 0; i < partNum; i++) {

                int partDatum = i * 4;

                partIndices[partDatum + 0] = dataInputStream.readInt();
                partIndices[partDatum + 1] = dataInputStream.readInt();
                partIndices[partDatum + 2] = dataInputStream.readInt();
                partIndices[partDatum + 3] = dataInputStream.readInt();

                short partEnd = dataInputStream.readShort();

                byte[] buffer = new byte[partEnd];

                for (int idx = 0; idx < buffer.length; idx++) {
                    buffer[idx] = dataInputStream.readByte();
                }

                this.partData[i] = buffer;
                memorySize += partEnd;
            }

            // Besides the part bytes, memorySize counts 2 for each partIndices entry and 2 for
            // each short.
            memorySize += partIndices.length * 2;

            // The low 16 bits give the index count and bit 24 flags an LOD table, so 0x01000030
            // means 48 indices followed by a table.
            int itemVal = dataInputStream.readInt();

            indices = new short[itemVal & 0x0000FFFF];

            for (int i = 0; i < indices.length; i++) {
                indices[i] = dataInputStream.readShort();
            }

            memorySize += indices.length*2;
            if((itemVal & 0x01000000) > 0){

                // The LOD table carries its own int length, counted in shorts.
                lodIndices = new short[dataInputStream.readInt()];

                for (int i=0; i< lodIndices.length;i++)
                    lodIndices[i] = dataInputStream.readShort();
                memorySize += lodIndices.length*2;
            }

            outlineOffset = mSize - dataInputStream.available();

            // element counts of the vertex streams, in file order
            final int   vertexSize  = dataInputStream.readInt() * 3
                    + dataInputStream.readInt() * (uvCount = dataInputStream.readInt()) * 2
                    + dataInputStream.readInt() * 3
                    + dataInputStream.readInt() * 4
                    + dataInputStream.readInt() * 4;
            // The reads in the sum above run left to right, so uvCount receives the third count,
            // the set count, which multiplies the second.
            final int   extraCount  = dataInputStream.readInt();
            final int   dataSize    = vertexSize + extraCount * 4;

            hasLodIndices = extraCount > 0;

            // indexCount becomes (float count + triangle count × 3) × 4; 100 positions alone with
            // 50 triangles give (300 + 150) × 4 = 1800.
            this.indexCount = (dataSize + dataInputStream.readInt() * 3) * 4;

            dataInputStream.close();

            this.path = path;

        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new EngineException("Don't load mesh " + path, e);
        }
    }


}
