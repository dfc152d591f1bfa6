/*
 * Draws simple primitives by filling a vertex buffer, describing it in a pooled effect and handing
 * it to the shared sprite renderer. circleBuffer holds a precomputed unit circle that drawArc
 * places, rotates and scales through the model matrix. scratchBuffer is rewritten by drawLine and
 * drawRect on every call. writePolygon stores a length-prefixed float list and returns its
 * position, which drawBuffer later reads back.
 */
package app.render2;

import app.GlyphAtlas;
import app.GlContext;
import app.engine.MemoryManager;
import app.engine.RenderState;
import app.engine.Shader2;
import app.render.CodecUtil;
import app.render.PooledEffect;
import app.render.ScriptValue;
import app.script.table.ObjectList;
import render.SpriteRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class Shapes {
   /**
    * 2896 bytes holds 362 points of two 4-byte floats each: the centre plus 361 rim points.
    */
   public static ByteBuffer circleBuffer = GlyphAtlas.allocateNative(2896);
   /**
    * Overwritten by each drawLine and drawRect call, so its contents are valid only until the next
    * such call.
    */
   public static ByteBuffer scratchBuffer;

   static {
      scratchBuffer = GlyphAtlas.allocateNative(256);
      MemoryManager.allocate(circleBuffer.capacity());
      MemoryManager.allocate(scratchBuffer.capacity());
      // Centre point followed by 361 points on the unit circle, one per degree
      circleBuffer.putFloat(0.0F);
      circleBuffer.putFloat(0.0F);

      for(int degree = 0; degree <= 360; ++degree) {
         double radians = Math.toRadians((double)degree);
         circleBuffer.putFloat((float)Math.cos(radians));
         circleBuffer.putFloat((float)Math.sin(radians));
      }

      ((Buffer) circleBuffer).flip();
   }

   public static int writePolygon(ObjectList values) {
      int count = values.size();
      // Room for the leading count int plus one float per value; 6 values need 28 bytes.
      ByteBuffer buffer = RenderState.getByteBuffer((count + 1) * 4);
      int position = buffer.position();
      buffer.putInt(count);

      for(int i = 0; i < count; ++i) {
         ScriptValue value = (ScriptValue)values.get(i);
         buffer.putFloat(value.getDecimal());
      }

      // Callers pass this start position to drawBuffer as its offset.
      return position;
   }

   public static void initialize() {
      System.out.println("Shape initialize");
   }

   public static void drawLine(GlContext gl, float x1, float y1, float z1, float x2, float y2, float z2) {
      PooledEffect effect = PooledEffect.obtain();
      SpriteRenderer renderer = Shader2.getRenderer();
      ByteBuffer buffer = scratchBuffer;
      ((Buffer) buffer).clear();
      buffer.putFloat(x1);
      buffer.putFloat(y1);
      buffer.putFloat(z1);
      buffer.putFloat(x2);
      buffer.putFloat(y2);
      buffer.putFloat(z2);
      ((Buffer) buffer).flip();
      effect.byteBuffer = buffer;
      effect.flags = 1;
      effect.priority = 0;
      effect.group = 2;
      // Passes 3 where the 2D shapes pass 2, matching the three floats written per point.
      renderer.drawShape(gl, effect, 3);
   }

   public static void drawRect(GlContext gl, float x, float y, float width, float height, int mode) {
      PooledEffect effect = PooledEffect.obtain();
      SpriteRenderer renderer = Shader2.getRenderer();
      ByteBuffer buffer = scratchBuffer;
      ((Buffer) buffer).clear();
      // Corners go (x+w, y+h), (x+w, y), (x, y), (x, y+h); for x=10, y=20, w=5, h=3 that gives
      // (15,23), (15,20), (10,20), (10,23).
      buffer.putFloat(width + x);
      buffer.putFloat(height + y);
      buffer.putFloat(width + x);
      buffer.putFloat(y);
      buffer.putFloat(x);
      buffer.putFloat(y);
      buffer.putFloat(x);
      buffer.putFloat(height + y);
      ((Buffer) buffer).flip();
      effect.byteBuffer = buffer;
      effect.flags = mode;
      effect.priority = 0;
      effect.group = 4;
      renderer.drawShape(gl, effect, 2);
   }

   public static void drawArc(GlContext gl, float x, float y, float radius, float rotation, int degrees, int mode) {
      PooledEffect effect = PooledEffect.obtain();
      SpriteRenderer renderer = Shader2.getRenderer();
      gl.pushModelMatrix();
      gl.setTranslation(x, y, 0.0F);
      gl.setRotation(rotation, 0.0F, 0.0F, 1.0F);
      gl.setScale(radius, radius, 1.0F);
      // The sign of degrees is dropped and the span is capped at 360, so a fan uses at most all
      // 362 points of circleBuffer.
      int span = Math.min(360, Math.abs(degrees));
      effect.byteBuffer = circleBuffer;
      effect.flags = mode;
      // Mode 3 skips the centre point and draws only the rim
      if (mode != 3) {
         effect.priority = 0;
         // For 90 degrees this is 92 points: the centre and the rim points for 0 through 90
         // degrees.
         effect.group = span + 2;
      } else {
         effect.priority = 2;
         effect.group = span;
      }

      renderer.drawShape(gl, effect, 2);
      gl.popModelMatrix();
   }

   public static void drawBuffer(GlContext gl, ByteBuffer buffer, int offset, int mode) {
      PooledEffect effect = PooledEffect.obtain();
      SpriteRenderer renderer = Shader2.getRenderer();
      ((Buffer) buffer).position(offset);
      // The limit stops reads at the end of this block, and the floats are taken as x,y pairs, so
      // 8 floats give a group of 4 points.
      int count = buffer.getInt();
      ((Buffer) buffer).limit(offset + 4 + count * 4);
      effect.byteBuffer = buffer;
      effect.flags = mode;
      effect.priority = 0;
      effect.group = count / 2;
      // Afterwards the buffer's position and limit are cleared for the next writer.
      renderer.drawShape(gl, effect, 2);
      ((Buffer) buffer).clear();
   }
}
