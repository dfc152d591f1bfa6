/*
 * Abstract base for animated sprites holding frame, layer, render order, replacements and a
 * per-instance serial. Subclasses supply frame data through selectFrames and lookupRange, whose
 * base versions return the shared empty list. Static helpers search keyed rows in float tables and
 * packed spans in short tables, returning spans in a shared list that the next call overwrites.
 * Frame and scale values are bucketed by hundreds, so work is redone only when the bucket changes.
 */
package app.render;

import app.engine.Config;
import app.engine.MusicTrack;
import app.engine.RenderState;
import app.script.table.IntList;
import app.script.table.ObjectList;
import app.terrain.RayPicker;

public abstract class Sprite {
   public boolean active = true;
   public int baseIndex;
   public int frameCount;
   public ScriptValue frame;
   public RayPicker colorParams;
   public int frameIndex;
   public int layerIndex = 0;
   public int renderOrder = 1;
   public int lastStep = -1;
   public boolean looping;
   public int lastScale = -1;
   public static IntList emptyRange = new IntList();
   public static IntList scratchRange = new IntList();
   public static ScriptValue emptyFrame = new ScriptValue();
   public static int instanceCount = 0;
   public int serial;
   public String name;
   public ObjectList replacements;
   public ScriptValue parent;
   public boolean paused;
   public boolean enabled;
   public String key;

   public Sprite() {
      this.serial = instanceCount++;
      this.paused = false;
      this.enabled = true;
   }

   // Finds the row whose first value equals key in a table of rows of the given stride;
   // small tables are scanned linearly, larger ones binary-searched.
   public static int findKeyIndex(float[] data, int key, int stride) {
      int pos;
      int i;
      int mid;
      // Tables of at most 16 rows are scanned linearly and larger ones binary-searched; either way
      // rows must be sorted by ascending key.
      if(data.length <= stride << 4) {
         for(pos = 0; pos < data.length; pos += stride) {
            i = (int)data[pos];
            if(i == key) {
               return pos;
            }

            if(i > key) {
               break;
            }
         }

         // Without an exact match this is the start of the last row whose key is below the target;
         // when no key is larger, the loop ends on data.length and this gives the last row.
         // A key below every row gives row 0.
         return pos == 0?0:pos - stride;
      } else {
         pos = data.length / stride;
         i = 0;

         int high;
         // high starts one past the last row; the extra test stops when both bounds meet there, so
         // row pos is never read.
         for(high = pos; i <= high && (i != high || high >= 0 && high < pos); ) {
            mid = i + (high - i >> 1);
            int index = mid * stride;
            int val = (int)data[index];
            if(key == val) {
               return index;
            }

            if(key > val) {
               i = mid + 1;
            } else {
               high = mid - 1;
            }
         }

         // Example: stride 2 and keys 0, 10, ..., 200 in 21 rows. Key 45 ends with high at row 4,
         // giving index 8, while a key above 200 gives the last row.
         if(i >= pos) {
            return data.length - stride;
         } else {
            return high < 0?0:high * stride;
         }
      }
   }

   public abstract boolean isLoaded();

   public IntList selectFrames(int colorIndex, int opacity) {
      return emptyRange;
   }

   public IntList resolveRange(int colorIndex, int frameIndex, boolean forceUpdate) {
      // Buckets by hundreds: 250 gives step 2; an unchanged step returns the empty list unless
      // forceUpdate is set.
      int step = (int)((float)frameIndex * 0.01F);
      if(!forceUpdate && this.lastStep == step) {
         return emptyRange;
      }

      this.lastStep = step;
      return this.lookupRange(colorIndex, step);
   }

   public void initFrame(int colorIndex, ScriptValue frameScript) {
      IntList frames = this.selectFrames(colorIndex, 0);
      // The first seven values build colorParams; with fewer, the sprite is left unchanged.
      if(frames.size() < 7) {
         return;
      }

      this.colorParams = new RayPicker(frames.get(0), frames.get(1), frames.get(2), frames.get(3), frames.get(4), frames.get(5), frames.get(6));
      this.frame = new ScriptValue(frameScript);
   }

   // Each entry is a header (key in bits 5-15, value count in bits 0-4) followed by its values.
   public static IntList fillSpan(short[] data, int index) {
      // The shared scratchRange is returned, valid only until the next fillSpan or fillSpanScaled
      // call.
      scratchRange.clear();

      for(int i = 0; i < data.length; ++i) {
         int span = data[i] >>> 5 & 2047;
         int offset = data[i] & 31;
         if(span > index) {
            break;
         }

         if(span < index) {
            // Entries must ascend by key. Skipping a smaller key's values lets the increment land
            // on the next header: data {98, 7, 8, 161, 9} with index 5 skips key 3 and returns
            // [9].
            i += offset;
         } else {
            for(int j = 0; j < offset; ++j) {
               scratchRange.add(data[i + j + 1]);
            }
            break;
         }
      }

      return scratchRange;
   }

   public static IntList fillSpanScaled(short[] data, int scale, int opacity) {
      scratchRange.clear();

      for(int i = 0; i < data.length; ++i) {
         int span = data[i] >>> 5 & 2047;
         int offset = data[i] & 31;
         // Entries here hold count*opacity values. A smaller non-matching key is skipped, and a
         // larger one steps back by count*opacity before copying; within the last opacity+1
         // shorts, the copy starts at the current position.
         if(span != scale && i < data.length - opacity - 1) {
            if(span < scale) {
               i += offset * opacity;
               continue;
            }

            i -= offset * opacity;
         }

         for(int j = 0; j < offset * opacity; ++j) {
            scratchRange.add(data[i + j + 1]);
         }
         break;
      }

      return scratchRange;
   }

   public IntList lookupRange(int colorIndex, int step) {
      return emptyRange;
   }

   public static void triggerKeyCommand(short[] data, int keyCode) {
      // With OS setting 1, codes shift down by one, and a code that becomes negative plays
      // nothing.
      if(Config.getInt("OS") == 1) {
         --keyCode;
         if(keyCode < 0) {
            return;
         }
      }

      if(RenderState.getCurrentGame().getOwner().getEnvironment().volume <= 0) {
         return;
      }

      // data holds key, effect pairs; only the first matching key plays.
      for(int i = 0; i < data.length; i += 2) {
         if(data[i] == keyCode) {
            MusicTrack.playEffect(data[i + 1]);
            break;
         }
      }

   }

   public static int getDisplayScale() {
      return RenderState.getCurrentGame().getOwner().getEnvironment().priority;
   }

   public float getOffsetX(int colorIndex) {
      IntList frames = this.selectFrames(colorIndex, 0);
      if(frames.size() < 1) {
         return 0.0F;
      } else {
         int length = frames.size();
         // Lengths that are multiples of 7 give twice entry 5; others use entry 4.
         return length % 7 == 0?(float)(2 * frames.get(5)):(float)frames.get(4);
      }
   }

   public float getScaledWidth(int colorIndex) {
      IntList frames = this.selectFrames(colorIndex, 0);
      if(frames.size() < 1) {
         return 0.0F;
      } else {
         int length = frames.size();
         // Lengths that are multiples of 7 give twice the larger of entries 4 and 6 (3 and 5 give
         // 10); others use entry 3.
         return length % 7 == 0?(float)(Math.max(frames.get(4), frames.get(6)) * 2):(float)frames.get(3);
      }
   }

   public int getLayerIndex() {
      return this.layerIndex;
   }

   public int getFrameCount() {
      return this.frameCount;
   }

   public int getFrameIndex() {
      // Looping wraps by frameCount, so 13 with 5 frames gives 3; frameCount must be non-zero when
      // looping is set.
      return this.looping?this.frameIndex % this.frameCount:this.frameIndex;
   }

   public void setLayerIndex(int layerIndex) {
      this.layerIndex = layerIndex;
   }

   public void setFrameIndex(int frameIndex) {
      this.frameIndex = frameIndex;
   }

   public void setRenderOrder(int order) {
      this.renderOrder = order;
   }

   public void clearFrameData() {
      this.colorParams = null;
      this.frame = null;
   }

   public abstract void tint(float red, float green, float blue);

   public static void releaseAll() {
      // Serials restart from 0, and emptyFrame keeps its nine slots, with each non-null value
      // cleared through setNull.
      instanceCount = 0;
      emptyRange.clear();
      scratchRange.clear();
      ObjectList list = emptyFrame.getArray();

      for(int i = 0; i < list.size(); ++i) {
         ScriptValue val = (ScriptValue)list.get(i);
         if(val != null) {
            val.setNull();
         }
      }

   }

   public void attachTo(ScriptValue sv, String key) {
      this.parent = sv;
      this.name = key;
   }

   public void setReplacements(ObjectList replacements) {
      this.replacements = replacements;
      if(replacements != null) {
         for(int i = 0; i < replacements.size(); ++i) {
            ((Replacement)((ScriptValue)replacements.get(i)).getObject()).baseIndex = this.baseIndex;
         }
      }

   }

   public void setEnabled(boolean flag) {
      this.enabled = flag;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public int stepForScale(int scale) {
      if(!this.active) {
         return -1;
      } else {
         // Same bucketing as resolveRange; -1 means inactive or unchanged, so 250 then 299 give 2
         // then -1.
         int currentStep = (int)((float)scale * 0.01F);
         if(this.lastScale != currentStep) {
            this.lastScale = currentStep;
            return currentStep;
         } else {
            return -1;
         }
      }
   }

   static {
      ObjectList list = new ObjectList();

      for(int i = 0; i < 9; ++i) {
         list.add(new ScriptValue());
      }

      emptyFrame.setArray(list);
      instanceCount = 0;
   }
}
