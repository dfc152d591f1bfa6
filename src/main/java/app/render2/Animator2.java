/*
 * Drives a skeleton-based module animation looked up by key, keeping frame positions in hundredths
 * and cross-fading from the previous layer when a new one starts. setLayerIndex and restartFrom
 * load the layer's frame count and looping flag from the module's skeleton. isLoaded then advances
 * either the frame or the blend countdown on each tick, and tint and draw render the current
 * state. startFrame, startOffset, elapsed and duration describe that blend and are shared by
 * restartFrom, setFrames, isLoaded, getProgress and computeOffset. computeOffset fills the
 * optional offset vector that tint subtracts from the draw position.
 */
package app.render2;

import app.engine.EngineException;
import app.engine.RenderState;
import app.engine.SoundModule;
import app.render.EffectState;
import app.render.HashPath;
import app.render.ScriptValue;
import app.render.Skeleton;
import app.render.Sprite;
import app.script.table.IntList;
import app.script.table.Vector3;
import app.terrain.RayPicker;

public final class Animator2 extends Sprite {
   /**
    * Allocated only when the constructor gets hasOffset, so computeOffset and the subtraction in
    * tint need hasOffset to be true.
    */
   public Vector3 offset;
   public float duration;
   public int startFrame;
   public int startOffset;
   public float elapsed;
   public boolean hasOffset;
   public EffectState effects;

   /**
    * key is assigned before setLayerIndex because that call looks up the module by key and checks
    * the index against its skeleton.
    */
   public Animator2(String key, int layerIndex, boolean hasOffset) {
      this.key = key;
      this.setLayerIndex(layerIndex);
      this.enabled = true;
      if (hasOffset) {
         this.offset = new Vector3();
      }

      this.hasOffset = hasOffset;
   }

   public void setFrames(int startFrame, int startOffset, int layer, float elapsed) {
      if (this.layerIndex != layer) {
         this.setLayerIndex(layer);
      }

      this.startFrame = startFrame;
      // Frame positions are in hundredths, so a start offset of 3 is stored as 300; with duration
      // 1.0, getProgress equals elapsed until isLoaded counts it down.
      this.startOffset = startOffset * 100;
      this.elapsed = elapsed;
      this.duration = 1.0F;
   }

   public void draw(int prevLayer, int prevFrame, int layer, int frameIndex, float progress, float x, float y, float z) {
      SoundModule module = this.getModule();
      if (this.colorParams != null) {
         RayPicker.setPending(this.colorParams, this.frame, module.getSoundBank());
      }

      Skeleton skeleton = module.getGraphicBank();
      if (skeleton == null) {
         module.drawAt(x, y, z, this.baseIndex, this.replacements);
         if (this.colorParams != null) {
            RayPicker.resetPending();
         }
      } else {
         // Events fire only for steps that stepForScale maps to a non-negative value.
         int step = this.stepForScale(frameIndex);
         if (step >= 0) {
            skeleton.triggerEvents(layer, step);
         }

         HashPath path = HashPath.acquire();
         path.reset();
         path.push(this.serial);
         if (this.effects != null) {
            RenderState.setCurrentState(this.effects);
         }

         // Blend from the previous animation while a transition is running
         if (progress > 0.0F) {
            module.drawPlaced(prevLayer, prevFrame, layer, frameIndex, progress, x, y, z, path, this.baseIndex, this.replacements, this.parent, this.name);
         } else {
            module.drawNamed(layer, frameIndex, x, y, z, path, this.baseIndex, this.replacements, this.parent, this.name);
         }

         RenderState.clearCurrentState();
         if (this.colorParams != null) {
            RayPicker.resetPending();
         }

      }
   }

   public void addEffect(ScriptValue value) {
      if (this.effects == null) {
         this.effects = new EffectState();
      }

      this.effects.load(value);
   }

   /**
    * The current layer and frame become the blend source, and elapsed starts equal to duration so
    * getProgress begins at 1.0. For example, blendTime 3 gives duration 300, and with a display
    * step of 100 the blend ends after three isLoaded ticks. The new layer is set directly rather
    * than through setLayerIndex, because that method zeroes elapsed and would cancel the blend.
    */
   public void restartFrom(int newLayer, int blendTime) {
      this.duration = (float)(blendTime * 100);
      this.startFrame = this.layerIndex;
      this.startOffset = this.frameIndex;
      this.elapsed = this.duration;
      this.layerIndex = newLayer;
      Skeleton skeleton = this.getModule().getGraphicBank();
      this.frameCount = skeleton.getModuleLength(newLayer) * 100;
      this.looping = skeleton.isLooping(newLayer);
      // Unlike setLayerIndex, a one-frame non-looping layer keeps a frameCount of 100 here instead
      // of dropping to 0.
      if (!this.looping && this.frameCount > 100) {
         this.frameCount -= 100;
      }

      this.frameIndex = 0;
   }

   /**
    * Falls from 1.0 toward 0 as isLoaded lowers elapsed; zero or below means no blend is running.
    */
   public final float getProgress() {
      return this.elapsed > 0.0F ? this.elapsed / this.duration : 0.0F;
   }

   public SoundModule getModule() {
      return SoundModule.acquire(this.key);
   }

   public Vector3 computeOffset() {
      Skeleton skeleton = this.getModule().getGraphicBank();
      // Cleared first so that a module with no skeleton yields a zero offset.
      this.offset.set(0.0F, 0.0F, 0.0F);
      float progress = this.getProgress();
      if (skeleton != null) {
         if (progress > 0.0F) {
            skeleton.applyBlend(this.startFrame, this.startOffset, this.layerIndex, this.frameIndex, progress, this.offset);
         } else {
            skeleton.applyModule(this.layerIndex, this.frameIndex, this.offset);
         }
      }

      return this.offset;
   }

   @Override
   public IntList selectFrames(int first, int second) {
      return this.getModule().getFrame(first, second);
   }

   @Override
   public void tint(float x, float y, float z) {
      if (!this.enabled) {
         RenderState.setDepthTesting(false);
      }

      if (this.hasOffset) {
         x -= this.offset.x;
         y -= this.offset.y;
         z -= this.offset.z;
      }

      if (this.effects != null) {
         RenderState.setCurrentState(this.effects);
      }

      // The previous layer and frame are the blend source saved by restartFrom or setFrames.
      this.draw(this.startFrame, this.startOffset, this.layerIndex, this.frameIndex, this.getProgress(), x, y, z);
      RenderState.clearCurrentState();
      if (!this.enabled) {
         RenderState.setDepthTesting(true);
      }

   }

   @Override
   public IntList lookupRange(int first, int second) {
      return this.getModule().findFrame(first, second);
   }

   @Override
   public String toString() {
      return "Module " + this.key + " : " + this.layerIndex;
   }

   @Override
   public void setLayerIndex(int index) {
      super.setLayerIndex(index);
      Skeleton skeleton = this.getModule().getGraphicBank();
      // A module with a skeleton needs a non-negative index and one without a skeleton needs a
      // negative index; any other pairing throws, after the base class index has already been
      // updated.
      if (skeleton != null && index < 0 || skeleton == null && index >= 0) {
         throw new EngineException("Module index error " + this.key + ":" + index);
      } else if (skeleton == null) {
         return;
      }
      // A 5-frame layer gives a frameCount of 500 when looping and 400 otherwise, so a non-looping
      // layer ends on the start of its last frame.
      this.frameCount = skeleton.getModuleLength(index) * 100;
      this.looping = skeleton.isLooping(index);
      if (!this.looping) {
         this.frameCount -= 100;
      }

      // Resetting elapsed ends any blend that is in progress.
      this.elapsed = 0.0F;
      this.frameIndex = 0;
   }

   @Override
   public boolean isLoaded() {
      this.paused = false;
      int step = Sprite.getDisplayScale();
      // While a blend runs, frameIndex stays put and the previous animation's frame advances
      // instead; the method returns true only when a non-looping layer has reached its end.
      if (this.elapsed <= 0.0F) {
         this.frameIndex += step;
         if (this.frameIndex >= this.frameCount && !this.looping) {
            this.paused = true;
         }
      } else {
         this.startOffset += step;
         this.elapsed -= (float)step;
      }

      // baseIndex advances on every call, whether or not a blend is running.
      this.baseIndex += step;
      return this.paused;
   }
}
