/*
 * Builds six bounding planes from a combined matrix and tests spheres and axis-aligned boxes
 * against them. setFromMatrix must run first. Each plane is stored as a unit normal plus an
 * offset, so a point's signed distance is normal·point + offset, and the tests treat positive as
 * the inner side. Both tests reject only when a shape lies wholly on the outer side of a single
 * plane, so shapes near corners can pass without being inside.
 */
package app.terrain;

import app.script.table.Matrix4;
import app.script.table.Vector3;

public final class Frustum {

    /**
     * Normals and offsets are parallel arrays indexed by plane 0 to 5.
     */
    public Vector3[] planeNormals = new Vector3[6];
    public float[] planeDistances = new float[6];
    /**
     * Scratch point reused for every corner in intersectsBox.
     */
    public Vector3 tmpPoint = new Vector3();

    public Frustum() {
        for (int i = 0; i < 6; i++) {
            planeNormals[i] = new Vector3();
        }
    }

    public final void normalizePlane(int index) {
        Vector3 normal = planeNormals[index];
        float x = normal.x, y = normal.y, z = normal.z;
        // Dividing normal and offset by the normal's length puts distances in world units. A
        // zero-length normal gives an infinite factor and NaN components.
        float mag = (float) (1.0 / Math.sqrt(x * x + y * y + z * z));
        normal.x *= mag;
        normal.y *= mag;
        normal.z *= mag;
        planeDistances[index] *= mag;
    }

    public void setFromMatrix(Matrix4 matrix) {
        // Each plane is the m3x terms plus or minus one other set: planes 0 and 1 use m2x, planes
        // 2 and 3 use m0x, and planes 4 and 5 use m1x.
        planeNormals[0].x = matrix.m30 + matrix.m20;
        planeNormals[0].y = matrix.m31 + matrix.m21;
        planeNormals[0].z = matrix.m32 + matrix.m22;
        planeDistances[0] = matrix.m33 + matrix.m23;
        normalizePlane(0);

        planeNormals[1].x = matrix.m30 - matrix.m20;
        planeNormals[1].y = matrix.m31 - matrix.m21;
        planeNormals[1].z = matrix.m32 - matrix.m22;
        planeDistances[1] = matrix.m33 - matrix.m23;
        normalizePlane(1);

        planeNormals[2].x = matrix.m30 + matrix.m00;
        planeNormals[2].y = matrix.m31 + matrix.m01;
        planeNormals[2].z = matrix.m32 + matrix.m02;
        planeDistances[2] = matrix.m33 + matrix.m03;
        normalizePlane(2);

        planeNormals[3].x = matrix.m30 - matrix.m00;
        planeNormals[3].y = matrix.m31 - matrix.m01;
        planeNormals[3].z = matrix.m32 - matrix.m02;
        planeDistances[3] = matrix.m33 - matrix.m03;
        normalizePlane(3);

        planeNormals[4].x = matrix.m30 - matrix.m10;
        planeNormals[4].y = matrix.m31 - matrix.m11;
        planeNormals[4].z = matrix.m32 - matrix.m12;
        planeDistances[4] = matrix.m33 - matrix.m13;
        normalizePlane(4);

        planeNormals[5].x = matrix.m30 + matrix.m10;
        planeNormals[5].y = matrix.m31 + matrix.m11;
        planeNormals[5].z = matrix.m32 + matrix.m12;
        planeDistances[5] = matrix.m33 + matrix.m13;
        normalizePlane(5);
    }

    public boolean containsSphere(Vector3 center, float radius) {
        for (int i = 0; i < 6; i++) {
            // Rejects once the center is more than radius behind a plane. Normal (0,0,1), offset
            // 0, center z = -3 and radius 2 give -3 < -2, so false; a sphere exactly touching
            // counts as inside.
            float distance = planeNormals[i].dot(center) + planeDistances[i];
            if (distance < -radius) {
                return false;
            }
        }
        return true;
    }

    public boolean intersectsBox(Vector3 center, Vector3 halfSize) {
        // Corner coordinates of the box: center plus or minus half size on each axis.
        float p0x = center.x + halfSize.x;
        float p1y = center.y + halfSize.y;
        float p2z = center.z + halfSize.z;

        // With p0x, p1y and p2z as the maximum corner, these form the minimum corner; the loop
        // mixes the two sets into all eight corners.
        float p3x = center.x - halfSize.x;
        float p3y = center.y - halfSize.y;
        float p3z = center.z - halfSize.z;

        for (int i = 0; i < 6; i++) {
            // A plane is passed as soon as any corner lies strictly on its inner side; a corner at
            // distance exactly 0 doesn't count.
            tmpPoint.set(p0x, p1y, p2z);
            if (planeNormals[i].dot(tmpPoint) + planeDistances[i] > 0) {
                continue;
            }

            tmpPoint.set(p0x, p1y, p3z);
            if (planeNormals[i].dot(tmpPoint) + planeDistances[i] > 0) {
                continue;
            }

            tmpPoint.set(p0x, p3y, p2z);
            if (planeNormals[i].dot(tmpPoint) + planeDistances[i] > 0) {
                continue;
            }

            tmpPoint.set(p0x, p3y, p3z);
            if (planeNormals[i].dot(tmpPoint) + planeDistances[i] > 0) {
                continue;
            }

            tmpPoint.set(p3x, p1y, p2z);
            if (planeNormals[i].dot(tmpPoint) + planeDistances[i] > 0) {
                continue;
            }

            tmpPoint.set(p3x, p1y, p3z);
            if (planeNormals[i].dot(tmpPoint) + planeDistances[i] > 0) {
                continue;
            }

            tmpPoint.set(p3x, p3y, p2z);
            if (planeNormals[i].dot(tmpPoint) + planeDistances[i] > 0) {
                continue;
            }

            tmpPoint.set(p3x, p3y, p3z);
            if (planeNormals[i].dot(tmpPoint) + planeDistances[i] > 0) {
                continue;
            }

            // All eight corners are on or outside this plane, so the whole box is.
            return false;
        }
        // Reached only when no plane had the box fully outside.
        return true;
    }

}
