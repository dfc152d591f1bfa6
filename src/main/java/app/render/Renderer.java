/*
 * Draws scene layers into their textures each frame from fixed, preallocated pools. Callers take
 * batches, matrices, quads and commands through cursor-advancing next methods and reserve space in
 * one shared native buffer; reset rewinds these and the layers at frame start. render sets base GL
 * state, runs the registered drawables, then passes layers 0-5 to drawLayer, which chooses how to
 * clear each target before rendering its commands. Batch, matrix and quad pools allow 128, 512 and
 * 512 takes between resets; commands wrap around instead.
 */
package app.render;

import app.GlyphAtlas;
import app.GlContext;
import app.engine.GameLoop;
import app.engine.MemoryManager;
import app.engine.RenderState;
import app.engine.Shader2;
import app.render2.Texture;
import app.script.table.BoundedMap;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class Renderer {
   public float[] clearColor = new float[]{0.0f, 0.0f, 0.0f, 1.0f};
   /**
    * Ring of commands: nextCommand wraps to index 0, so each is reused after 1024 further
    * requests.
    */
   public RenderCommand[] commands = new RenderCommand[1024];
   public EffectState[] batches = new EffectState[128];
   public float[][] matrixPool = new float[512][];
   public Material[] quadPool = new Material[512];
   public BoundedMap drawables = new BoundedMap();
   public SceneRenderer[] layers = new SceneRenderer[24];
   public int layerCount;
   public ByteBuffer byteBuffer;
   public FloatBuffer floatView;
   public int commandCursor;
   public int batchCursor;
   public int matrixCursor;
   public int quadCursor;
   /**
    * Offset into byteBuffer in 4-byte units, shared by reserveBytes and reserveFloats so that
    * consecutive reservations follow one another.
    */
   public int bufferOffset;
   public boolean firstLayerDrawn;

   public Renderer() {
      this.layerCount = 0;
      MemoryManager.allocate(this.commands.length * 196);

      int i;
      for(i = 0; i < this.commands.length; ++i) {
         this.commands[i] = new RenderCommand();
      }

      MemoryManager.allocate(this.batches.length * 128);

      for(i = 0; i < this.batches.length; ++i) {
         this.batches[i] = new EffectState();
      }

      MemoryManager.allocate(this.matrixPool.length * 16);

      for(i = 0; i < this.matrixPool.length; ++i) {
         this.matrixPool[i] = new float[4];
      }

      MemoryManager.allocate(this.quadPool.length * 160);

      for(i = 0; i < this.quadPool.length; ++i) {
         this.quadPool[i] = new Material();
      }

      this.byteBuffer = GlyphAtlas.allocateNative(524288);
      MemoryManager.allocate(this.byteBuffer.capacity());
      // A float view over the same bytes, so float index k starts at byte 4k.
      this.floatView = this.byteBuffer.asFloatBuffer();

      for(i = 0; i < 24; ++i) {
         this.layers[i] = new SceneRenderer(i);
      }

   }

   public EffectState nextBatch() {
      EffectState batch = this.batches[this.batchCursor++];
      batch.clear();
      return batch;
   }

   public SceneRenderer prepareLayer(int index, int depth) {
      SceneRenderer layer = this.layers[index];
      layer.scissorDepth = depth;
      return layer;
   }

   public SceneRenderer acquireTextureLayer(String name) {
      Texture texture = Texture.byName(name);
      // Texture layers are taken in order from layerCount, which reset sets to 6, so they use
      // indices 6-23.
      SceneRenderer layer = this.layers[this.layerCount++];
      layer.overlay = texture;
      return layer;
   }

   // Size is in bytes; the offset advances in 4-byte units.
   public ByteBuffer reserveBytes(int size) {
      // Rounds bytes up to whole units: 10 bytes reserve 3, placing the position at bufferOffset*4
      // before the offset grows by 3.
      size = (int)Math.ceil((double)((float)size / 4.0F));
      ((Buffer)this.byteBuffer).position(this.bufferOffset * 4);
      this.bufferOffset += size;
      return this.byteBuffer;
   }

   public void render(GlContext gl) {
      gl.setBlendState(0);
      gl.setCullState(0);
      gl.setDepthState(1);
      gl.disableIfEnabled(3042);
      gl.enableIfDisabled(2929);
      gl.setDepthMask(true);
      gl.disableIfEnabled(2884);
      if(this.drawables.size() > 0) {
         BoundedMap.DrawableIterator iterator = this.drawables.valueIterator();

         while(iterator.hasNext()) {
            ((Drawable2)iterator.next()).draw(gl);
         }
      }

      Shader2.getRenderer().resetAll();

      gl.applyPendingState();

      // Only the six screen layers are drawn here, all with clear mode 0.
      for(int i = 0; i < 6; ++i) {
         this.drawLayer(gl, this.layers[i], 0);
      }

      RenderState.clearFrameReady();
   }

   public void drawLayer(GlContext gl, SceneRenderer layer, int clearMode) {
      if(layer.commands.size() < 1 && layer.clipLevel != 1) {
         return;
      }

      // A layer with clipLevel 1 is processed only when depth textures are supported and white
      // mode is off; such a layer clears even when it has no commands.
      if(layer.clipLevel != 1 || GameLoop.isDepthTextureSupported() && !GameLoop.whiteMode) {
         Texture texture = layer.overlay;
         if(texture.size() == 0) {
            return;
         }

         texture.beginRender(gl);
         int clearMask = 17664;
         // Layers with capacity below 6 share one full clear per frame: the first clears with
         // clearMask, and later ones call clear(256) only when transformDirty is false.
         if(layer.capacity < 6) {
            if(this.firstLayerDrawn) {
               if(!layer.transformDirty) {
                  gl.setBlendState(0);
                  gl.applyPendingState();
                  gl.clear(256);
               }
            } else {
               // With zero clear alpha outside white mode, the 1280 mask is used and the clear
               // color is not set. Otherwise the stored RGB is used at alpha 1 and the alpha is
               // zeroed, so later frames take the first branch until it is set again.
               if(this.clearColor[3] == 0.0F && !GameLoop.whiteMode) {
                  clearMask = 1280;
               } else {
                  gl.clearColor(this.clearColor[0], this.clearColor[1], this.clearColor[2], 1.0F);
                  this.clearColor[3] = 0.0F;
               }

               gl.setColor(RenderState.whiteColor);
               gl.clear(clearMask);
               this.firstLayerDrawn = true;
            }
         } else if(clearMode != -1) {
            // Modes 0-3 clear to black or white with alpha 0 or 1; other values clear nothing,
            // while -1 only calls clear(256).
            switch(clearMode) {
            case 0:
               gl.clearColor(0.0F, 0.0F, 0.0F, 0.0F);
               gl.clear(clearMask);
               break;
            case 1:
               gl.clearColor(1.0F, 1.0F, 1.0F, 0.0F);
               gl.clear(clearMask);
               break;
            case 2:
               gl.clearColor(0.0F, 0.0F, 0.0F, 1.0F);
               gl.clear(clearMask);
               break;
            case 3:
               gl.clearColor(1.0F, 1.0F, 1.0F, 1.0F);
               gl.clear(clearMask);
               break;
            default:
               break;
            }
         } else {
            gl.clear(256);
         }

         if(layer.clipLevel == 1) {
            gl.enableIfDisabled(3089);
            // Insets the scissor 4 pixels from each edge: an 800x600 texture gives 4, 4, 792, 592.
            gl.setScissor(4, 4, texture.getWidth() - 8, texture.getHeight() - 8);
         }

         layer.renderCommands(gl, this);
         texture.endRender(gl);
         if(layer.clipLevel == 1) {
            gl.disableIfEnabled(3089);
         }

      }
   }

   public FloatBuffer reserveFloats(int count) {
      ((Buffer)this.floatView).position(this.bufferOffset);
      this.bufferOffset += count;
      return this.floatView;
   }

   public float[] nextMatrix() {
      return this.matrixPool[this.matrixCursor++];
   }

   public Material nextQuad() {
      return this.quadPool[this.quadCursor++];
   }

   public RenderCommand nextCommand() {
      // Only these references are cleared; every other field keeps the earlier draw's values.
      RenderCommand command = this.commands[this.commandCursor];
      command.owner = null;
      command.userData = null;
      command.target = null;
      ++this.commandCursor;
      if(this.commandCursor >= this.commands.length) {
         this.commandCursor = 0;
      }

      return command;
   }

   public void resetCommands() {
      for(int i = 0; i < this.commands.length; ++i) {
         this.commands[i].reset();
      }

   }

   public void reset() {
      // commandCursor is left alone because the commands form a ring.
      this.bufferOffset = 0;
      this.quadCursor = 0;
      this.matrixCursor = 0;
      this.batchCursor = 0;
      Texture texture = Texture.byName("screen");

      for(int i = 0; i < 24; ++i) {
         this.layers[i].reset();
         if(i < 6) {
            this.layers[i].overlay = texture;
         }
      }

      this.layerCount = 6;
      this.drawables.clear();
      this.firstLayerDrawn = false;
   }
}
