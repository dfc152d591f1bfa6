/*
 * Keeps a running maximum: update raises farthest only when given a larger extent.
 */
package app.render;

/**
 * The largest extent of the meshes a game thread has drawn with depth testing at quality 0.
 */
public final class DistanceTracker {
    public int farthest;

    public void update(int extent) {
        if (extent > farthest) farthest = extent;
    }
}
