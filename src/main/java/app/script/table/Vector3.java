/*
 * Mutable 3D float vector, with chainable in-place operations. Every method computes its new
 * values from the old ones before set writes them, so the argument may be this. The second names
 * (copyFrom, subtract, dotProduct) run the same code as set, sub and dot.
 */
package app.script.table;

/**
 * 3D vector. The changing methods work in place and return this, so calls chain.
 */
public class Vector3 {
    public float x, y, z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public Vector3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3 set(Vector3 v) {
        return set(v.x, v.y, v.z);
    }

    public Vector3 copyFrom(Vector3 v) {
        return set(v);
    }

    public Vector3 add(Vector3 v) {
        return set(x + v.x, y + v.y, z + v.z);
    }

    public Vector3 sub(Vector3 v) {
        return set(x - v.x, y - v.y, z - v.z);
    }

    public Vector3 subtract(Vector3 v) {
        return sub(v);
    }

    public Vector3 scale(float s) {
        return set(x * s, y * s, z * s);
    }

    /**
     * A zero vector stays zero.
     */
    public Vector3 normalize() {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        // For (0, 3, 4), len is 5 and the result is (0, 0.6, 0.8).
        return len == 0 ? this : scale(1 / len);
    }

    /**
     * this = this x v.
     */
    public Vector3 cross(Vector3 v) {
        // (1, 0, 0) cross (0, 1, 0) gives (0, 0, 1); crossing a vector with itself gives zero.
        return set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    /**
     * Returns a plain float and leaves both vectors unchanged.
     */
    public float dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public float dotProduct(Vector3 v) {
        return dot(v);
    }
}
