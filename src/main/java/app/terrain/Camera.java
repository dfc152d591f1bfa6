/*
 * Holds a viewpoint (position, target, up vector, field of view, clip planes, zoom, heading and
 * four extra values) and turns it into projection and view matrices through applyProjection. State
 * comes in field by field through the setters, or all at once from a script value through
 * readFrom. It goes out through writeTo in the same fourteen-slot layout, or to another camera
 * through copyFrom. setHeading derives the up vector from the current position and target, so
 * those must be set before it. applyTo and applyResource pass this camera to buildMesh, on a
 * composite's data or on a resource loaded by name, and return it for chaining.
 */
package app.terrain;

import app.render.ScriptValue;
import app.render2.Composite;
import app.script.table.Matrix4;
import app.script.table.Vector3;
import render.SpriteRenderer;

public final class Camera {

    /**
     * Scratch matrix and vector shared by every Camera and used by setHeading; each call
     * overwrites them.
     */
    public static Matrix4 tmpMatrix = new Matrix4();
    public static Vector3 tmpVec = new Vector3();

    public float fov;
    public float nearPlane;
    public float farPlane;
    /**
     * Carried through writeTo and readFrom slots 10 to 13 and through copyFrom; nothing else in
     * this class reads them.
     */
    public float[] extras = new float[4];
    public float heading;
    /**
     * Derived from the zoomed field of view by computeFovFactor; setFov alone leaves it unchanged.
     */
    public float fovFactor;
    public float zoom = 1.0f;
    public Vector3 position = new Vector3();
    public Vector3 target = new Vector3();
    public Vector3 up = new Vector3();

    public Camera() {
        // reset fills position, target, up, fov and clip planes but not fovFactor, zoom, heading
        // or extras, so those keep their field defaults.
        this.fovFactor = 0.0f;
        reset();
    }

    public Camera applyTo(Composite composite, boolean reverseFacing) {
        composite.getCompositeData().buildMesh(this, composite.layerIndex, composite.frameIndex, reverseFacing);
        return this;
    }

    public Camera applyResource(String resourceName, int offsetX, int offsetY, boolean reverseFacing) {
        app.engine.Composite.getOrLoad(resourceName).buildMesh(this, offsetX, offsetY, reverseFacing);
        return this;
    }

    public void applyProjection(Matrix4 projection, Matrix4 view, float viewportWidth, float viewportHeight) {
        float width;
        float height;
        if (fov > 0.0f) {
            // With a positive fov the half-height is the near distance times tan of half the
            // zoomed fov: fov 35, zoom 1 and near 100 give 100 * tan(17.5°) ≈ 31.5, and an 800x600
            // viewport then gives a half-width of ≈ 42.0.
            height = nearPlane * (float) Math.tan(Math.toRadians((fov * zoom) / 2.0f));
            width = height * (viewportWidth / viewportHeight);
            projection.setOrtho(-width, width, -height, height, nearPlane, farPlane, false);
        } else {
            // A zero or negative fov uses half the viewport size in the viewport's own units, so
            // 800x600 gives ±400 by ±300.
            height = viewportHeight / 2.0f;
            width = viewportWidth / 2.0f;
            projection.setOrtho(-width, width, -height, height, nearPlane, farPlane, true);
        }
        view.setLookAt(position.x, position.y, position.z, target.x, target.y, target.z, up.x, up.y, up.z);
    }

    /**
     * Copies extras, zoom, fovFactor, position, target, up, fov and the clip planes; heading is
     * not among them.
     */
    public void copyFrom(Camera camera) {
        for (int i = 0; i < extras.length; i++) {
            extras[i] = camera.extras[i];
        }
        fovFactor = camera.fovFactor;
        zoom = camera.zoom;
        position.set(camera.position);
        target.set(camera.target);
        up.set(camera.up);
        fov = camera.fov;
        nearPlane = camera.nearPlane;
        farPlane = camera.farPlane;
    }

    /**
     * Writes fourteen decimals in the order readFrom expects: 0 fov, 1 near, 2 far, 3-5 position,
     * 6-8 target, 9 heading, 10-13 extras. Up, zoom and fovFactor are not written.
     */
    public ScriptValue writeTo(ScriptValue destination) {
        int index = 0;
        destination.elementAt(index++).setDecimal(fov);
        destination.elementAt(index++).setDecimal(nearPlane);
        destination.elementAt(index++).setDecimal(farPlane);
        destination.elementAt(index++).setDecimal(position.x);
        destination.elementAt(index++).setDecimal(position.y);
        destination.elementAt(index++).setDecimal(position.z);
        destination.elementAt(index++).setDecimal(target.x);
        destination.elementAt(index++).setDecimal(target.y);
        destination.elementAt(index++).setDecimal(target.z);
        destination.elementAt(index++).setDecimal(heading);
        for (int i = 0; i < extras.length; i++) {
            destination.elementAt(index++).setDecimal(extras[i]);
        }
        return destination;
    }

    public float getFov() {
        return fov;
    }

    public float getFarPlane() {
        return farPlane;
    }

    public float getNearPlane() {
        return nearPlane;
    }

    public float getExtra(int index) {
        return extras[index];
    }

    public Vector3 getPosition() {
        return position;
    }

    public Vector3 getTarget() {
        return target;
    }

    public float getFovFactor() {
        return fovFactor;
    }

    public final void computeFovFactor(float newFov) {
        // Stores the sine of half the given angle in degrees, divided by 1000; for 60 this is sin
        // 30° / 1000 = 0.0005.
        fovFactor = (float) Math.sin(Math.toRadians(newFov / 2.0f)) / 1000.0f;
    }

    public Camera readFrom(ScriptValue source) {
        // Position and target are set before setHeading because setHeading rebuilds up from the
        // direction target minus position.
        setLookAt(source.elementAt(3).getDecimal(), source.elementAt(4).getDecimal(), source.elementAt(5).getDecimal(), source.elementAt(6).getDecimal(), source.elementAt(7).getDecimal(), source.elementAt(8).getDecimal());
        setFov(source.elementAt(0).getDecimal());
        setHeading(source.elementAt(9).getDecimal());
        setClipPlanes(source.elementAt(1).getDecimal(), source.elementAt(2).getDecimal());
        for (int i = 0; i < extras.length; i++) {
            setExtra(i, source.elementAt(i + 10).getDecimal());
        }
        return this;
    }

    public void reset() {
        position.set(0.0f, 0.0f, 10.0f);
        target.set(0.0f, 0.0f, 0.0f);
        up.set(0.0f, 1.0f, 0.0f);
        fov = 35.0f;
        nearPlane = 100.0f;
        farPlane = 8000.0f;
    }

    public void setZoom(float zoomFactor) {
        zoom = zoomFactor;
        // fovFactor follows the zoomed angle: fov 35 and zoom 2 give computeFovFactor(70) ≈
        // 0.000574. Zoom is applied again separately in applyProjection.
        float effectiveFov = fov * zoomFactor;
        computeFovFactor(effectiveFov);
    }

    public void drawGizmo() {
        // The fourth uniform is 1 for a positive fov and 0 otherwise, passed beside the camera
        // position.
        float z = fov > 0.0f ? 1.0f : 0.0f;
        SpriteRenderer.setUniformValues(position.x, position.y, position.z, z);
    }

    public void setHeading(float angle) {
        heading = angle;
        tmpMatrix.setIdentity();
        tmpVec.set(target).sub(position);
        // Yaw is the angle of the horizontal view direction from atan2(z, x), turned by 90
        // degrees. The heading then rolls about Z, and the combined matrix rotates world up into
        // the new up vector.
        float degrees = (float) Math.toDegrees(Math.atan2(tmpVec.z, tmpVec.x));
        tmpMatrix.rotate(degrees + 90.f, 0f, 1f, 0f);
        tmpMatrix.rotate(angle, 0f, 0f, 1f);
        // Up is reset to world up before rotating so repeated calls don't build on earlier
        // rotations.
        up.set(0.0f, 1.0f, 0.0f);
        tmpMatrix.transformPoint(up);
        up.normalize();
    }

    public void setLookAt(float posX, float posY, float posZ, float targetX, float targetY, float targetZ) {
        position.set(posX, posY, posZ);
        target.set(targetX, targetY, targetZ);
    }

    public void setFov(float newFov) {
        fov = newFov;
    }

    public void setClipPlanes(float near, float far) {
        nearPlane = near;
        farPlane = far;
    }

    public void setExtra(int index, float value) {
        extras[index] = value;
    }

}
