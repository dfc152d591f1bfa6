/*
 * Reusable record of one draw: transform, buffer offsets and counts, source rectangle, position,
 * scale, rotation, texture, blend and sort data. Renderer keeps a ring of these and hands them out
 * through nextCommand, so instances are recycled across draws. reset releases the object
 * references, and copyFrom duplicates a whole command.
 */
package app.render;

import app.script.table.Matrix4;

public final class RenderCommand {
   /**
    * copyFrom updates this instance through set rather than replacing the reference.
    */
   public Matrix4 transform = new Matrix4();
   public EffectState batch;
   public float[] matrix;
   public int sortKey;
   public boolean hasMatrix;
   public boolean transparent;
   public int vertexOffset;
   public boolean needsUpdate;
   public int vertexCount;
   public int indexOffset;
   public Object target;
   public boolean visible;
   public boolean blended;
   public Object userData;
   public Object owner;
   public float posX;
   public float posY;
   public float sizeX;
   public float sizeY;
   public float scaleX;
   public float scaleY;
   public int srcX;
   public int srcY;
   public int srcW;
   public int srcH;
   public int frameIndex;
   public boolean clipped;
   public int textureId;
   public int blendMode;
   public int depthLevel;
   public float rotation;
   public int colorIndex;
   public int shaderIndex;

   /**
    * Drops only the four object references, so pooled commands don't keep batches, targets or
    * owners reachable; numeric and flag fields keep their old values.
    */
   public void reset() {
      this.batch = null;
      this.target = null;
      this.userData = null;
      this.owner = null;
   }

   public void copyFrom(RenderCommand other) {
      this.transform.set(other.transform);
      this.batch = other.batch;
      // The array itself is shared, so later writes to it show through both commands.
      this.matrix = other.matrix;
      this.sortKey = other.sortKey;
      this.hasMatrix = other.hasMatrix;
      this.transparent = other.transparent;
      this.vertexOffset = other.vertexOffset;
      this.needsUpdate = other.needsUpdate;
      this.vertexCount = other.vertexCount;
      this.indexOffset = other.indexOffset;
      this.target = other.target;
      this.visible = other.visible;
      this.blended = other.blended;
      this.userData = other.userData;
      this.owner = other.owner;
      this.posX = other.posX;
      this.posY = other.posY;
      this.sizeX = other.sizeX;
      this.sizeY = other.sizeY;
      this.scaleX = other.scaleX;
      this.scaleY = other.scaleY;
      this.srcX = other.srcX;
      this.srcW = other.srcW;
      this.srcY = other.srcY;
      this.srcH = other.srcH;
      this.frameIndex = other.frameIndex;
      this.clipped = other.clipped;
      this.textureId = other.textureId;
      this.blendMode = other.blendMode;
      this.depthLevel = other.depthLevel;
      this.rotation = other.rotation;
      this.colorIndex = other.colorIndex;
      this.shaderIndex = other.shaderIndex;
   }

   @Override
   public String toString() {
      // Sort key and target only, e.g. 5:null for an unset target.
      return this.sortKey + ":" + this.target;
   }
}
