/*
 * Holds a 4x4 float matrix in sixteen fields named by row then column, used with column vectors:
 * transformPoint adds column 3 as the translation. Most operations either write into this matrix
 * or into a caller-given output, reading inputs into locals first so the output may alias an
 * input. multiply right-multiplies, so a matrix multiplied in later acts on a point before the
 * ones already there. The rotate methods and general-axis setRotation borrow the lazily created
 * scratch matrix and quaternion, so their contents carry no meaning between calls.
 */
package app.script.table;

public final class Matrix4 {
    /**
     * m03, m13 and m23 hold the translation and row 3 is the projective row.
     */
    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;
    public float m30, m31, m32, m33;

    public static float[] buffer = new float[16];

    /**
     * Created on first use by ensureScratch and overwritten by each rotation call.
     */
    public Matrix4 scratch;
    public Quat scratchQuaternion;

    public final void ensureScratch() {
        if (scratch == null)
            scratch = new Matrix4();
        if (scratchQuaternion == null)
            scratchQuaternion = new Quat();
    }

    /**
     * Starts as identity rather than all zeros.
     */
    public Matrix4() {
        setIdentity();
    }

    /**
     * Overwrites only column 3's top three entries; unlike translate it ignores the current
     * rotation and scale.
     */
    public void setTranslation(float x, float y, float z) {
        m03 = x;
        m13 = y;
        m23 = z;
    }

    /**
     * Multiplies only the three diagonal entries; off-diagonal terms are left unscaled.
     */
    public void scale(float x, float y, float z) {
        m00 *= x;
        m11 *= y;
        m22 *= z;
    }

    /**
     * Scales whole columns 0 to 2, which equals this times diag(x, y, z, 1), so the scale acts in
     * local space; a factor of exactly 1 skips its column.
     */
    public void scaleUnlessOne(float x, float y, float z) {
        if (x != 1) {
            m00 *= x;
            m10 *= x;
            m20 *= x;
            m30 *= x;
        }
        if (y != 1) {
            m01 *= y;
            m11 *= y;
            m21 *= y;
            m31 *= y;
        }
        if (z != 1) {
            m02 *= z;
            m12 *= z;
            m22 *= z;
            m32 *= z;
        }
    }

    /**
     * Writes 16 floats from offset: transpose true emits column by column starting m00, m10, m20,
     * m30; false emits row by row.
     */
    public void copyTo(float[] values, int offset, boolean transpose) {
        if (transpose) {
            values[offset] = m00;
            values[offset + 1] = m10;
            values[offset + 2] = m20;
            values[offset + 3] = m30;

            values[offset + 4] = m01;
            values[offset + 5] = m11;
            values[offset + 6] = m21;
            values[offset + 7] = m31;

            values[offset + 8] = m02;
            values[offset + 9] = m12;
            values[offset + 10] = m22;
            values[offset + 11] = m32;

            values[offset + 12] = m03;
            values[offset + 13] = m13;
            values[offset + 14] = m23;
            values[offset + 15] = m33;
        } else {
            values[offset] = m00;
            values[offset + 1] = m01;
            values[offset + 2] = m02;
            values[offset + 3] = m03;

            values[offset + 4] = m10;
            values[offset + 5] = m11;
            values[offset + 6] = m12;
            values[offset + 7] = m13;

            values[offset + 8] = m20;
            values[offset + 9] = m21;
            values[offset + 10] = m22;
            values[offset + 11] = m23;

            values[offset + 12] = m30;
            values[offset + 13] = m31;
            values[offset + 14] = m32;
            values[offset + 15] = m33;
        }
    }

    /**
     * Writes the top three rows as 12 floats, row by row, dropping the projective row.
     */
    public void copyAffineTo(float[] val, int offset) {
        val[offset] = m00;
        val[offset + 1] = m01;
        val[offset + 2] = m02;

        val[offset + 3] = m03;

        val[offset + 4] = m10;
        val[offset + 5] = m11;
        val[offset + 6] = m12;

        val[offset + 7] = m13;

        val[offset + 8] = m20;
        val[offset + 9] = m21;
        val[offset + 10] = m22;

        val[offset + 11] = m23;
    }

    public Vector3 transformPoint(Vector3 v) {
        return transformPoint(v, v);
    }

    /**
     * Treats v as a point with w = 1 and does no divide by w, so row 3 is ignored. Example:
     * translation (1, 2, 3) with identity rotation maps (0, 0, 0) to (1, 2, 3). A null res
     * allocates a new vector.
     */
    public Vector3 transformPoint(Vector3 v, Vector3 res) {
        if (res == null) res = new Vector3();
        final float x = v.x;
        final float y = v.y;
        final float z = v.z;
        res.x = m00 * x + m01 * y + m02 * z + m03;
        res.y = m10 * x + m11 * y + m12 * z + m13;
        res.z = m20 * x + m21 * y + m22 * z + m23;
        return res;
    }

    public Vector3 rotateVector(Vector3 v) {
        return rotateVector(v, v);
    }

    /**
     * As transformPoint but with w = 0, so the translation column drops out.
     */
    public Vector3 rotateVector(Vector3 v, Vector3 res) {
        if (res == null) res = new Vector3();
        final float x = v.x;
        final float y = v.y;
        final float z = v.z;
        res.x = m00 * x + m01 * y + m02 * z;
        res.y = m10 * x + m11 * y + m12 * z;
        res.z = m20 * x + m21 * y + m22 * z;
        return res;
    }

    public Vector4 transform(Vector4 v) {
        return transform(v, v);
    }

    /**
     * Uses all four rows, row 3 included, with no divide by w.
     */
    public Vector4 transform(Vector4 v, Vector4 out) {
        if (out == null) out = new Vector4();
        final float x = v.x;
        final float y = v.y;
        final float z = v.z;
        final float w = v.w;
        out.x = m00 * x + m01 * y + m02 * z + m03 * w;
        out.y = m10 * x + m11 * y + m12 * z + m13 * w;
        out.z = m20 * x + m21 * y + m22 * z + m23 * w;
        out.w = m30 * x + m31 * y + m32 * z + m33 * w;
        return out;
    }

    /**
     * Right-multiplies by a translation, so column 3 becomes this times (x, y, z, 1) and the
     * offset follows the local axes. Example: with m00 = 2 and the rest identity, translate(1, 0,
     * 0) adds 2 to m03.
     */
    public void translate(float x, float y, float z) {
        m03 += m00 * x + m01 * y + m02 * z;
        m13 += m10 * x + m11 * y + m12 * z;
        m23 += m20 * x + m21 * y + m22 * z;
        m33 += m30 * x + m31 * y + m32 * z;
    }

    public void multiplyScalar(float scalar) {
        m00 *= scalar;
        m01 *= scalar;
        m02 *= scalar;
        m03 *= scalar;
        m10 *= scalar;
        m11 *= scalar;
        m12 *= scalar;
        m13 *= scalar;
        m20 *= scalar;
        m21 *= scalar;
        m22 *= scalar;
        m23 *= scalar;
        m30 *= scalar;
        m31 *= scalar;
        m32 *= scalar;
        m33 *= scalar;
    }

    // angle is given in degrees
    public final void setRotation(float angle, float x, float y, float z) {
        // Resets translation and the projective row first because the fast paths below write only
        // the 3x3 block.
        m23 = m13 = m03 = m32 = m31 = m30 = 0f;
        m33 = 1f;
        // 0.017453292 is pi over 180.
        final float angleRad = angle * (0.017453292f);
        // Only exact unit axes take a fast path; (2, 0, 0) or a near-unit axis goes to the
        // quaternion. Example: 90 degrees about (0, 0, 1) gives m01 = -1 and m10 = 1, mapping (1,
        // 0, 0) to (0, 1, 0).
        if (1f == x && 0f == y && 0f == z) {
            final float cos = (float) Math.cos(angleRad), sin = (float) Math.sin(angleRad);
            m00 = 1;
            m01 = 0;
            m02 = 0;
            m10 = 0;
            m11 = m22 = cos;
            m12 = -sin;
            m20 = 0;
            m21 = sin;
            return;
        } else if (0f == x && 1f == y && 0f == z) {
            final float cos = (float) Math.cos(angleRad), sin = (float) Math.sin(angleRad);
            m11 = 1;
            m12 = 0;
            m10 = 0;
            m21 = 0;
            m20 = 0;
            m22 = m00 = cos;
            m02 = sin;
            m01 = 0;
            // m20 was zeroed just above; this final write gives it -sin.
            m20 = -sin;
            return;
        } else if (0f == x && 0f == y && 1f == z) {
            final float cos = (float) Math.cos(angleRad), sin = (float) Math.sin(angleRad);
            m00 = m11 = cos;
            m01 = -sin;
            m02 = 0;
            m10 = sin;
            m12 = 0;
            m20 = 0;
            m21 = 0;
            m22 = 1;
            return;
        }
        // The quaternion path receives the angle already in radians.
        ensureScratch();
        scratchQuaternion.setFromAxisAngle(angleRad, x, y, z);
        scratchQuaternion.toMatrix(this);
    }

    /**
     * Builds the rotation in scratch and right-multiplies, so it turns about the matrix's local
     * axes. On a general axis, scratch.setRotation creates scratch's own scratch objects.
     */
    public void rotate(float angle, float x, float y, float z) {
        ensureScratch();
        scratch.setRotation(angle, x, y, z);
        multiply(scratch);
    }

    /**
     * Angles are radians, with no degree conversion. The 3x3 block becomes Rz(roll) times
     * Ry(pitch) times Rx(yaw), so yaw turns about x and acts first, roll about z last. Translation
     * and row 3 keep their values.
     */
    public void setEulerAngles(float yaw, float pitch, float roll) {
        float cx = (float) Math.cos(yaw);
        float sx = (float) Math.sin(yaw);

        float cy = (float) Math.cos(pitch);
        float sy = (float) Math.sin(pitch);

        float cz = (float) Math.cos(roll);
        float sz = (float) Math.sin(roll);

        float sycx = sy * cx;
        float sysx = sy * sx;

        m00 = cy * cz;
        m01 = sysx * cz - cx * sz;
        m02 = sycx * cz + sx * sz;

        m10 = cy * sz;
        m11 = sysx * sz + cx * cz;
        m12 = sycx * sz - sx * cz;

        m20 = -sy;
        m21 = sx * cy;
        m22 = cx * cy;
    }

    /**
     * Reverses setEulerAngles after dividing each column by its length, so positive per-axis scale
     * does not change the angles. out.x receives the x-axis angle, out.y the y-axis angle, out.z
     * the z-axis angle, all radians. out.y stays within [-pi/2, pi/2] because its second atan2
     * argument is a square root.
     */
    public Vector3 getEulerAngles(Vector3 out) {
        float sqx = (float) (1.0 / Math.sqrt(m00 * m00 + m10 * m10 + m20 * m20));
        float sqy = (float) (1.0 / Math.sqrt(m01 * m01 + m11 * m11 + m21 * m21));
        float sqz = (float) (1.0 / Math.sqrt(m02 * m02 + m12 * m12 + m22 * m22));

        float m00 = this.m00 * sqx;
        float m10 = this.m10 * sqx;
        float m20 = this.m20 * sqx;
        float m21 = this.m21 * sqy;
        float m22 = this.m22 * sqz;

        out.x = (float) Math.atan2(m21, m22);
        out.y = (float) Math.atan2(-m20, Math.sqrt(m21 * m21 + m22 * m22));
        out.z = (float) Math.atan2(m10, m00);

        return out;
    }

    /**
     * Right-multiplies by the quaternion's matrix, in the same order as the axis-angle rotate.
     */
    public void rotate(Quat q) {
        ensureScratch();
        q.toMatrix(scratch);
        multiply(scratch);
    }

    public void toQuaternion(Quat out) {
        out.toMatrix(this);
    }

    /**
     * Columns are 0 to 3; any other index leaves the matrix unchanged.
     */
    public void setColumn(int column, float x, float y, float z, float w) {
        switch (column) {
        case 0:
            m00 = x;
            m10 = y;
            m20 = z;
            m30 = w;
            break;
        case 1:
            m01 = x;
            m11 = y;
            m21 = z;
            m31 = w;
            break;
        case 2:
            m02 = x;
            m12 = y;
            m22 = z;
            m32 = w;
            break;
        case 3:
            m03 = x;
            m13 = y;
            m23 = z;
            m33 = w;
            break;
        }
    }

    /**
     * Writes w = 0 into row 3 of that column.
     */
    public void setColumn(int column, Vector3 values) {
        setColumn(column, values.x, values.y, values.z, 0);
    }

    // true builds an orthographic projection, false a perspective frustum
    public void setOrtho(float left, float right, float bottom, float top, float near, float far, boolean zZeroToOne) {
        // Identity first because each branch writes only some entries. The orthographic branch
        // maps [left, right] onto [-1, 1]: left 0 and right 4 give m00 = 0.5 and m03 = -1, so x =
        // 4 lands on 1. Equal left and right, bottom and top, or near and far divide by zero.
        setIdentity();

        float lp = right + left;
        float lm = right - left;
        float vp = top + bottom;
        float vm = top - bottom;
        float fp = far + near;
        float fm = far - near;
        float f2 = near * 2;

        if (zZeroToOne) {
            m00 = 2 / lm;
            m11 = 2 / vm;
            m22 = -2 / fm;
            m33 = 1;

            m03 = -lp / lm;
            m13 = -vp / vm;
            m23 = -fp / fm;
        } else {
            // m32 = -1 and m33 = 0 make the output w equal to -z. m23 works out to -2 times near
            // times far over (far - near).
            m00 = f2 / lm;
            m11 = f2 / vm;
            m32 = -1;
            m33 = 0;

            m02 = lp / lm;
            m12 = vp / vm;
            m22 = -fp / fm;
            m23 = -f2 / fm * far;
        }
    }

    /**
     * Copies all 16 entries; the scratch objects stay with each instance.
     */
    public void set(Matrix4 other) {
        m00 = other.m00;
        m01 = other.m01;
        m02 = other.m02;
        m03 = other.m03;
        m10 = other.m10;
        m11 = other.m11;
        m12 = other.m12;
        m13 = other.m13;
        m20 = other.m20;
        m21 = other.m21;
        m22 = other.m22;
        m23 = other.m23;
        m30 = other.m30;
        m31 = other.m31;
        m32 = other.m32;
        m33 = other.m33;
    }

    /**
     * Sets matrix to identity:
     * 
     * <pre>
     * 1 0 0 0
     * 0 1 0 0
     * 0 0 1 0
     * 0 0 0 1
     * </pre>
     */
    public void setIdentity() {
        m00 = m11 = m22 = m33 = 1;
        m03 = m02 = m01 = m13 = m12 = m10 = m23 = m21 = m20 = m32 = m31 = m30 = 0;
    }

    /**
     * Each factor is the length of a basis column, so it is never negative; a mirrored axis
     * reports a positive scale.
     */
    public Vector3 getScale(Vector3 scale) {
        scale.x = (float) Math.sqrt(m00 * m00 + m10 * m10 + m20 * m20);
        scale.y = (float) Math.sqrt(m01 * m01 + m11 * m11 + m21 * m21);
        scale.z = (float) Math.sqrt(m02 * m02 + m12 * m12 + m22 * m22);
        return scale;
    }

    public Vector3 getScale() {
        return getScale(new Vector3());
    }

    public Vector3 getTranslation(Vector3 out) {
        out.x = m03;
        out.y = m13;
        out.z = m23;
        return out;
    }

    /**
     * Rows 0 to 2 become the side axis, the corrected up axis and the negated forward axis.
     * translate then moves the eye to the origin in those axes. up need not be unit length since
     * side is normalized. eye equal to center, or up parallel to the view direction, makes a
     * length zero and its reciprocal infinite. Example: eye (0, 0, 5), center at the origin, up
     * (0, 1, 0) gives an identity 3x3 and m23 = -5.
     */
    public void setLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ) {
        final float dirX = centerX - eyeX;
        final float dirY = centerY - eyeY;
        final float dirZ = centerZ - eyeZ;

        final float l = 1f / (float) Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);

        final float forwardX = dirX * l;
        final float forwardY = dirY * l;
        final float forwardZ = dirZ * l;

        final float sideX = forwardY * upZ - forwardZ * upY;
        final float sideY = forwardZ * upX - forwardX * upZ;
        final float sideZ = forwardX * upY - forwardY * upX;

        final float l2 = 1f / (float) Math.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);

        final float rsideX = sideX * l2;
        final float rsideY = sideY * l2;
        final float rsideZ = sideZ * l2;

        // Recomputed as side cross forward so the three axes are orthonormal even when up was not
        // perpendicular to forward.
        final float rupX = rsideY * forwardZ - rsideZ * forwardY;
        final float rupY = rsideZ * forwardX - rsideX * forwardZ;
        final float rupZ = rsideX * forwardY - rsideY * forwardX;

        m00 = rsideX;
        m10 = rupX;
        m20 = -forwardX;
        m30 = 0f;

        m01 = rsideY;
        m11 = rupY;
        m21 = -forwardY;
        m31 = 0f;

        m02 = rsideZ;
        m12 = rupZ;
        m22 = -forwardZ;
        m32 = 0f;

        m03 = 0f;
        m13 = 0f;
        m23 = 0f;
        m33 = 1f;

        translate(-eyeX, -eyeY, -eyeZ);
    }

    /**
     * Stores this times other in this.
     */
    public Matrix4 multiply(Matrix4 other) {
        return multiply(other, this);
    }

    /**
     * All sixteen results go to locals before any write, so newVal may be this or other; a null
     * newVal allocates a new matrix.
     */
    public Matrix4 multiply(Matrix4 other, Matrix4 newVal) {
        if (newVal == null) newVal = new Matrix4();

        final float nm00 = m00 * other.m00 + m01 * other.m10 + m02 * other.m20 + m03 * other.m30;
        final float nm01 = m00 * other.m01 + m01 * other.m11 + m02 * other.m21 + m03 * other.m31;
        final float nm02 = m00 * other.m02 + m01 * other.m12 + m02 * other.m22 + m03 * other.m32;
        final float nm03 = m00 * other.m03 + m01 * other.m13 + m02 * other.m23 + m03 * other.m33;
        final float nm10 = m10 * other.m00 + m11 * other.m10 + m12 * other.m20 + m13 * other.m30;
        final float nm11 = m10 * other.m01 + m11 * other.m11 + m12 * other.m21 + m13 * other.m31;
        final float nm12 = m10 * other.m02 + m11 * other.m12 + m12 * other.m22 + m13 * other.m32;
        final float nm13 = m10 * other.m03 + m11 * other.m13 + m12 * other.m23 + m13 * other.m33;
        final float nm20 = m20 * other.m00 + m21 * other.m10 + m22 * other.m20 + m23 * other.m30;
        final float nm21 = m20 * other.m01 + m21 * other.m11 + m22 * other.m21 + m23 * other.m31;
        final float nm22 = m20 * other.m02 + m21 * other.m12 + m22 * other.m22 + m23 * other.m32;
        final float nm23 = m20 * other.m03 + m21 * other.m13 + m22 * other.m23 + m23 * other.m33;
        final float nm30 = m30 * other.m00 + m31 * other.m10 + m32 * other.m20 + m33 * other.m30;
        final float nm31 = m30 * other.m01 + m31 * other.m11 + m32 * other.m21 + m33 * other.m31;
        final float nm32 = m30 * other.m02 + m31 * other.m12 + m32 * other.m22 + m33 * other.m32;
        final float nm33 = m30 * other.m03 + m31 * other.m13 + m32 * other.m23 + m33 * other.m33;
        newVal.m00 = nm00;
        newVal.m01 = nm01;
        newVal.m02 = nm02;
        newVal.m03 = nm03;
        newVal.m10 = nm10;
        newVal.m11 = nm11;
        newVal.m12 = nm12;
        newVal.m13 = nm13;
        newVal.m20 = nm20;
        newVal.m21 = nm21;
        newVal.m22 = nm22;
        newVal.m23 = nm23;
        newVal.m30 = nm30;
        newVal.m31 = nm31;
        newVal.m32 = nm32;
        newVal.m33 = nm33;
        return newVal;
    }

    /**
     * Computes the adjugate and scales it by one over the determinant. Fields are copied to locals
     * first so out may be this; a null out allocates.
     */
    public Matrix4 inverse(Matrix4 out) {
        if (out == null) out = new Matrix4();

        final float m00 = this.m00;
        final float m01 = this.m01;
        final float m02 = this.m02;
        final float m03 = this.m03;
        final float m10 = this.m10;
        final float m11 = this.m11;
        final float m12 = this.m12;
        final float m13 = this.m13;
        final float m20 = this.m20;
        final float m21 = this.m21;
        final float m22 = this.m22;
        final float m23 = this.m23;
        final float m30 = this.m30;
        final float m31 = this.m31;
        final float m32 = this.m32;
        final float m33 = this.m33;

        // 2x2 minors of the upper two rows (s) and the lower two rows (c)
        final float s0 = m00 * m11 - m01 * m10;
        final float s1 = m00 * m12 - m02 * m10;
        final float s2 = m00 * m13 - m10 * m03;
        final float s3 = m01 * m12 - m02 * m11;
        final float s4 = m01 * m13 - m11 * m03;
        final float s5 = m02 * m13 - m03 * m12;
        final float c0 = m20 * m31 - m21 * m30;
        final float c1 = m20 * m32 - m22 * m30;
        final float c2 = m20 * m33 - m30 * m23;
        final float c3 = m21 * m32 - m22 * m31;
        final float c4 = m21 * m33 - m31 * m23;
        final float c5 = m22 * m33 - m23 * m32;

        // Only an exact zero determinant is rejected.
        float det = s0 * c5 - s1 * c4 + s2 * c3 + s3 * c2 - s4 * c1 + s5 * c0;
        if (Math.abs(det) <= 0) throw new RuntimeException("This matrix cannot be inverted");

        final float nm00 = m11 * c5 - m12 * c4 + m13 * c3;
        final float nm01 = -m01 * c5 + m02 * c4 - m03 * c3;
        final float nm02 = m31 * s5 - m32 * s4 + m33 * s3;
        final float nm03 = -m21 * s5 + m22 * s4 - m23 * s3;
        final float nm10 = -m10 * c5 + m12 * c2 - m13 * c1;
        final float nm11 = c5 * m00 - m02 * c2 + m03 * c1;
        final float nm12 = -m30 * s5 + m32 * s2 - m33 * s1;
        final float nm13 = m20 * s5 - m22 * s2 + m23 * s1;
        final float nm20 = m10 * c4 - m11 * c2 + m13 * c0;
        final float nm21 = -m00 * c4 + c2 * m01 - m03 * c0;
        final float nm22 = m30 * s4 - m31 * s2 + m33 * s0;
        final float nm23 = -m20 * s4 + s2 * m21 - m23 * s0;
        final float nm30 = -m10 * c3 + m11 * c1 - m12 * c0;
        final float nm31 = m00 * c3 - m01 * c1 + m02 * c0;
        final float nm32 = -m30 * s3 + m31 * s1 - m32 * s0;
        final float nm33 = m20 * s3 - m21 * s1 + m22 * s0;

        out.m00 = nm00;
        out.m01 = nm01;
        out.m02 = nm02;
        out.m03 = nm03;
        out.m10 = nm10;
        out.m11 = nm11;
        out.m12 = nm12;
        out.m13 = nm13;
        out.m20 = nm20;
        out.m21 = nm21;
        out.m22 = nm22;
        out.m23 = nm23;
        out.m30 = nm30;
        out.m31 = nm31;
        out.m32 = nm32;
        out.m33 = nm33;
        // Example: diagonal (2, 2, 2, 1) gives det = s0 times c5 = 4 times 2 = 8, and nm00 = m11
        // times c5 = 4, scaled to 0.5.
        out.multiplyScalar(1f / det);

        return out;
    }

    /**
     * Inverts in place; when the determinant is zero it throws before any field is written, so
     * this is unchanged.
     */
    public Matrix4 inverse() {
        return inverse(this);
    }

    /**
     * Prints the four rows on separate lines, with entries separated by tabs and formatted with %f
     * in the default locale.
     */
    @Override
    public String toString() {
        return "Matrix(\n" + String.format("%f\t%f\t%f\t%f", m00, m01, m02, m03) + "\n" + String.format("%f\t%f\t%f\t%f", m10, m11, m12, m13) + "\n"
                + String.format("%f\t%f\t%f\t%f", m20, m21, m22, m23) + "\n" + String.format("%f\t%f\t%f\t%f", m30, m31, m32, m33) + "\n)";
    }
}
