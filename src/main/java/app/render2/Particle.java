/*
 * Renders a particle effect identified by the numeric prefix of its key, fetching the emitter for
 * the sprite's serial and that id on every draw. isLoaded advances the frame by the display scale
 * and always returns false. setFrameIndex marks the emitter for an update on the next render, and
 * clearNeedsUpdate drops that mark.
 */
package app.render2;

import app.engine.ParticleEmitter;
import app.engine.RenderState;
import app.render.HashPath;
import app.render.Sprite;

public final class Particle extends Sprite {

    public int particleId;
    public boolean needsUpdate = true;

    /**
     * A prefix that does not parse as an int makes the constructor throw NumberFormatException.
     */
    public Particle(String key) {
        // The key carries a three-character suffix after the numeric id
        this.particleId = Integer.parseInt(key.substring(0, key.length() - 3));
        this.key = key;
    }

    public ParticleEmitter createSprite() {
        HashPath path = HashPath.acquire();
        path.reset();
        path.push(this.serial);
        path.push(this.particleId);
        return ParticleEmitter.getOrCreate(path);
    }

    public void clearNeedsUpdate() {
        this.needsUpdate = false;
    }

    @Override
    public void tint(float x, float y, float z) {
        // A non-zero position wraps the render between scaleMatrix and endLayer; at all-zero the
        // render uses the current state unchanged.
        int moved = (x != 0.0F || y != 0.0F || z != 0.0F ? 1 : 0);
        if (moved != 0) {
            RenderState.endPass();
            RenderState.scaleMatrix(x, y, z);
        }

        this.createSprite().render(this.frameIndex, this.needsUpdate);
        if (moved != 0) {
            RenderState.endLayer();
        }

    }

    @Override
    public String toString() {
        return "Particle " + this.particleId;
    }

    @Override
    public boolean isLoaded() {
        this.paused = false;
        this.frameIndex += Sprite.getDisplayScale();
        return this.paused;
    }

    @Override
    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
        this.needsUpdate = true;
    }
}
