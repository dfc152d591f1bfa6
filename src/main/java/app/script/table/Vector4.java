/*
 * Mutable float 4-vector; set and the other operations change this and return it.
 */
package app.script.table;

/**
 * Homogeneous 4D vector.
 */
public class Vector4 {
    public float x, y, z, w;

    public Vector4() {
    }

    public Vector4 set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    /**
     * Divides x, y and z by w.
     */
    public Vector4 homogenize() {
        // w itself stays unchanged: (2, 4, 6, 2) becomes (1, 2, 3, 2). A w of 0 gives infinities
        // or NaN.
        return set(x / w, y / w, z / w, w);
    }

    public Vector4 subtract(Vector4 v) {
        return set(x - v.x, y - v.y, z - v.z, w - v.w);
    }
}
