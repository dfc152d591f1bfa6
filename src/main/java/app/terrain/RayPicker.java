/*
 * Records pickable shapes while drawing and later finds which one lies under the mouse. A caller
 * stages a shape and an item with setPending. When commit gets the same key object, the pair is
 * stored in a pooled PickEntry with the current render matrix and a frame stamp. pick builds a ray
 * from the screen point, runs intersect on every entry stamped with the requested frame, collects
 * all hits in hits and returns the item with the smallest squared hit length. resolveContact
 * separately checks whether a sphere or box described in an IntList is visible under the current
 * transform; all scratch state is static and shared.
 */
package app.terrain;

import app.engine.GameLoop;
import app.engine.RenderState;
import app.render.ScriptValue;
import app.script.table.IntList;
import app.script.table.ObjectList;
import app.script.table.Matrix4;
import app.script.table.Vector3;

public final class RayPicker {

    /**
     * One pooled record holding the shape owner, the picked item, the render matrix at commit time
     * and the frame stamp that pick compares.
     */
    public static class PickEntry {
        public Matrix4 transform = new Matrix4();
        public RayPicker owner;
        public ScriptValue item;
        public int expiry;

        public PickEntry() {
        }

        public PickEntry init(RayPicker owner, ScriptValue item) {
            transform.set(RenderState.getMatrix());
            this.owner = owner;
            this.item = item;
            // The stamp is the frame key divided by 100 with integer division, so keys 1200 to
            // 1299 all give 12; pick must be given a value on this scale.
            expiry = RenderState.getFrameKey() / 100;
            return this;
        }

        /**
         * Drops the references but keeps transform and expiry, which the next init overwrites.
         */
        public void reset() {
            owner = null;
            item = null;
        }
    }

    /**
     * 0 is a world-space box built around the transformed center, 1 a sphere and 2 a box tested in
     * local space; any other value never hits.
     */
    public int shape;
    /**
     * Used as the shape's local center by every case of intersect.
     */
    public Vector3 halfExtents;
    /**
     * radius, height and slope serve as half extents in cases 0 and 2; case 1 uses radius alone as
     * the sphere radius.
     */
    public float radius;
    public float height;
    public float slope;

    /**
     * Starts with 64 entries and doubles when a frame commits more before clear.
     */
    public static PickEntry[] entryPool = new PickEntry[64];
    /**
     * Number of entries in use at the front of entryPool.
     */
    public static int entryCount;
    /**
     * Staged shape, item and key waiting for commit; cleared after a successful commit or by
     * resetPending.
     */
    public static RayPicker pendingOwner;
    public static ScriptValue pendingSource;
    public static Object pendingTag;
    /**
     * Scratch shared by intersect, pick and resolveContact; each call overwrites it.
     */
    public static Vector3 hitPoint = new Vector3();
    public static Vector3 tmpDirection = new Vector3();
    public static Vector3 tmpOffset = new Vector3();
    public static Vector3 lastDelta = new Vector3();
    public static Ray tmpRay = new Ray();
    public static Matrix4 tmpMatrix = new Matrix4();
    public static Matrix4 tmpInverse = new Matrix4();
    public static Ray localRay = new Ray();
    public static ScriptValue hits = new ScriptValue();

    static {
        for (int i = 0; i < entryPool.length; i++) {
            entryPool[i] = new PickEntry();
        }
    }

    public RayPicker(int sourceShape, float x, float y, float z, float radius, float height, float slope) {
        shape = sourceShape;
        halfExtents = new Vector3(x, y, z);
        this.radius = radius;
        this.height = height;
        this.slope = slope;
    }

    public final float lengthSquared(Vector3 vec) {
        float x = vec.x, y = vec.y, z = vec.z;
        return (x * x + y * y + z * z);
    }

    // Returns the squared length of the hit point, or 0 when the ray misses.
    public final float intersect(Ray ray, Matrix4 matrix) {
        // Length of the (m01, m11, m21) column, used as the single scale factor for every size, so
        // a non-uniform scale is reduced to this one value.
        float matrixScale = (float) Math.sqrt(matrix.m01 * matrix.m01 + matrix.m11 * matrix.m11 + matrix.m21 * matrix.m21);
        int hitCount;
        switch (shape) {
            case 0:
                matrix.transformPoint(tmpDirection.set(halfExtents));
                // tmpOffset becomes the rotated unit Y axis, and its y and z parts set the box's
                // vertical half size v0.
                matrix.rotateVector(tmpOffset.set(0f, 1f, 0f));
                float v0 = height * tmpOffset.y + slope * tmpOffset.z;
                float v1 = height * matrixScale;
                // The center moves up by half the difference between v0 and the scaled height;
                // with an identity matrix v0 equals v1 and it stays put.
                tmpDirection.y += (v0 - v1) / 2f;
                hitCount = ray.intersectBox(tmpDirection, radius * matrixScale, v0, slope * matrixScale, hitPoint);
                break;
            case 1:
                matrix.transformPoint(tmpDirection.set(halfExtents));
                hitCount = ray.intersectSphere(tmpDirection, radius * matrixScale, hitPoint);
                break;
            case 2:
                Ray raySnapshot = buildLocalRay(ray, matrix);
                // The local ray is tested against the untransformed box, so the hit comes out in
                // the shape's own coordinates.
                hitCount = raySnapshot.intersectBox(halfExtents, radius, height, slope, hitPoint);
                if (hitCount > 0) {
                    // The hit point comes back in local units, so it is multiplied by the scale.
                    hitPoint.scale(matrixScale);
                }
                break;
            default:
                hitCount = -1;
        }
        // A hit exactly at (0,0,0) also returns 0, which pick treats as a miss.
        return hitCount > 0 ? lengthSquared(hitPoint) : 0f;
    }

    /**
     * Brings the ray into the shape's space through the inverse of matrix. It returns the static
     * localRay, which the next call overwrites.
     */
    public final Ray buildLocalRay(Ray ray, Matrix4 matrix) {
        tmpInverse.set(matrix);
        localRay.copyFrom(ray);
        tmpInverse.inverse();
        tmpInverse.transformPoint(localRay.origin);
        tmpInverse.rotateVector(localRay.direction);
        localRay.direction.normalize();
        return localRay;
    }

    public static void clear() {
        // Only the used slots are reset; pooled objects stay allocated for reuse.
        for (int i = 0; i < entryCount; i++) {
            entryPool[i].reset();
        }
        entryCount = 0;
    }

    public static void commit(Object key) {
        // The key is compared by identity, so commit succeeds only for the exact object given to
        // setPending; on any early return the pending state is kept.
        if (pendingOwner == null || pendingTag != key) {
            return;
        }
        if (!RenderState.canRender()) {
            return;
        }
        // A full pool doubles, e.g. 64 to 128, and only the new half is filled with fresh entries.
        if (entryCount == entryPool.length) {
            entryPool = java.util.Arrays.copyOf(entryPool, entryCount * 2);
            for (int i = entryCount; i < entryPool.length; i++) {
                entryPool[i] = new PickEntry();
            }
        }
        PickEntry entry = entryPool[entryCount++];
        entry.init(pendingOwner, pendingSource);
        resetPending();
    }

    public static ScriptValue pick(int frame, int mouseX, int mouseY) {
        tmpMatrix.setIdentity();
        // A new list replaces the previous hits on each call, so getHits reflects only the latest
        // pick.
        hits.setArray(new ObjectList());
        // With an identity projection, the layer matrix alone maps world to screen for the
        // unproject.
        tmpRay.setupFromScreen(RenderState.getLayerMatrix(), tmpMatrix, GameLoop.getScreenSize(), mouseX, mouseY);
        float bestDepth = Float.MAX_VALUE;
        ScriptValue bestItem = null;
        for (int idx = 0; idx < entryCount; idx++) {
            PickEntry entry = entryPool[idx];
            // Entries with other frame stamps stay in the pool but are skipped.
            if (entry.expiry == frame) {
                float depth = entry.owner.intersect(tmpRay, entry.transform);
                if (depth > 0f) {
                    hits.append(entry.item);
                    // Picks the nearest by squared hit length, and ties keep the earlier entry.
                    // The result is null when nothing is hit.
                    if (depth < bestDepth) {
                        bestDepth = depth;
                        bestItem = entry.item;
                    }
                }
            }
        }
        return bestItem;
    }

    public static void resetPending() {
        pendingOwner = null;
        pendingSource = null;
        pendingTag = null;
    }

    public static boolean resolveContact(IntList data) {
        Matrix4 layerMatrix = RenderState.getTransformedMatrix();
        // lastDelta holds the per-axis scale; if any axis is near zero the shape has collapsed and
        // is reported as not visible.
        layerMatrix.getScale(lastDelta);

        if (lastDelta.x < 0.0001f || lastDelta.y < 0.0001f || lastDelta.z < 0.0001f) {
            return false;
        }

        // data holds [0] kind and [1..3] local center, then [4] radius for kind 1 or [4..6] box
        // size for any other kind.
        tmpDirection.set(data.get(1), data.get(2), data.get(3));
        layerMatrix.transformPoint(tmpDirection);
        boolean visible;
        if (data.get(0) == 1) {
            // The radius scales by the largest axis: scales (2,1,3) and radius 5 give 15.
            float worldScale = Math.max(Math.max(lastDelta.x, lastDelta.y), lastDelta.z);
            visible = RenderState.isBoundsVisible(tmpDirection, data.get(4) * worldScale);
        } else {
            tmpOffset.set(data.get(4), data.get(5), data.get(6));
            // The box size is scaled per axis instead.
            tmpOffset.x *= lastDelta.x;
            tmpOffset.y *= lastDelta.y;
            tmpOffset.z *= lastDelta.z;
            visible = RenderState.isRectVisible(tmpDirection, tmpOffset);
        }
        return visible;
    }

    public static void setPending(RayPicker shape, ScriptValue source, Object key) {
        pendingOwner = shape;
        pendingSource = source;
        pendingTag = key;
    }

    public static ScriptValue getHits() {
        return hits;
    }

}
