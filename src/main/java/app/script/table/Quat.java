/*
 * Mutable float quaternion used for rotations. It can be built from an axis and angle or from
 * Euler angles in degrees, blended with slerp, and written into a Matrix4's rotation part. Every
 * setter returns this for chaining.
 */
package app.script.table;

/**
 * Rotation quaternion (x, y, z, w), w the scalar part.
 */
public class Quat {
    /**
     * w defaults to 1, so a new Quat is the identity rotation.
     */
    public float x, y, z, w = 1;

    public Quat() {
    }

    public Quat set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Quat copyFrom(Quat q) {
        return set(q.x, q.y, q.z, q.w);
    }

    /**
     * Rotation by angle radians about the axis (x, y, z), which need not be of unit length.
     */
    public Quat setFromAxisAngle(float angle, float x, float y, float z) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        // With no axis to turn about, the result is the identity.
        if (len == 0) return set(0, 0, 0, 1);
        // Dividing by len makes the axis unit length. For angle π about (0, 0, 2): len is 2, s =
        // sin(π/2) / 2 = 0.5, giving (0, 0, 1, 0).
        float s = (float) Math.sin(angle / 2) / len;
        return set(x * s, y * s, z * s, (float) Math.cos(angle / 2));
    }

    /**
     * Angles in degrees about x, y and z, applied as Rz * Ry * Rx like Matrix4.setEulerAngles.
     */
    public Quat setEuler(float ax, float ay, float az) {
        // Quaternions use half the rotation angle, so each angle is halved after conversion to
        // radians.
        double hx = Math.toRadians(ax) / 2, hy = Math.toRadians(ay) / 2, hz = Math.toRadians(az) / 2;
        double cx = Math.cos(hx), sx = Math.sin(hx), cy = Math.cos(hy), sy = Math.sin(hy), cz = Math.cos(hz), sz = Math.sin(hz);
        return set((float) (sx * cy * cz - cx * sy * sz), (float) (cx * sy * cz + sx * cy * sz),
                (float) (cx * cy * sz - sx * sy * cz), (float) (cx * cy * cz + sx * sy * sz));
    }

    /**
     * Moves this toward end by t (0 keeps this, 1 gives end) along the shorter arc.
     */
    public Quat slerp(Quat end, float t) {
        float ex = end.x, ey = end.y, ez = end.z, ew = end.w;
        float cos = x * ex + y * ey + z * ez + w * ew;
        // q and -q are the same rotation; flipping end when the dot product is negative makes the
        // blend take the arc under 180 degrees.
        if (cos < 0) {
            cos = -cos;
            ex = -ex;
            ey = -ey;
            ez = -ez;
            ew = -ew;
        }
        float a = 1 - t, b = t;
        // At 0.9995 or above the two are nearly equal and sin(angle) is near zero, so the plain
        // linear weights 1 - t and t are kept to avoid dividing by it.
        if (cos < 0.9995f) {
            float angle = (float) Math.acos(cos);
            float sin = (float) Math.sin(angle);
            a = (float) Math.sin(a * angle) / sin;
            b = (float) Math.sin(b * angle) / sin;
        }
        set(a * x + b * ex, a * y + b * ey, a * z + b * ez, a * w + b * ew);
        // Renormalizes because linear weights and float error leave the length slightly off 1.
        float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        return set(x / len, y / len, z / len, w / len);
    }

    /**
     * Writes the rotation into m00..m22 only; translation and the bottom row stay.
     */
    public void toMatrix(Matrix4 m) {
        // Assumes a unit quaternion; the identity (0, 0, 0, 1) yields 1 on the diagonal and 0
        // elsewhere.
        float xx = x * x, yy = y * y, zz = z * z, xy = x * y, xz = x * z, yz = y * z, wx = w * x, wy = w * y, wz = w * z;
        m.m00 = 1 - 2 * (yy + zz);
        m.m01 = 2 * (xy - wz);
        m.m02 = 2 * (xz + wy);
        m.m10 = 2 * (xy + wz);
        m.m11 = 1 - 2 * (xx + zz);
        m.m12 = 2 * (yz - wx);
        m.m20 = 2 * (xz - wy);
        m.m21 = 2 * (yz + wx);
        m.m22 = 1 - 2 * (xx + yy);
    }
}
