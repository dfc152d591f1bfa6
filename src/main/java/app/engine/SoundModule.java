/*
 * Loads modules that list Material layers plus optional skeleton, mesh and event names, caches
 * them by path in a 256 KiB MemoryBuffer, and draws them through the mesh. The three draw methods
 * share one pattern: an optional scale step bracketed by endPass and endLayer, a visibility test,
 * then applyFrame, which fills the static activeLayers and timeOffset that mesh.draw reads right
 * after. Because activeLayers, timeOffset and scratch are static, each draw must use them before
 * the next applyFrame or getIndex overwrites them. The mesh comes from soundName and the skeleton
 * from baseName, and both are looked up again on every call.
 */
package app.engine;

import app.ResourceLoader;
import app.render.HashPath;
import app.render.ManagedBlock;
import app.render.Material;
import app.render.ModuleCache;
import app.render.Mesh;
import app.render.MemoryBuffer;
import app.render.Replacement;
import app.render.ScriptValue;
import app.render.Skeleton;
import app.render.Sprite;
import app.script.table.BoundedMap;
import app.script.table.IntList;
import app.script.table.ObjectList;
import app.script.table.Position;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

public final class SoundModule implements ManagedBlock {
   public String key;
   public int lastUsed;
   public Material[] layers;
   public String baseName;
   public String soundName;
   public String eventName;
   public int memorySize;
   public static float timeOffset;
   public static MemoryBuffer moduleBuffer;
   public static Material[] activeLayers;
   public static Position scratch;

   static {
      moduleBuffer = new MemoryBuffer("module", 262144, 262144);
      MemoryManager.registerEntry(moduleBuffer);
      activeLayers = new Material[16];
      scratch = new Position();
   }

   public SoundModule(String path) {
      try {
         DataInputStream input = new DataInputStream(new BufferedInputStream(ResourceLoader.openStream(path)));
         // The file starts with a short layer count and then each Material, followed by a
         // flag-and-UTF pair for baseName and another for soundName.
         this.layers = new Material[input.readShort()];

         for(int index = 0; index < this.layers.length; ++index) {
            int before = input.available();
            this.layers[index] = new Material(input);
            // Each layer's size is the drop in available bytes while it is parsed; 1000 before and
            // 760 after counts 240.
            this.memorySize += before - input.available();
         }

         if (input.readBoolean()) {
            this.baseName = input.readUTF();
         }

         if (input.readBoolean()) {
            this.soundName = input.readUTF();
         }

         // The event-name pair at the end of the file is optional; when no bytes remain, eventName
         // stays null.
         if (input.available() > 0 && input.readBoolean()) {
            this.eventName = input.readUTF();
         }

         // A fixed 128 bytes is added to the layer data, and the total is charged to MemoryManager
         // here in the constructor, so only dispose returns it.
         this.memorySize += 128;
         input.close();
         this.key = path;
         MemoryManager.allocate(this.memorySize);
      } catch (Exception e) {
         e.printStackTrace(System.out);
         throw new EngineException("Don't load module " + path, e);
      }
   }

   public static SoundModule acquire(String path) {
      // Lookup is by path string, because equals accepts a bare String and compares hash codes.
      SoundModule module = (SoundModule)moduleBuffer.find(path);
      if (module == null) {
         module = new SoundModule(path);
         moduleBuffer.add(module);
      }

      module.lastUsed = GameLoop.getRestartCount();
      return module;
   }

   public static void clearCache() {
      moduleBuffer.clear();
      // Also clears the mesh-module and skeleton caches that the draw methods read from.
      ModuleCache.clearCache();
      Skeleton.clearCache();
   }

   @Override
   public boolean isEvictable() {
      return this.lastUsed < GameLoop.getRestartCount();
   }

   @Override
   public int size() {
      return this.memorySize;
   }

   public final int getIndex(Mesh mesh, Skeleton skeleton, int animation, int frame) {
      // Without secondary indices or a skeleton the result is -1, the same index drawAt passes;
      // otherwise the skeleton writes a position into the shared scratch, and its x is truncated
      // to an int.
      if (mesh.getSecondaryIndices() != null && skeleton != null) {
         skeleton.computeModulePosition(animation, frame, scratch);
         return (int)scratch.x;
      } else {
         return -1;
      }
   }

   @Override
   public void dispose() {
      this.layers = null;
      this.baseName = null;
      this.soundName = null;
      MemoryManager.returnMemory(this.memorySize);
      this.memorySize = 0;
   }

   public IntList getFrame(int animation, int frame) {
      Skeleton skeleton = this.getGraphicBank();
      return skeleton != null ? skeleton.getFrameSet(animation, frame) : this.getSoundBank().getSurface(0);
   }

   @Override
   public boolean equals(Object other) {
      String otherKey = other instanceof SoundModule ? ((SoundModule)other).key : (String)other;
      // Keys are compared by hashCode alone, which matches hashCode below.
      return this.key.hashCode() == otherKey.hashCode();
   }

   public void drawAt(float scaleX, float scaleY, float scaleZ, int time, ObjectList replacements) {
      if (RenderState.canRender()) {
         boolean scaled;
         scaleCheck: {
            // In automated test mode the time is forced to 0 so the frame timing is fixed.
            if (RenderState.autoTest) {
               time = 0;
            }

            // An all-zero scale means no scaling; any nonzero component ends the current pass and
            // pushes a scale matrix, which endLayer closes on both the hidden path and the drawn
            // path.
            if (scaleX == 0.0F && scaleY == 0.0F && scaleZ == 0.0F) {
               scaled = false;
               break scaleCheck;
            }

            scaled = true;
         }

         if (scaled) {
            RenderState.endPass();
            RenderState.scaleMatrix(scaleX, scaleY, scaleZ);
         }

         // A layer-0 material of type 3 skips the mesh visibility test.
         boolean alwaysVisible = this.layers[0].type == 3;
         Mesh mesh = this.getSoundBank();
         boolean visible = false;
         if (alwaysVisible || mesh.isVisible((float[])null, -1)) {
            visible = true;
         }

         if (!visible) {
            if (scaled) {
               RenderState.endLayer();
            }

         } else {
            // Type 1 layers refresh the mesh distances from its own indices, since drawAt has no
            // pose.
            if (this.layers[0].type == 1) {
               mesh.updateDistance((float[])null, mesh.getIndices());
            }

            this.applyFrame(replacements, time);
            mesh.draw(-1, (float[])null, activeLayers, timeOffset);
            if (scaled) {
               RenderState.endLayer();
            }

         }
      }
   }

   @Override
   public int hashCode() {
      return this.key.hashCode();
   }

   public void drawNamed(int animation, int frame, float scaleX, float scaleY, float scaleZ, HashPath path, int time, ObjectList replacements, ScriptValue target, String name) {
      if (RenderState.canRender()) {
         boolean scaled;
         scaleCheck: {
            if (scaleX == 0.0F && scaleY == 0.0F && scaleZ == 0.0F) {
               scaled = false;
               break scaleCheck;
            }

            scaled = true;
         }

         if (scaled) {
            RenderState.endPass();
            RenderState.scaleMatrix(scaleX, scaleY, scaleZ);
         }

         boolean alwaysVisible = this.layers[0].type == 3;
         Mesh mesh = this.getSoundBank();
         boolean visible = false;
         if (alwaysVisible || mesh.isVisible((float[])null, -1)) {
            visible = true;
         }

         if (!visible) {
            if (scaled) {
               RenderState.endLayer();
            }

         } else {
            Skeleton skeleton = this.getGraphicBank();
            // automated tests pin multi-frame looping animations to their first frame
            if (RenderState.autoTest && skeleton != null && skeleton.isLooping(animation) && skeleton.getModuleLength(animation) > 1) {
               time = 0;
               frame = 0;
            }

            float[] pose = null;
            if (skeleton != null) {
               // The pose for this animation frame feeds both the distance update and the draw.
               pose = skeleton.getPose(animation, frame);
            }

            if (this.layers[0].type == 1) {
               mesh.updateDistance(pose, skeleton != null ? skeleton.getRootData() : mesh.getIndices());
            }

            this.applyFrame(replacements, time);
            mesh.draw(this.getIndex(mesh, skeleton, animation, frame), pose, activeLayers, timeOffset);
            // Events are rendered through the skeleton only when the module has an event name.
            if (skeleton != null && this.eventName != null) {
               skeleton.render(this.eventName, animation, frame, path, time, replacements, target, name);
            }

            if (scaled) {
               RenderState.endLayer();
            }

         }
      }
   }

   public void drawPlaced(int animation, int frame, int targetAnimation, int targetFrame, float blend, float scaleX, float scaleY, float scaleZ, HashPath path, int time, ObjectList replacements, ScriptValue target, String name) {
      if (RenderState.canRender()) {
         boolean scaled;
         scaleCheck: {
            if (scaleX == 0.0F && scaleY == 0.0F && scaleZ == 0.0F) {
               scaled = false;
               break scaleCheck;
            }

            scaled = true;
         }

         if (scaled) {
            RenderState.endPass();
            RenderState.scaleMatrix(scaleX, scaleY, scaleZ);
         }

         boolean alwaysVisible = this.layers[0].type == 3;
         Mesh mesh = this.getSoundBank();
         boolean visible = false;
         if (alwaysVisible || mesh.isVisible((float[])null, -1)) {
            visible = true;
         }

         if (!visible) {
            if (scaled) {
               RenderState.endLayer();
            }

         } else {
            Skeleton skeleton = this.getGraphicBank();
            // automated tests pin multi-frame looping animations to their first frame
            if (RenderState.autoTest && skeleton != null && skeleton.isLooping(animation) && skeleton.getModuleLength(animation) > 1) {
               targetFrame = 0;
               frame = 0;
               time = 0;
            }

            float[] pose = null;
            if (skeleton != null) {
               // The pose blends from animation and frame toward targetAnimation and targetFrame
               // by blend, while the draw index and events below use the target pair.
               pose = skeleton.updatePose(animation, frame, targetAnimation, targetFrame, blend);
            }

            if (this.layers[0].type == 1) {
               mesh.updateDistance(pose, skeleton != null ? skeleton.getRootData() : mesh.getIndices());
            }

            this.applyFrame(replacements, time);
            mesh.draw(this.getIndex(mesh, skeleton, targetAnimation, targetFrame), pose, activeLayers, timeOffset);
            if (skeleton != null && this.eventName != null) {
               skeleton.render(this.eventName, targetAnimation, targetFrame, path, time, replacements, target, name);
            }

            if (scaled) {
               RenderState.endLayer();
            }

         }
      }
   }

   public void collectAssets(BoundedMap assets, ObjectList replacements) {
      // Gathers the texture names in each layer's five slots, then skeleton data for the event
      // name, then the mesh; each asset is added only when the map lacks it.
      for(int index = 0; index < this.layers.length; ++index) {
         Material layer = this.layers[index];

         for(int slot = 0; slot < 5; ++slot) {
            this.collectName(layer.textureNames[slot], assets);
         }
      }

      Skeleton skeleton = this.getGraphicBank();
      if (skeleton != null) {
         skeleton.getLocalTransform(this.eventName, assets);
      }

      if (this.soundName != null && !assets.containsKey(this.soundName)) {
         Mesh mesh = Mesh.acquire(this.soundName);
         assets.put(this.soundName, mesh);
      }

   }

   public final void applyFrame(ObjectList replacements, int time) {
      // A FramesPerSecond of 0 makes the division below give infinity or NaN rather than throw.
      double fps = (double)Config.getInt("FramesPerSecond");
      boolean replaced = false;
      double elapsed = 0.0D;
      if (replacements != null) {
         // the first replacement that applies to this module overrides the matching layers
         for(int index = 0; index < replacements.size(); ++index) {
            Replacement replacement = (Replacement)((ScriptValue)replacements.get(index)).getObject();
            if (replacement.sourceFrame != null && (replacement.fromName == null || this.key.hashCode() == replacement.fromName.hashCode())) {
               replaced = true;
               // Time is measured from the replacement's baseIndex, so a replacement based at 200
               // that is drawn at time 260 gives 60.
               elapsed = (double)(time - replacement.baseIndex);

               for(int layer = 0; layer < this.layers.length; ++layer) {
                  activeLayers[layer] = this.layers[layer];
                  // Only layers whose name passes the token lists get a pipeline copy overlaid
                  // with the replacement's fields; the other layers draw from the cached Material
                  // itself.
                  if (this.isAllowed(activeLayers[layer].name, replacement.fromTokens, replacement.toTokens)) {
                     Material copy = RenderState.getPipelineBounds();
                     copy.copyFrom(this.layers[layer]);
                     copy.readFields(replacement.sourceFrame);
                     activeLayers[layer] = copy;
                  }
               }
               break;
            }
         }
      }

      if (!replaced) {
         // Without a replacement, every layer is copied into a pipeline material, so
         // resolveTextures below runs on the copies rather than on the cached layers.
         for(int layer = 0; layer < this.layers.length; ++layer) {
            activeLayers[layer] = this.layers[layer];
            Material copy = RenderState.getPipelineBounds();
            copy.copyFrom(this.layers[layer]);
            activeLayers[layer] = copy;
         }

         elapsed = (double)time;
      }

      // timeOffset is elapsed times about 0.01 divided by the frame rate: time 300 at 30 frames
      // per second gives 0.1.
      timeOffset = (float)(elapsed * 0.009999999776482582D / fps);

      for(int layer = 0; layer < this.layers.length; ++layer) {
         activeLayers[layer].resolveTextures();
      }

   }

   public final void collectName(String name, BoundedMap assets) {
      // Only names that contain a dot are treated as texture files, and each one is obtained once
      // per map.
      if (name != null && !assets.containsKey(name) && name.indexOf('.') >= 0) {
         assets.put(name, TextureImage.obtain(name));
      }
   }

   public final boolean isAllowed(String name, String[] included, String[] excluded) {
      int index;
      // An excluded list takes precedence: when it is present, included is ignored and any name
      // not excluded passes. Only when excluded is null does included act as an allow list, and
      // with both null every name passes. Names match by hashCode.
      if (excluded != null) {
         for(index = 0; index < excluded.length; ++index) {
            if (name.hashCode() == excluded[index].hashCode()) {
               return false;
            }
         }

         return true;
      } else if (included != null) {
         for(index = 0; index < included.length; ++index) {
            if (name.hashCode() == included[index].hashCode()) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   public Mesh getSoundBank() {
      // Returns null when no mesh name is set; the draw methods use the result without a null
      // check, so a drawn module needs a soundName.
      return this.soundName != null ? Mesh.acquire(this.soundName) : null;
   }

   public IntList findFrame(int animation, int frame) {
      Skeleton skeleton = this.getGraphicBank();
      return skeleton != null ? skeleton.getStrip(animation, frame) : Sprite.emptyRange;
   }

   public String getEventName() {
      if (this.eventName != null) {
         return this.eventName;
      } else {
         // Without an explicit event name, the skeleton's default name is used, or null when there
         // is no baseName.
         return this.baseName != null ? this.getGraphicBank().getDefaultName() : null;
      }
   }

   public Skeleton getGraphicBank() {
      return this.baseName != null ? Skeleton.loadSkeleton(this.baseName) : null;
   }
}
