/*
 * Collects trail segments that sit on the terrain for one draw layer and submits them as a single
 * render command, while static GL buffers shared by all batches hold geometry for up to 64 quads.
 * addSegment moves each point onto the terrain height and scales it. flush hands the collected
 * floats and the texture named by setTextureName to the render queue, and drawVertices passes
 * positions plus the shared buffer ids to the renderer. The shared buffers are built on the first
 * drawVertices call, and deleteBuffers zeroes their ids so the next draw rebuilds them.
 */
package app.render2;

import app.GlyphAtlas;
import app.GlContext;
import app.engine.RenderState;
import app.engine.Shader2;
import app.engine.TextureImage;
import app.render.CodecUtil;
import app.render.PooledEffect;
import app.render.RenderCommand;
import app.terrain.Terrain;
import render.SpriteRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class TrailBatch {

    /**
     * These ids are static and shared by every batch; a vertexBuffer of zero means the buffers are
     * not yet built.
     */
    public static int indexBuffer;
    public static int vao;
    public static int texCoordBuffer;
    public static int vertexBuffer;
    public static String textureName;
    public int vertexCount;
    public int drawLayer;
    public float[] vertexData;

    public TrailBatch(int drawLayer) {
        this.drawLayer = drawLayer;
    }

    // Builds the shared geometry for 64 quads: positions, texture coordinates and indices
    public static void initBuffers(GlContext gl) {
        // 3072 bytes fits the largest upload, 64 quads × 4 vertices × 3 floats × 4 bytes; the
        // texture coordinates need 2048 bytes and the indices 768.
        ByteBuffer buffer = GlyphAtlas.allocateNative(3072);
        int quad;
        int first;
        int second;
        int third;

        for (quad = 0; quad < 64; ++quad) {
            // Each vertex stores its quad number, then a corner at ±1 in the other two components.
            buffer.putFloat((float) quad);
            buffer.putFloat(-1.0F);
            buffer.putFloat(-1.0F);
            buffer.putFloat((float) quad);
            buffer.putFloat(-1.0F);
            buffer.putFloat(1.0F);
            buffer.putFloat((float) quad);
            buffer.putFloat(1.0F);
            buffer.putFloat(1.0F);
            buffer.putFloat((float) quad);
            buffer.putFloat(1.0F);
            buffer.putFloat(-1.0F);
        }

        ((Buffer) buffer).flip();
        vertexBuffer = GlyphAtlas.uploadBuffer(gl, 34962, buffer);
        ((Buffer) buffer).clear();

        for (quad = 0; quad < 64; ++quad) {
            buffer.putFloat(0.0F);
            buffer.putFloat(1.0F);
            buffer.putFloat(0.0F);
            buffer.putFloat(0.0F);
            buffer.putFloat(1.0F);
            buffer.putFloat(0.0F);
            buffer.putFloat(1.0F);
            buffer.putFloat(1.0F);
        }

        ((Buffer) buffer).flip();
        texCoordBuffer = GlyphAtlas.uploadBuffer(gl, 34962, buffer);
        ((Buffer) buffer).clear();

        for (quad = 0; quad < 64; ++quad) {
            // The two triangles of a quad share its first and third vertex, so quad 1 gives 4,5,6
            // and 4,6,7; the largest index, 255, fits in a short.
            first = quad * 4;
            second = first + 1;
            third = second + 1;
            buffer.putShort((short) first);
            buffer.putShort((short) second);
            buffer.putShort((short) third);
            buffer.putShort((short) first);
            buffer.putShort((short) third);
            buffer.putShort((short) (third + 1));
        }

        ((Buffer) buffer).flip();
        indexBuffer = GlyphAtlas.uploadBuffer(gl, 34962, buffer);
        // The vertex array is set up here only in debug mode; otherwise vao stays 0.
        if (Shader2.debugMode) {
            bindBuffers(gl);
        }

        Shader2.getRenderer().resetState();
    }

    public static void drawVertices(GlContext gl, TextureImage texture, float[] positions, int count) {
        PooledEffect effect = PooledEffect.obtain();
        SpriteRenderer renderer = Shader2.getRenderer();
        if (vertexBuffer == 0) {
            initBuffers(gl);
        }

        effect.positions = positions;
        effect.index = count;
        effect.startAngle = 0;
        // The buffer ids travel to the renderer in effect fields, next to the positions and their
        // count.
        effect.frame = vertexBuffer;
        effect.endAngle = vao;
        effect.lifeTime = texCoordBuffer;
        effect.layer = indexBuffer;
        effect.indices[0] = texture.measure(gl);
        renderer.drawShadow(gl, effect);
    }

    public void flush() {
        // If rendering is not possible, the data is kept and vertexCount is not reset, so later
        // segments append until the array is full.
        if (this.vertexCount >= 1 && RenderState.canRender()) {
            RenderState.setLayer(this.drawLayer, 0);
            RenderCommand command = RenderState.obtainCommand();
            RenderState.fillCommand(command);
            command.sortKey = 55;
            command.target = TextureImage.obtain(textureName);
            // The command receives this same array, which later addSegment calls write over once
            // vertexCount is reset.
            command.userData = this.vertexData;
            command.srcX = this.vertexCount;
            RenderState.submit(command);
            this.vertexCount = 0;
        }
    }

    public void addSegment(Terrain terrain, float x, float y, float z, float scale) {
        float height = terrain.heightAt(x, z);
        height += 1.0F;
        // Rejects heights beyond ±16384 and points more than 10 below the adjusted height.
        if (!(Math.abs(height) > 16384.0F) && !(y < height - 10.0F)) {
            // Terrain at 49 gives a height of 50; with y 100 and scale 40 this is min(200, 150) ×
            // 40 × 0.01 = 60, inside the accepted range of 10 to 200.
            scale = Math.min(200.0F, height + 200.0F - y) * scale * 0.01F;
            if (!(scale < 10.0F) && !(scale > 200.0F)) {
                if (this.vertexData == null) {
                    this.vertexData = new float[256];
                }

                // 256 floats hold 64 segments of four values, matching the 64 shared quads; any
                // further segment is dropped.
                if (this.vertexCount + 4 > this.vertexData.length) {
                    return;
                }

                this.vertexData[this.vertexCount++] = x;
                // The stored height is the adjusted terrain height, not the given y.
                this.vertexData[this.vertexCount++] = height;
                this.vertexData[this.vertexCount++] = z;
                this.vertexData[this.vertexCount++] = scale;
            }
        }
    }

    public static void bindBuffers(GlContext gl) {
        int[] ids = new int[1];
        gl.ignoreIds(1, ids, 0);
        vao = ids[0];
        gl.ignoreCull(vao);
        gl.bindBuffer(34962, vertexBuffer);
        gl.enableVertexAttrib(0);
        // Attribute 0 reads the three floats per vertex written by initBuffers, and attribute 1
        // reads the two texture coordinates.
        gl.vertexAttribPointer(0, 3, 5126, false, 0, 0);
        gl.bindBuffer(34962, texCoordBuffer);
        gl.enableVertexAttrib(1);
        gl.vertexAttribPointer(1, 2, 5126, false, 0, 0);
        gl.bindBuffer(34963, indexBuffer);
        gl.ignoreCull(0);
    }

    public static void setTextureName(String name) {
        textureName = name;
    }

    public static void deleteBuffers(GlContext gl) {
        if (vertexBuffer != 0) {
            // The vao sits last so that ignoreBuffers gets it at offset 3 while deleteBuffers gets
            // the first three ids.
            int[] ids = new int[]{vertexBuffer, texCoordBuffer, indexBuffer, vao};
            gl.ignoreBuffers(1, ids, 3);
            gl.deleteBuffers(3, ids, 0);
            vao = 0;
            indexBuffer = 0;
            texCoordBuffer = 0;
            // With vertexBuffer back at zero, drawVertices rebuilds every buffer on its next call.
            vertexBuffer = 0;
        }

    }
}
