/*
 * Holds a ray as an origin and direction and tests it against boxes, spheres and triangles.
 * setupFromScreen builds a world ray from a screen point by unprojecting through the inverse of
 * the view and projection product. The box and sphere tests return 0 for a miss and 1 or 2
 * otherwise, writing the point into a caller's vector. Static scratch vectors, matrices and ranges
 * are shared by every Ray, so calls overwrite each other's temporaries.
 */
package app.terrain;

import app.script.table.Matrix4;
import app.script.table.Vector3;
import app.script.table.Vector4;

public final class Ray {

    public static Vector3[] tmpVectors = new Vector3[5];
    public static Vector4[] tmpVec4s = new Vector4[2];
    public static Matrix4 tmpMat1 = new Matrix4();
    public static Matrix4 tmpMat2 = new Matrix4();
    public static Matrix4 tmpMat3 = new Matrix4();
    public static int[] tmpViewport = new int[4];
    public static float[] tmpRange = new float[2];

    static {
        for (int i = 0; i < tmpVectors.length; i++) {
            tmpVectors[i] = new Vector3();
        }
        for (int i = 0; i < tmpVec4s.length; i++) {
            tmpVec4s[i] = new Vector4();
        }
    }

    /**
     * Starts pointing along +Z; the sphere test's formulas assume it stays unit length.
     */
    public Vector3 direction = new Vector3(0.0f, 0.0f, 1.0f);
    public Vector3 origin = new Vector3();

    public Ray() {
    }

    /**
     * box is the center and width, height and depth are half extents; the ray is clipped into [0,
     * ∞) against the slabs center ± each. Example: origin (0,0,-5), direction (0,0,1) and unit
     * half extents at the origin. The z slabs give entry 4 and exit 6, and x and y pass with zero
     * denominators, so the point is (0,0,-1) and the result is 2.
     */
    public int intersectBox(Vector3 box, float width, float height, float depth, Vector3 point) {
        Vector3 originLocal = tmpVectors[0].set(origin).sub(box);
        // The range starts at t = 0 so points behind the origin are never returned.
        tmpRange[1] = Float.POSITIVE_INFINITY;
        tmpRange[0] = 0.0f;

        if (!clipSlab(direction.x, (-originLocal.x) - width, tmpRange)) {
            return 0;
        }
        if (!clipSlab(-direction.x, (originLocal.x) - width, tmpRange)) {
            return 0;
        }
        if (!clipSlab(direction.y, (-originLocal.y) - height, tmpRange)) {
            return 0;
        }
        if (!clipSlab(-direction.y, (originLocal.y) - height, tmpRange)) {
            return 0;
        }
        if (!clipSlab(direction.z, (-originLocal.z) - depth, tmpRange)) {
            return 0;
        }
        if (!clipSlab(-direction.z, (originLocal.z) - depth, tmpRange)) {
            return 0;
        }

        // The range can stay [0, ∞) only when every direction component is zero, and that is
        // treated as a miss.
        if (tmpRange[0] == 0.0f && tmpRange[1] == Float.POSITIVE_INFINITY) {
            return 0;
        }

        // With the origin inside the box range[0] stays 0, so the point is the origin itself.
        point.set(direction).scale(tmpRange[0]).add(origin);
        // Equal entry and exit means the ray only grazes an edge or corner.
        if (tmpRange[1] > tmpRange[0]) {
            return 2;
        }
        return 1;
    }

    public int intersectSphere(Vector3 sphereCenter, float radius, Vector3 intersection) {
        Vector3 originLocal = tmpVectors[0].set(origin).sub(sphereCenter);
        // c is the squared distance from the center minus the radius squared, so c <= 0 means the
        // origin is inside or on the sphere.
        float c = originLocal.dot(originLocal) - radius * radius;

        if (c <= 0.0f) {
            float m = direction.dot(originLocal);
            // Inside, the far root of t² + 2mt + c = 0 is the exit point: t = sqrt(m² - c) - m.
            float t = (float) Math.sqrt(m * m - c) - m;
            intersection.set(direction).scale(t).add(origin);
            return 1;
        }

        float m = direction.dot(originLocal);
        // Outside, with the center not ahead of the ray (m >= 0), there is no forward hit.
        if (m >= 0.0f) {
            return 0;
        }

        float discriminant = m * m - c;
        if (discriminant < 0.0f) {
            return 0;
        }

        // Example: origin (0,0,-5), direction (0,0,1) and a unit sphere at the origin give c = 24,
        // m = -5 and a discriminant of 1, so t = 4 and the hit is (0,0,-1). Below 0.0001 the ray
        // is treated as tangent and hits at t = -m.
        if (discriminant >= 0.0001f) {
            float t = -m - (float) Math.sqrt(discriminant);
            intersection.set(direction).scale(t).add(origin);
            return 2;
        }

        intersection.set(direction).scale(-m).add(origin);
        return 1;
    }

    /**
     * Enforces denominator * t >= numerator on range: a positive denominator raises the lower
     * bound, a negative one lowers the upper bound, and false means the range became empty. A zero
     * denominator leaves the range alone and passes only if numerator <= 0, meaning the origin
     * already meets the constraint.
     */
    public final boolean clipSlab(float denominator, float numerator, float[] range) {
        float t = numerator / denominator;
        if (denominator > 0.0f) {
            if (t > range[1]) {
                return false;
            }
            if (t > range[0]) {
                range[0] = t;
            }
            return true;
        }
        if (denominator < 0.0f) {
            if (t < range[0]) {
                return false;
            }
            if (t < range[1]) {
                range[1] = t;
            }
            return true;
        }
        return numerator <= 0.0f;
    }

    public void copyFrom(Ray source) {
        direction.set(source.direction);
        origin.set(source.origin);
    }

    public void setupFromScreen(Matrix4 view, Matrix4 projection, int[] viewport, float x, float y) {
        view.multiply(projection, tmpMat3);
        tmpMat3.inverse();

        float viewportHeight = viewport[3];
        // Maps the screen point to normalized device coordinates with Y flipped: viewport
        // [0,0,800,600] and point (400,150) give (0, 0.5).
        float ndcX = (2 * (x - viewport[0]) / viewport[2]) - 1.0f;
        float ndcY = (2 * (viewportHeight - y - viewport[1]) / viewportHeight) - 1.0f;

        Vector4 nearPoint = tmpVec4s[0];
        nearPoint.x = ndcX;
        nearPoint.y = ndcY;
        // Depths -1 and +1 pick the near and far ends of the pick line before unprojecting.
        nearPoint.z = -1.0f;
        nearPoint.w = 1.0f;

        Vector4 farPoint = tmpVec4s[1];
        farPoint.x = ndcX;
        farPoint.y = ndcY;
        farPoint.z = 1.0f;
        farPoint.w = 1.0f;

        tmpMat3.transform(nearPoint);
        tmpVec4s[0].homogenize();

        tmpMat3.transform(tmpVec4s[1]);
        tmpVec4s[1].homogenize();

        // farPoint (tmpVec4s[1]) is read after this subtraction to give the direction from the
        // near point.
        tmpVec4s[1].subtract(tmpVec4s[0]);

        origin.set(nearPoint.x, nearPoint.y, nearPoint.z);
        direction.set(farPoint.x, farPoint.y, farPoint.z);
        direction.normalize();
    }

    /**
     * det is the ray direction dotted with the unnormalized face normal. u, v and t stay
     * multiplied by det until the end, and sign makes det positive so both faces can be hit.
     */
    public boolean intersectTriangle(Vector3 v0, Vector3 v1, Vector3 v2, Vector3 intersectionPoint) {
        Vector3 edge1 = tmpVectors[0].set(v1).sub(v0);
        Vector3 edge2 = tmpVectors[1].set(v2).sub(v0);

        Vector3 h = tmpVectors[2].set(edge1).cross(edge2);
        Vector3 tvec = tmpVectors[3].set(origin).sub(v0);

        float det = direction.dot(h);
        float sign;

        // 1.1920929e-07 is the float epsilon 2^-23; a det this small means the ray runs parallel
        // to the triangle's plane.
        if (det > 1.1920929e-07f) {
            sign = 1.0f;
        } else {
            if (det < -1.1920929e-07f) {
                sign = -1.0f;
                det = -det;
            } else {
                return false;
            }
        }

        float u = direction.dot(tmpVectors[4].set(tvec).cross(edge2)) * sign;
        if (u < 0.0f) {
            return false;
        }

        float v = direction.dot(edge1.cross(tvec)) * sign;
        if (v < 0.0f) {
            return false;
        }

        // u and v are barycentric weights scaled by det, so u + v > det puts the point past the
        // third edge.
        if (u + v > det) {
            return false;
        }

        float t = -tvec.dot(h) * sign;
        // Hits behind the origin are rejected; t / det is the parameter along the direction.
        if (t >= 0.0f) {
            // intersectionPoint may be null when only a yes/no answer is needed.
            if (intersectionPoint != null) {
                intersectionPoint.set(direction).scale(t / det).add(origin);
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Origin:").append(origin).append(',').append("Direction:").append(direction);
        return sb.toString();
    }

}
