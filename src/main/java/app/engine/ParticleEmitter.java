/*
 * Loads particle effect definitions from binary resources, builds emitters that hold pre-timed
 * particles taken from a static pool, and turns them each frame into vertex data for instanced
 * quads or a trail ribbon. getOrCreate and loadEffect look up emitters and effects in two
 * MemoryBuffer caches and stamp them with the game loop's restart count, so entries not used in
 * the current count can be evicted and disposed. render sends an emitter either to
 * renderParticles, or to renderTrail, which lets Trail build a ribbon mesh. renderParticles
 * collects the particles alive at the current frame into lookupTable and has writeVertices turn
 * them into float blocks. drawInstanced and drawBuffer then pass that data to the GL side. Scratch
 * vectors, matrices, the random source and the particle pool are static and shared by all
 * emitters, so each call overwrites the values left by the previous one.
 */
package app.engine;

import app.GlyphAtlas;
import app.GlContext;
import app.ResourceLoader;
import app.render.CodecUtil;
import app.render.HashPath;
import app.render.ManagedBlock;
import app.render.MemoryBuffer;
import app.render.PooledEffect;
import app.render.Skeleton;
import app.script.table.IntKey;
import app.script.table.Matrix4;
import app.script.table.ObjectList;
import app.script.table.Vector3;
import app.script.table.Vector4;
import render.SpriteRenderer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Random;

/**
 * Each emitter is a cache entry in particleCache: equals and hashCode use its HashPath key, size
 * reports the bytes charged to MemoryManager, and isEvictable becomes true once getOrCreate has
 * not stamped it during the current restart count.
 */
public final class ParticleEmitter implements ManagedBlock {
    /**
     * All 16 values are copied unchanged into every batch header by writeHeader; changing its
     * length changes the header size, which writeVertices counts as 33 floats per batch.
     */
    public static float vertexTemplate[] = {0f, 1f, 0f, 0f, 0f, 3f, 0f, 0f, 2f, 3f, 0f, 0f, 2f, 1f, 0f, 0f};
    /**
     * Quads per batch for the mesh built in buildMesh and the size of scratchBuffer; writeVertices
     * uses the literals 66 and 33, so they must change together with this value.
     */
    private static final int PARTICLES_PER_BATCH = 66;
    // 6 vertices of 4 floats per particle quad
    public static ByteBuffer scratchBuffer = GlyphAtlas.allocateNative(PARTICLES_PER_BATCH * 6 * 4 * 4);

    /**
     * Shared key reused by getOrCreate to build a path holding only the effect id; the emitter is
     * stored under a new HashPath built from it, not under this instance.
     */
    public static HashPath loader = new HashPath(1);
    /**
     * Reused lookup key for effectCache; ParticleEffect.equals accepts an IntKey and compares its
     * value with the effect id.
     */
    public static IntKey idMapper = new IntKey(0);
    /**
     * Fixed rotations, -90 degrees about Z and 90 about X as set in the static block below,
     * applied by updateParticle to a particle's direction when motionType is 1 and axisX or axisZ
     * is nonzero.
     */
    public static Matrix4 rotationZ = new Matrix4();
    public static Matrix4 rotationX = new Matrix4();

    static {
        rotationZ.rotate(-90, 0, 0, 1);
        rotationX.rotate(90, 1, 0, 0);
    }

    /**
     * Emitter cache and effect-definition cache, registered with MemoryManager below; clearCaches
     * and resetAll empty both. The size arguments are 4096 << 10 = 4,194,304 and 1 << 20 =
     * 1,048,576.
     */
    public static MemoryBuffer particleCache = new MemoryBuffer("particle", 4096 << 10, 4096 << 10);
    public static MemoryBuffer effectCache = new MemoryBuffer("define", 1 << 20, 1 << 20);

    static {
        MemoryManager.registerEntry(particleCache);
        MemoryManager.registerEntry(effectCache);
    }

    /**
     * Definition of one effect, read from the resource named by its index with a ".pe" suffix; it
     * also holds the spawn logic that fills the shared position, direction and offset vectors for
     * a particle.
     */
    public static class ParticleEffect implements ManagedBlock {
        /**
         * Restart count stamped by loadEffect through setCacheIndex; isEvictable compares it with
         * the current count.
         */
        public int lastUsed;
        public int updateRate;
        public int displayMode;
        public int shapeType;
        public float outerSize;
        public float innerSize;
        public float spawnCount;
        public float spawnVariance;
        public boolean respawn;
        public boolean burst;
        public float startDelay;
        public float duration;
        public float cycle;
        public float life;
        public float lifeVariance;
        public float spreadAngle;
        public float tiltAngle;
        public int blendOverride;
        public int blendMode;
        public int spaceMode;
        public int mappingMode;
        public String imageName;
        public int imageIndex;
        public int frameMode;
        public int frameRate;
        public int frameCount;
        public int columns;
        public float[] region;
        public int anchor;
        public float quadWidth;
        public float quadHeight;
        public float[] distanceCurve;
        public float speed;
        public float speedVariance;
        public float rotation;
        public float rotationVariance;
        public float[] rotationCurve;
        public float rotationSpeed;
        public float rotationSpeedVariance;
        public float[] sizeCurve;
        public float size;
        public float sizeVariance;
        public float[] alphaCurve;
        public float alpha;
        public float alphaVariance;
        public float[] colorCurve;
        public int startColor;
        public int endColor;
        public float motionType;
        public float acceleration;
        public float velocity;
        public float axisX;
        public float axisY;
        public float axisZ;
        public int memorySize;
        public int id;

        /**
         * Reads every field in one fixed order, so the order of these reads is the file format:
         * inserting or moving a read shifts every later value. Each curve is a short length
         * followed by that many floats, and a zero length means the property is not curved. Any
         * failure is printed and rethrown as EngineException naming the index.
         */
        public ParticleEffect(int index) {
            try {
                var path = CodecUtil.toFileName(index, ".pe");
                var input = new DataInputStream(new BufferedInputStream(ResourceLoader.open(path)));
                var size = input.available();
                updateRate = input.readInt();
                displayMode = input.readInt();
                shapeType = input.readInt();
                outerSize = input.readFloat();
                innerSize = input.readFloat();
                spawnCount = input.readFloat();
                spawnVariance = input.readFloat();
                respawn = input.readBoolean();
                burst = input.readBoolean();
                startDelay = input.readFloat();
                duration = input.readFloat();
                cycle = input.readFloat();
                life = input.readFloat();
                lifeVariance = input.readFloat();
                spreadAngle = input.readFloat();
                tiltAngle = input.readFloat();
                blendOverride = input.readInt();
                blendMode = input.readInt();
                spaceMode = input.readInt();
                mappingMode = input.readInt();
                imageName = input.readUTF();
                imageIndex = input.readInt();
                frameMode = input.readInt();
                frameRate = input.readInt();
                frameCount = input.readInt();
                columns = input.readInt();
                // Six slots are allocated for getRegionBounds; only the first four are changed
                // here or read later by writeHeader.
                region = new float[6];
                TextureImage.obtain(imageName).getRegionBounds(imageIndex, region);
                // turn the region bounds into the size of one frame cell
                region[2] -= region[0];
                region[3] -= region[1];
                // Example: bounds (0, 0, 256, 128) with 4 columns and 6 frames give a cell width
                // of 256 / 4 = 64 and a height of 128 / ceil(1.5) = 128 / 2 = 64. columns must be
                // nonzero for a finite result.
                region[2] /= columns;
                region[3] /= Math.ceil(frameCount / (float) columns);
                anchor = input.readInt();
                quadWidth = input.readFloat();
                quadHeight = input.readFloat();
                // sampleCurve reads entries up to index 100, so a non-empty curve needs at least
                // 101 values.
                distanceCurve = new float[input.readShort()];
                for (int ij = 0; ij < distanceCurve.length; ij++) distanceCurve[ij] = input.readFloat();
                speed = input.readFloat();
                speedVariance = input.readFloat();
                rotation = input.readFloat();
                rotationVariance = input.readFloat();
                rotationCurve = new float[input.readShort()];
                for (int ij = 0; ij < rotationCurve.length; ij++) rotationCurve[ij] = input.readFloat();
                rotationSpeed = input.readFloat();
                rotationSpeedVariance = input.readFloat();
                sizeCurve = new float[input.readShort()];
                for (int ij = 0; ij < sizeCurve.length; ij++) sizeCurve[ij] = input.readFloat();
                this.size = input.readFloat();
                sizeVariance = input.readFloat();
                alphaCurve = new float[input.readShort()];
                for (int ij = 0; ij < alphaCurve.length; ij++) alphaCurve[ij] = input.readFloat();
                alpha = input.readFloat();
                alphaVariance = input.readFloat();
                colorCurve = new float[input.readShort()];
                for (int ij = 0; ij < colorCurve.length; ij++) colorCurve[ij] = input.readFloat();
                startColor = input.readInt();
                endColor = input.readInt();
                // Read as an int but kept in a float field; motionType is compared with 1, 2 and
                // 3.
                motionType = input.readInt();
                acceleration = input.readFloat();
                velocity = input.readFloat();
                // Axis flags, also ints kept as floats, are only tested against zero: they enable
                // movement or rotation along that axis in writeParticle and, for X and Z, the
                // fixed rotations in updateParticle.
                axisX = input.readInt();
                axisY = input.readInt();
                axisZ = input.readInt();
                // available() is read before and after the fields, so this counts the bytes the
                // stream reported as consumed; the amount is charged to MemoryManager below and
                // dispose returns the same amount.
                memorySize = size - input.available();
                id = index;
                input.close();
                MemoryManager.allocate(memorySize);
            } catch (Exception e) {
                e.printStackTrace(System.out);
                throw new EngineException("Don't load particle " + index, e);
            }
        }

        /**
         * Stamps the effect with the given restart count and returns that count unchanged.
         */
        public static int setCacheIndex(ParticleEffect effect, int index) {
            effect.lastUsed = index;
            return index;
        }

        @Override
        public boolean isEvictable() {
            // True once the effect has not been loaded during the current restart count.
            return lastUsed < GameLoop.getRestartCount();
        }

        @Override
        public int size() {
            return memorySize;
        }

        @Override
        public void dispose() {
            // Zeroing memorySize means a second dispose returns nothing more and size then reports
            // 0.
            MemoryManager.returnMemory(memorySize);
            memorySize = 0;
        }

        /**
         * Randomizes one particle from the base values and variances, each drawn uniformly from
         * base minus variance to base plus variance: size 10 with sizeVariance 2 and nextFloat
         * 0.25 gives 10 - 2 + 0.25 * 4 = 9. Rotation and rotation speed are only randomized when
         * mappingMode is 0 and are 0 otherwise. The shape method then sets the shared position and
         * direction, which are copied into the particle below.
         */
        public void initParticle(ParticleEmitter.Particle particle) {
            float tvX = mappingMode == 0 ? rotation - rotationVariance + getRandom().nextFloat() * (2) * rotationVariance : 0;
            float tvY = mappingMode == 0 ? rotationSpeed - rotationSpeedVariance + getRandom().nextFloat() * (2) * rotationSpeedVariance : 0;
            float rotVel = size - sizeVariance + getRandom().nextFloat() * (2) * sizeVariance;
            float variant = alpha - alphaVariance + getRandom().nextFloat() * (2) * alphaVariance;
            // shapeType 0, 1 and 2 select sphere, circle and box spawning; any other value calls
            // none of them, so position and direction keep what the last call left.
            switch (shapeType) {
                case 0: {
                    spawnOnSphere();
                    break;
                }
                case 1: {
                    spawnInCircle();
                    break;
                }
                case 2: {
                    spawnInBox();
                    break;
                }
            }
            // offset starts as the direction and is scaled by the random speed only in local space
            // (spaceMode 0); for world space, updateParticle recomputes the velocity later.
            float scale = speed - speedVariance + speedVariance * (2) * getRandom().nextFloat();
            getOffset().set(getDirection());
            if (spaceMode == 0) getOffset().scale(scale);
            // frameMode 1 gives each particle a fixed random frame from CodecUtil.randomRange;
            // frameMode 2 is animated in writeParticle, and every other mode starts at frame 0.
            if (frameMode == 1) {
                particle.frame = CodecUtil.randomRange(frameCount);
            } else particle.frame = 0;
            // Origin and start both get the spawn point; updateParticle later replaces start with
            // a world position but leaves origin, which the motionType 3 rotation in writeParticle
            // still uses.
            particle.originX = getPosition().x;
            particle.originY = getPosition().y;
            particle.originZ = getPosition().z;
            particle.startX = getPosition().x;
            particle.startY = getPosition().y;
            particle.startZ = getPosition().z;
            particle.dirX = getDirection().x;
            particle.dirY = getDirection().y;
            particle.dirZ = getDirection().z;
            particle.velX = getOffset().x;
            particle.velY = getOffset().y;
            particle.velZ = getOffset().z;
            particle.speed = scale;
            particle.rotation = tvX;
            particle.rotationSpeed = tvY;
            particle.size = rotVel;
            // Scale starts at 1; updateParticle replaces it with the emitter's world scale for
            // world-space particles.
            particle.scale = 1;
            particle.alpha = variant;
        }

        /**
         * Moves a freshly spawned world-space particle into world coordinates. The local spawn
         * point goes through worldMatrix, which renderParticles sets beforehand, and the direction
         * is turned either by the fixed rotations (motionType 1) or by that matrix. The direction
         * is normalized so the matrix scale does not leak into it, then scaled by particle.speed
         * times the given scale. Subtracting offset places a particle spawned part way through a
         * step back along the emitter's movement.
         */
        public void updateParticle(Particle particle, float scale, Vector3 offset) {
            getPosition().set(particle.originX, particle.originY, particle.originZ);
            getOffset().set(particle.dirX, particle.dirY, particle.dirZ);
            getWorldMatrix().transformPoint(getPosition());
            if (motionType == 1.0f) {
                if (axisX != 0.0) getRotationZ().rotateVector(getOffset());
                if (axisZ != 0.0) getRotationX().rotateVector(getOffset());
            } else {
                getWorldMatrix().rotateVector(getOffset());
            }
            getOffset().normalize();
            getPosition().subtract(offset);
            float speed = particle.speed * scale;
            getOffset().scale(speed);
            particle.startX = getPosition().x;
            particle.startY = getPosition().y;
            particle.startZ = getPosition().z;
            particle.velX = getOffset().x;
            particle.velY = getOffset().y;
            particle.velZ = getOffset().z;
            particle.scale = scale;
        }

        /**
         * Chooses an angle theta uniformly within plus or minus spreadAngle degrees of the Y axis:
         * spreadAngle 30 with nextFloat 0.75 gives 0.75 * 60 - 30 = 15 degrees. displayMode 1 adds
         * a second angle within plus or minus tiltAngle that tilts the direction out of the XY
         * plane; the point itself is always the origin.
         */
        public final void spawnOnSphere() {

            float theta = (float) Math.toRadians(((getRandom().nextFloat() * (2) * spreadAngle) - spreadAngle));
            var sinTheta = (float) Math.sin(theta);
            var cosTheta = (float) Math.cos(theta);
            if (displayMode == 1) {
                var psi = (float) Math.toRadians(((getRandom().nextFloat() * (2) * tiltAngle) - tiltAngle));
                getDirection().set(sinTheta * (float) Math.cos(psi), cosTheta, (float) Math.sin(psi));
            } else {
                getDirection().set(sinTheta, cosTheta, 0);
            }
            getDirection().normalize();
            getPosition().set(0, 0, 0);
        }

        /**
         * Picks a point on a ring between innerSize and outerSize at a random angle; the radius is
         * uniform, so points are denser per area near the inner edge. The direction is always +Y,
         * and displayMode 1 lays the ring in the XZ plane instead of XY.
         */
        public final void spawnInCircle() {
            var theta = (float) Math.toRadians(getRandom().nextFloat() * 360);
            var radius = innerSize + (getRandom().nextFloat() * (outerSize - innerSize));
            var x = ((float) Math.cos(theta) * radius);
            var y = ((float) Math.sin(theta) * radius);
            getDirection().set(0, 1, 0);
            getDirection().normalize();
            if (displayMode == 1) {
                getPosition().set(x, 0, y);
            } else {
                getPosition().set(x, y, 0);
            }
        }

        /**
         * outerSize and innerSize act as half extents here: x lies in [-outerSize, outerSize] and
         * y in [-innerSize, innerSize], with the same plane choice as spawnInCircle.
         */
        public final void spawnInBox() {
            var x = (-outerSize) + (getRandom().nextFloat() * outerSize * 2);
            var y = (-innerSize) + (getRandom().nextFloat() * innerSize * 2);
            getDirection().set(0, 1, 0);
            getDirection().normalize();
            if (displayMode == 1) {
                getPosition().set(x, 0, y);
            } else {
                getPosition().set(x, y, 0);
            }
        }

        @Override
        public boolean equals(Object obj) {
            // obj must be a ParticleEffect or an IntKey; this lets effectCache.find match an
            // effect by the shared idMapper key, and any other type fails the cast.
            return this.id == (obj instanceof ParticleEffect ? ((ParticleEffect) obj).id : ((IntKey) obj).value);
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    /**
     * These vectors and matrices are static scratch state shared by every emitter and effect. Each
     * getter returns the same instance, so a value must be used before the next spawn, update or
     * trail call overwrites it.
     */
    public static Vector3 position = new Vector3();

    public static Vector3 getPosition() {
        return position;
    }

    public static Vector3 direction = new Vector3();

    public static Vector3 getDirection() {
        return direction;
    }

    public static Vector3 offset = new Vector3();

    public static Vector3 getOffset() {
        return offset;
    }

    public static Vector3 tmpA = new Vector3();

    public static Vector3 getTmpA() {
        return tmpA;
    }

    public static Vector3 tmpB = new Vector3();

    public static Vector3 getTmpB() {
        return tmpB;
    }

    public static Vector3 scale = new Vector3();

    public static Vector3 getScale() {
        return scale;
    }

    public static Vector3 tmpC = new Vector3();

    public static Vector3 getTmpC() {
        return tmpC;
    }

    public static Matrix4 worldMatrix = new Matrix4();

    public static Matrix4 getWorldMatrix() {
        return worldMatrix;
    }

    /**
     * emitterMatrix holds the billboard rotation built in renderParticles and copied into
     * billboardMatrix; tmpMatrix is only used there to extract Euler angles.
     */
    public static Matrix4 emitterMatrix = new Matrix4(), tmpMatrix = new Matrix4();

    /**
     * Channel bytes are multiplied by 1/256, so 255 maps to about 0.996 rather than 1.
     */
    public static float colorScale = 1 / 256f;

    public static float getColorScale() {
        return colorScale;
    }

    /**
     * Plain pooled record; index is its fixed slot in the static particles array, and
     * releaseParticle pushes that slot back.
     */
    public static class Particle {
        public int index;
        public float frame;
        public float originX;
        public float originY;
        public float originZ;
        public float startX;
        public float startY;
        public float startZ;
        public float dirX;
        public float dirY;
        public float dirZ;
        public float speed;
        public float velX;
        public float velY;
        public float velZ;
        /**
         * period, startTime and life are in the same time units as frameCycle in renderParticles;
         * active is a 0 or 1 flag stored as a float.
         */
        public float period;
        public float startTime;
        public float life;
        public float active;
        public float rotation;
        public float rotationSpeed;
        public float size;
        public float scale;
        public float alpha;

        public Particle(int index) {
            this.index = index;
        }
    }

    /**
     * This emitter's particles, taken from the pool. The constructor's spawn loop may stop early
     * and leave trailing nulls, and renderParticles and dispose treat the first null as the end.
     */
    public Particle activeParticles[];
    /**
     * A fixed pool of 30000 + 11943 = 41,943 particles, with freeIndices as a stack of free slots;
     * freeCount is the stack height, and the static block starts with every slot free.
     */
    public static Particle[] particles;
    public static int[] freeIndices;
    public static int freeCount;

    static {
        particles = new Particle[30000 + 11943];
        freeIndices = new int[30000 + 11943];
        for (var i = 0; i < particles.length; i++) {
            particles[i] = new Particle(i);
            freeIndices[i] = i;
        }
        freeCount = particles.length;
    }

    /**
     * Pops a free slot. When none is left it asks particleCache to evict 8192, since disposed
     * emitters push their particles back, and it throws if that still frees none.
     */
    public static Particle acquireParticle() {
        if (freeCount < 1) {
            particleCache.evict(8192);
            if (freeCount < 1) throw new EngineException("Particle item not enough");
        }
        return particles[freeIndices[--freeCount]];
    }

    /**
     * Each particle must be released once per acquire, because the stack has room for exactly the
     * pool size.
     */
    public static void releaseParticle(Particle particle) {
        freeIndices[freeCount++] = particle.index;
    }

    // pairs of (particle index, time within its cycle) for the particles drawn this frame
    public static float lookupTable[] = new float[1024];

    /**
     * One Random shared by all spawning and timing code.
     */
    public static Random getRandom() {
        return random;
    }

    /**
     * Emitters registered for GL cleanup; invalidateAll and dispose both lock on this list.
     */
    public static ObjectList activeEmitters = new ObjectList();

    /**
     * Static bridge that lets the inner Trail class call the outer emitter's sampleCurve.
     */
    public static float sampleCurveOf(ParticleEmitter emitter, float[] curve, float t) {
        return emitter.sampleCurve(curve, t);
    }

    public static ParticleEffect getEffect(ParticleEmitter emitter) {
        return emitter.effect;
    }

    /**
     * Ribbon for displayMode 2. points is a ring of base/tip pairs, two per segment, and segments
     * holds one entry per pair: w is the time it was added and xyz is a shrink offset used with a
     * size curve. head is the next point to write, tail the oldest pair and count the number of
     * pairs.
     */
    public class Trail {
        public Vector3 lastBase = new Vector3();
        public Vector3 lastTip = new Vector3();

        public int lastTick;
        public float[] startColor = new float[3], colorDelta = new float[3], color = new float[3];

        public Vector3[] points;
        public Vector4[] segments;

        public int count, head, tail;

        public float time;

        public float timeStep;

        public Trail(ParticleEffect effect) {
            // One step per call to update; updateRate 60 gives about 0.016668. The ring holds
            // spawnCount segments, so spawnCount sets the trail length.
            timeStep = 1f / effect.updateRate + 0.000001f;
            points = new Vector3[(int) effect.spawnCount * 2];
            segments = new Vector4[(int) effect.spawnCount];
            for (int i = 0; i < points.length; i++) points[i] = new Vector3();
            for (int i = 0; i < segments.length; i++) segments[i] = new Vector4();
            unpackColor(effect.startColor, startColor);
            // colorDelta starts as the end color and becomes end minus start per channel, so start
            // plus delta times t blends from start to end.
            unpackColor(effect.endColor, colorDelta);
            for (int j = 0; j < 3; j++) colorDelta[j] -= startColor[j];
        }

        /**
         * Adds the current base (local origin) and tip (0, outerSize, 0) in world space, drops
         * expired segments and writes the ribbon into the shared RenderState byte buffer. Returns
         * the buffer position where this mesh starts, or -1 when fewer than two segments remain;
         * drawBuffer later reads the mesh from that position.
         */
        public int update(int frame, ParticleEffect effect) {
            var matrix = RenderState.getTransformedMatrix();
            matrix.transformPoint(getTmpB().set(0, effect.outerSize, 0));
            matrix.transformPoint(getTmpA().set(0, 0, 0));
            time += timeStep;
            var restartCount = GameLoop.getRestartCount();
            // Length of the matrix's Y column, the world scale along Y; startDelay and duration
            // are reused below as thresholds scaled by it.
            var scaleY = (float) Math.sqrt((matrix.m01 * matrix.m01) + (matrix.m11 * matrix.m11) + (matrix.m21 * matrix.m21));
            var maxDistA = effect.startDelay * scaleY;
            var maxDistB = effect.duration * scaleY;
            // Dot products of the current points with the points from the previous call, compared
            // against the two thresholds.
            var distA = getTmpA().dot(lastBase);
            var distB = getTmpB().dot(lastTip);
            var elapsed = restartCount - lastTick;
            // An empty trail is seeded with the previous points only if the last call was less
            // than two restart counts ago; a non-empty trail not updated for more than five is
            // cleared.
            if (count == 0) {
                if (elapsed < 2) {
                    if (distA > maxDistA || distB > maxDistA) addSegment(lastBase, lastTip, time - elapsed);
                }
            } else if (elapsed > 5) {
                count = head = tail = 0;
            }
            if (count > 0) {
                if (distA > maxDistB || distB > maxDistB) {
                    // Arc segments are added before the current pair so the ring stays in time
                    // order; they need a current skeleton and quality above 0.
                    if (Skeleton.current != null && GameLoop.getQuality() > 0) addArcSegments(effect);
                    addSegment(getTmpA(), getTmpB(), time);
                }
            }
            // Saved only after the segment checks, because those checks compare against the
            // previous call's points.
            lastBase.set(getTmpA());
            lastTip.set(getTmpB());
            lastTick = restartCount;
            // drop segments that outlived the trail life
            while (count > 0 && time - segments[tail >> 1].w > effect.life) {
                count--;
                tail += 2;
                if (tail >= points.length) tail = 0;
            }
            if (count < 2) return -1;
            // Reserves 32 bytes per point. The leading int is count * 2 - 2, which drawBuffer
            // turns into a buffer limit at 32 bytes per vertex; each segment below writes two
            // vertices of eight floats.
            var buffer = RenderState.getByteBuffer(points.length * (16 + 16));
            var pos = buffer.position();
            buffer.putInt(count * 2 - 2);
            var width = effect.frameMode == 0 ? 10 : 5;
            float length = count - 1;

            // The texture offset scrolls with the frame when lifeVariance is nonzero. Example:
            // frame 250, lifeVariance 2 and 5 segments (length 4) give 250 * 2 * 0.01 = 5, 5 % 4 =
            // 1 and 1 / 4 = 0.25, so texc starts at 0.75 and rises by 1/4 per segment.
            var texc = effect.lifeVariance != 0.0 ? 1 - frame * effect.lifeVariance * 0.01f % length / length % 1f : 0f;

            var tstep = 1f / length;

            var from = head;
            for (int index = 0; index < count; index++) {
                // Progress runs from 1 to 101 across the ribbon: with 5 segments it is 1, 26, 51,
                // 76 and 101, and 101 makes sampleCurve return its last entry.
                var progress = index * 100 / length + 1f;
                var alpha = effect.alphaCurve.length > 0 ? sampleCurveOf(ParticleEmitter.this, effect.alphaCurve, progress) : 1f;
                var hO = effect.sizeCurve.length > 0 ? sampleCurveOf(ParticleEmitter.this, effect.sizeCurve, progress) : 0f;
                // Without a color curve the blend factor is progress * 0.01, which reaches 1.01 at
                // the last segment.
                if (effect.colorCurve.length > 0) for (int i2 = 0; i2 < 3; i2++) color[i2] = startColor[i2] + (sampleCurveOf(ParticleEmitter.this, effect.colorCurve, progress) * colorDelta[i2]);
                else for (int i2 = 0; i2 < 3; i2++) color[i2] = startColor[i2] + (colorDelta[i2] * (progress * 0.01f));
                // Walks backward from head, newest pair first, wrapping from index 0 to the end of
                // the ring.
                if (from <= 0) from = points.length;
                var tip = points[from - 1];
                var base = points[from - 2];
                from -= 2;
                // With a size curve, base and tip move toward each other by the stored offset
                // scaled by one minus the curve value. The results live in tmpA and tmpB, whose
                // values from this update were already saved into lastBase and lastTip.
                if (effect.sizeCurve.length > 0) {// using smooth
                    var curve = segments[from >> 1];
                    getScale().set(curve.x, curve.y, curve.z).scale(1f - hO);
                    base = getTmpA().set(base).add(getScale());
                    tip = getTmpB().set(tip).subtract(getScale());
                }

                // Base vertex: position, width plus texc in w, then RGBA; the tip vertex that
                // follows carries texc alone in w.
                buffer.putFloat(base.x);
                buffer.putFloat(base.y);
                buffer.putFloat(base.z);
                buffer.putFloat(width + texc);

                buffer.putFloat(color[0]);
                buffer.putFloat(color[1]);
                buffer.putFloat(color[2]);
                buffer.putFloat(alpha);

                buffer.putFloat(tip.x);
                buffer.putFloat(tip.y);
                buffer.putFloat(tip.z);
                buffer.putFloat(texc + 0f);

                buffer.putFloat(color[0]);
                buffer.putFloat(color[1]);
                buffer.putFloat(color[2]);
                buffer.putFloat(alpha);
                texc += tstep;
            }
            return pos;
        }


        /**
         * Takes bits 16 to 23, 8 to 15 and 0 to 7 as red, green and blue and ignores the top byte:
         * 0xFF8000 gives 255/256, 128/256 = 0.5 and 0.
         */
        public final void unpackColor(int color, float[] data) {
            data[0] = ((color & 0x00ff0000) >> 16) * getColorScale();
            data[1] = ((color & 0x0000ff00) >> 8) * getColorScale();
            data[2] = ((color & 0x000000ff)) * getColorScale();
        }

        /**
         * Appends a base/tip pair at head. Once the ring is full, count stays at capacity and tail
         * advances past the oldest pair instead. With a size curve the segment stores the unit
         * direction from a to b times half the dot product of b and a, which update later
         * subtracts from the ends; without one, only the timestamp is set.
         */
        public final void addSegment(Vector3 a, Vector3 b, float timestamp) {
            if (count < points.length / 2) count++;
            else if ((tail += 2) >= points.length) tail = 0;
            if (getEffect(ParticleEmitter.this).sizeCurve.length > 0) {
                getOffset().set(b).subtract(a).normalize();
                getOffset().scale(b.dot(a) * 0.5f);
                segments[head >> 1].set(getOffset().x, getOffset().y, getOffset().z, timestamp);
            } else segments[head >> 1].w = timestamp;
            points[head++].set(a);
            points[head++].set(b);
            if (head >= points.length) head = 0;
        }

        // fills the gap of a fast swing with segments sampled from the skeleton animation
        public final void addArcSegments(ParticleEffect effect) {
            getScale().set(getTmpB()).subtract(getTmpA()).normalize();
            getTmpC().set(lastTip).subtract(lastBase).normalize();
            // Angle in degrees between the current and previous base-to-tip directions. Example:
            // innerSize 10 and an angle of 45 pass the 15-degree test and give ceil(4.5) = 5, so
            // four extra pairs are sampled at progress 0.8, 0.6, 0.4 and 0.2, each stamped time -
            // timeStep * progress. Only scale and tmpC are overwritten, so tmpA and tmpB still
            // hold the current pair for update.
            var angle = (float) Math.toDegrees(Math.acos(getScale().dotProduct(getTmpC())));
            if (angle < 1.5f * effect.innerSize) return;
            var ceil = (int) Math.ceil(angle / effect.innerSize);
            for (var i = 1; i < ceil; i++) {
                var progress = 1f - (i * (1f / ceil));
                var matrix = Skeleton.current.computeMatrix(progress);
                matrix.transformPoint(getTmpC().set(0, effect.outerSize, 0));
                matrix.transformPoint(getScale().set(0, 0, 0));
                addSegment(getScale(), getTmpC(), time - (timeStep * progress));
            }
        }

    }

    /**
     * World-space movement tracking for renderParticles: whether scratchA holds a previous world
     * position, and the frame it was taken at.
     */
    public boolean hasLastPosition;
    public int lastFrame;
    public ParticleEffect effect;
    public Trail trail;
    public HashPath key;
    /**
     * bufferSize is the byte count charged to MemoryManager and reported by size; memoryHandle is
     * the byte count reserved with TextureMemory. vertexBuffer and vertexArray are GL names, and a
     * vertexBuffer of 0 means the mesh still has to be built.
     */
    public int bufferSize, vertexBuffer, vertexArray, memoryHandle;
    /**
     * Only created for displayMode 0; renderParticles refreshes it from emitterMatrix and
     * drawInstanced passes it along.
     */
    public Matrix4 billboardMatrix;
    /**
     * Only created for world-space or respawning effects. scratchA is the last world position,
     * scratchB the movement since then, and scratchC either the position before it or a scaled
     * copy of the movement.
     */
    public Vector3 scratchA, scratchB, scratchC;

    public static Matrix4 getRotationZ() {
        return rotationZ;
    }

    public static Matrix4 getRotationX() {
        return rotationX;
    }

    /**
     * Restart count stamped by getOrCreate; the emitter becomes evictable once the count moves
     * past it.
     */
    public int lastUpdate;

    /**
     * Linear interpolation in a curve sampled at whole percentages: value 25.4 gives curve[25] +
     * 0.4 * (curve[26] - curve[25]). Values of 100 or more return curve[100].
     */
    public final float sampleCurve(float[] curve, float value) {
        var index = (int) value;
        if (index < 100) {
            var alpha = value - index;
            var a = curve[index];
            var b = curve[index + 1];
            return a + ((b - a) * alpha);
        } else return curve[100];
    }

    public static Random random = new Random();

    /**
     * Trail effects (displayMode 2) get a Trail, charge spawnCount * 72 bytes and stop here with
     * no particles. Other effects get a fixed schedule of pooled particles whose start times
     * spread spawn waves over duration. World-space or respawning effects leave their particles
     * uninitialized until renderParticles spawns them.
     */
    public ParticleEmitter(HashPath key) {
        effect = loadEffect(key.getLastValue());
        if (effect.displayMode == 2) {// trail mode
            trail = new Trail(effect);
            this.key = key;
            MemoryManager.allocate(bufferSize = (int) effect.spawnCount * 72);
            return;
        } else if (effect.displayMode == 0) billboardMatrix = new Matrix4();
        if (effect.spaceMode == 1 || effect.respawn) {
            scratchA = new Vector3();
            scratchB = new Vector3();
            scratchC = new Vector3();
        }
        // updates is how many cycles a particle can span: life 2, lifeVariance 0.5 and cycle 1
        // give ceil(2.5) = 3. The array then holds the most particles those waves could need, for
        // example (10 + 2) * 1 * 3 = 36 for spawnCount 10, spawnVariance 2 and duration 1.
        var updates = (int) Math.ceil((effect.life + effect.lifeVariance) / effect.cycle);
        var particlesPerSecond = (int) ((effect.spawnCount + effect.spawnVariance) * effect.duration * updates);
        activeParticles = new Particle[particlesPerSecond];
        float current = 0;

        // Each particle starts 1/rate after the previous one, with a random rate around
        // spawnCount. When the running time reaches duration, the next wave starts one cycle
        // later; after the last wave the loop breaks and leaves any remaining slots null. Burst
        // effects use a stride of 0, so every slot gets start time 0 and the loop ends only when
        // the array is full.
        for (int i = 0, update = 1; i < particlesPerSecond; i++) {
            var value = effect.spawnCount - effect.spawnVariance;
            var random = value + (getRandom().nextFloat() * effect.spawnVariance * 2);
            var stride = 1 / random;
            if (effect.burst) stride = 0;
            activeParticles[i] = acquireParticle();
            // Every particle repeats with the period of all waves together, so the pattern loops
            // after cycle * updates.
            activeParticles[i].period = effect.cycle * updates;
            activeParticles[i].startTime = current + ((update - 1) * effect.cycle);
            var value_1 = effect.life - effect.lifeVariance;
            var random_1 = value_1 + (ParticleEmitter.getRandom().nextFloat() * (2) * effect.lifeVariance);
            activeParticles[i].life = random_1;
            activeParticles[i].active = 0;
            // Local, non-respawning particles are randomized once here and reused in every period.
            if (effect.spaceMode != 1 && !effect.respawn) {
                effect.initParticle(activeParticles[i]);
            }
            current += stride;
            if (current >= effect.duration) {
                if (update >= updates) {
                    break;
                } else {
                    current = 0;
                    update++;
                }
            }
        }
        // 100 bytes per particle plus 1024: 36 particles give 36 * 100 + 1024 = 4624 bytes.
        // memoryHandle reserves 4096 bytes with TextureMemory, and dispose returns both amounts.
        bufferSize = particlesPerSecond * (4 + (16 * 2) + (16 * 4)) + 1024;
        memoryHandle = 1 << 12;
        this.key = key;
        MemoryManager.allocate(bufferSize);
        TextureMemory.reserve(memoryHandle);
    }

    public static void clearCaches() {
        particleCache.clear();
        effectCache.clear();
    }

    /**
     * Looks up the effect by id with the shared idMapper key, loads and caches it on a miss, and
     * stamps it as used for the current restart count.
     */
    public static ParticleEffect loadEffect(int index) {
        var effectKey = idMapper.setValue(index);
        var e = (ParticleEffect) effectCache.find(effectKey);
        if (e == null) {
            e = new ParticleEffect(index);
            effectCache.add(e);
        }
        ParticleEffect.setCacheIndex(e, GameLoop.getRestartCount());
        return e;
    }

    /**
     * Local-space, non-respawning effects are keyed by their id alone, so every caller of such an
     * effect shares one emitter; other effects get one emitter per full key path. Either way the
     * emitter is stamped for the current restart count.
     */
    public static ParticleEmitter getOrCreate(HashPath key) {
        var id = key.getLastValue();
        var effect = loadEffect(id);
        if (effect.spaceMode == 0 && !effect.respawn) key = loader.reset().push(id);
        var emitter = (ParticleEmitter) particleCache.find(key);
        if (emitter == null) {
            emitter = new ParticleEmitter(new HashPath(key));
            particleCache.add(emitter);
        }
        emitter.lastUpdate = GameLoop.getRestartCount();
        return emitter;
    }

    /**
     * Empties both caches, then deletes the GL objects of every registered emitter.
     */
    public static void resetAll(GlContext gl) {
        particleCache.clear();
        effectCache.clear();
        invalidateAll(gl);
    }

    /**
     * Holds the activeEmitters lock while deleting each emitter's GL objects, then empties the
     * list.
     */
    public static void invalidateAll(GlContext gl) {
        synchronized (activeEmitters) {
            for (var i = 0; i < activeEmitters.size(); i++)
                ((ParticleEmitter) activeEmitters.get(i)).deleteBuffers(gl);
            activeEmitters.clear();
        }
    }

    public boolean hasNoTrail() {
        return this.trail == null;
    }


    /**
     * Hands both GL names to the context and resets vertexBuffer to 0, so the next drawInstanced
     * rebuilds the mesh; the emitter also drops its particle array and trail here.
     */
    public final void deleteBuffers(GlContext gl) {
        var id = new int[]{vertexBuffer, vertexArray};
        gl.ignoreBuffers(1, id, 1);
        gl.deleteBuffers(1, id, 0);
        vertexBuffer = 0x0;
        activeParticles = null;
        trail = null;
    }

    @Override
    public boolean isEvictable() {
        return lastUpdate < GameLoop.getRestartCount();
    }

    @Override
    public int size() {
        return bufferSize;
    }

    @Override
    public void dispose() {
        // The nonzero check makes the body run once. Particles go back to the pool up to the first
        // null slot, memory and texture bytes are returned, both counters are zeroed, and the
        // emitter leaves activeEmitters.
        if (bufferSize != 0 || memoryHandle != 0) {
            if (activeParticles != null) {
                for (var i = 0; i < activeParticles.length; i++) {
                    if (activeParticles[i] == null) break;
                    releaseParticle(activeParticles[i]);
                }
            }
            MemoryManager.returnMemory(bufferSize);
            TextureMemory.releaseBytes(memoryHandle);
            bufferSize = memoryHandle = 0;
            synchronized (activeEmitters) {
                activeEmitters.remove(this);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Matches another emitter's key or a bare HashPath, which lets particleCache.find look
        // emitters up by path.
        return key.equals(obj instanceof ParticleEmitter ? ((ParticleEmitter) obj).key : (HashPath) obj);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Skips outline-only images and transforms with any axis scale below 0.0001. Otherwise
     * Trail.update writes the mesh and drawEffectPass gets its offset, with the final flag set
     * only when quality and frameMode are both above 0.
     */
    public void renderTrail(int frame) {
        var image = TextureImage.obtain(effect.imageName);
        if (image.isOutlineOnly()) return;
        RenderState.getTransformedMatrix().getScale(getOffset());
        if (getOffset().x < 0.0001f || getOffset().y < 0.0001f || getOffset().z < 0.0001f) return;
        var trailMesh = trail.update(frame, effect);
        if (trailMesh < 0) return;
        RenderState.drawEffectPass(this, image, trailMesh, GameLoop.getQuality() > 0 && effect.frameMode > 0);
    }

    /**
     * Trail emitters draw through renderTrail and all others through renderParticles, which gets
     * the capture flag as flip and mode as the spawn permission.
     */
    public void render(int frame, boolean mode) {
        if (!RenderState.canRender() || RenderState.autoTest) return;
        if (hasNoTrail()) renderParticles(frame, RenderState.needsCapture(), mode);
        else renderTrail(frame);
    }

    /**
     * Picks the particles alive at this frame, records them in lookupTable as (index, time in
     * cycle) pairs, writes their vertex data and queues one draw. World-space effects also track
     * the emitter's movement, open a transformed pass that endLayer closes at the end, and spawn
     * particles lazily; spawn false suppresses those spawns for this call.
     */
    public void renderParticles(int frame, boolean flip, boolean spawn) {
        var image = TextureImage.obtain(effect.imageName);
        if (image.isOutlineOnly()) return;
        // World-space effects use the full transformed matrix and others the plain matrix. The
        // copy goes into the shared worldMatrix because updateParticle reads it.
        var transform = effect.spaceMode == 1 ? RenderState.getTransformedMatrix() : RenderState.getMatrix();
        worldMatrix.set(transform);
        var matrix = worldMatrix;
        matrix.getScale(getOffset());
        if (getOffset().x < 0.0001f || getOffset().y < 0.0001f || getOffset().z < 0.0001f) return;
        // The largest axis scale is used for sizes, speeds and movement correction.
        var scale = Math.max(Math.max(getOffset().x, getOffset().y), getOffset().z);
        emitterMatrix.setIdentity();
        if (effect.spaceMode == 1) {
            // track how far the emitter moved since the last frame
            if (hasLastPosition && Math.abs(lastFrame - frame) <= 150) {
                scratchC.set(scratchA);
                matrix.transformPoint(scratchA.set(0, 0, 0));
                scratchB.set(scratchA).subtract(scratchC);
            } else {
                matrix.transformPoint(scratchA.set(0, 0, 0));
                scratchB.set(0, 0, 0);
                hasLastPosition = true;
            }
            lastFrame = frame;
            // World-space billboards take the rotation of the transformed matrix as Euler angles.
            if (effect.displayMode == 0) {
                tmpMatrix.set(RenderState.getTransformedMatrix());
                tmpMatrix.getEulerAngles(getOffset());
                emitterMatrix.setEulerAngles(getOffset().x, getOffset().y, getOffset().z);
            }
            // Opened here only for world space and closed by the endLayer call at the end of this
            // method.
            RenderState.endPass();
            RenderState.applyTransform();
        }
        var save = RenderState.getBlendMode();
        var blend = effect.blendOverride;
        var recover = false;
        // Blend override 1 switches to blend mode 2 for this draw unless mode 2 is already set,
        // and the saved mode is restored afterwards.
        if (blend == 1 && save != 2) {
            blend = 2;
            recover = true;
        }
        if (recover) RenderState.setBlendMode(blend);
        var spawnAndSleep = effect.spaceMode == 1 || effect.respawn;
        // step is one update plus 0.001, and frameCycle converts the frame number to time.
        // Example: updateRate 50 gives step 0.021, so frame 1000 maps to 1000 * 0.01 * 0.021 =
        // 0.21.
        float stepPerSec = effect.updateRate;
        var step = 1 / stepPerSec + 0.001f;
        var frameCycle = frame * 0.01f * step;
        int emittedCount = 0;
        for (int index = 0; index < activeParticles.length; index++) {
            var activeFrame = frameCycle - effect.startDelay;
            var particle = activeParticles[index];
            if (particle == null) break;
            // Skips particles whose start time is still ahead; mod below is the time within the
            // current period.
            if (activeFrame < particle.startTime) continue;
            var cycle = activeFrame - particle.startTime;
            var mod = cycle % particle.period;
            // Past its life in this period: nothing is drawn, and a spawning particle is marked
            // inactive so it spawns again in its next period.
            if (!(mod <= particle.life)) {
                if (spawnAndSleep) particle.active = 0;
                continue;
            }
            // A spawning particle is re-randomized at the start of its period (mod within one
            // step), when it is inactive, or on frame 0. World-space particles are then moved back
            // along the emitter's movement by mod * stepPerSec steps.
            if (spawnAndSleep && (mod <= step || particle.active == 0 || frame == 0)) {
                if (!spawn) continue;
                effect.initParticle(particle);
                if (effect.spaceMode == 1) effect.updateParticle(particle, scale, scratchC.set(scratchB).scale(mod * stepPerSec));
                particle.active = 1;
            }
            // Each drawn particle takes two floats; the table grows when it is full.
            if (emittedCount + 2 > lookupTable.length) lookupTable = Arrays.copyOf(lookupTable, lookupTable.length * 2);
            // The index is stored as a float, which is exact for indices below 2^24.
            lookupTable[emittedCount++] = index;
            lookupTable[emittedCount++] = mod;
        }
        // The alpha of the current matrix color scales every particle's opacity; below 0.01, or
        // with nothing picked, no draw is queued.
        var alpha = RenderState.currentMatrixColor()[3];
        if (emittedCount > 0 && alpha > 0.01f) {
            // emittedCount counts two floats per particle, not vertices.
            var block = writeVertices(emittedCount, scale, alpha, flip);
            if (billboardMatrix != null) billboardMatrix.set(emitterMatrix);
            RenderState.drawEffect(this, image, block, effect.blendMode);
        }
        if (recover) RenderState.setBlendMode(save);
        if (effect.spaceMode == 1) RenderState.endLayer();
    }

    /**
     * Writes a float block: the batch count, then for each batch its particle count, a 32-float
     * header and 12 floats per particle. Size example: 70 particles (totalVertices 140) need 2
     * batches, so 2 * 33 + 70 * 12 + 8 = 914 floats. Returns the block's start position for
     * drawEffect.
     */
    public final int writeVertices(int totalVertices, float scale, float alpha, boolean overdraw) {
        var useInvertScale = overdraw && effect.displayMode == 0 && effect.spaceMode == 1;
        // Local-space particles use scale 1 when overdraw is set; every other case uses the
        // emitter scale.
        float snaDern = effect.spaceMode == 0 && overdraw ? 1 : scale;
        int batches = (int) Math.ceil(totalVertices / 2f / 66f);
        var bufferSize = batches * 33 + totalVertices / 2 * 12 + 8;
        var buffer = RenderState.getFloatBuffer(bufferSize);
        var address = buffer.position();
        buffer.put(batches);
        var particleNumber = 66;
        for (int iii = 0; iii < totalVertices; iii += 2) {
            // every batch of 66 particles starts with its count and a header
            if (particleNumber == 66) {
                // Remaining particles capped at 66: for 70 particles the batches hold 66 and (140
                // - 132) / 2 = 4.
                buffer.put(Math.min((totalVertices - iii) / 2, 66));
                writeHeader(buffer, overdraw);
                particleNumber = 0;
            }
            ++particleNumber;
            writeParticle(buffer, iii, snaDern, alpha, overdraw, useInvertScale);
        }
        return address;
    }

    /**
     * Header: the frame-cell region, frameCount and columns, a -1 or 1 flag pair from mode, the
     * 16-value vertexTemplate, and start and end colors as four floats each, 32 floats in all.
     */
    public final void writeHeader(FloatBuffer buffer, boolean mode) {
        buffer.put(effect.region[0]);
        buffer.put(effect.region[1]);
        buffer.put(effect.region[2]);
        buffer.put(effect.region[3]);
        buffer.put(effect.frameCount);
        buffer.put(effect.columns);
        if (!mode) {
            buffer.put(-1);
            buffer.put(0);
        } else {
            buffer.put(1);
            buffer.put(0);
        }
        buffer.put(vertexTemplate);
        putColor(buffer, effect.startColor);
        putColor(buffer, effect.endColor);
    }

    /**
     * Computes one particle's 12 floats from its pair in lookupTable. age is the time in period as
     * a percentage of life (0.5 of a life of 2 is 25) and drives every curve; mode mirrors Y, and
     * undo mirrors the X velocity.
     */
    public final void writeParticle(FloatBuffer buffer, int index, float scale_, float alpha, boolean mode, boolean undo) {
        var particle = activeParticles[(int) lookupTable[index]];
        var state = lookupTable[index + 1];
        var age = state / particle.life * 100;
        float useInvert = mode ? -1 : 1;
        // Size follows the size curve, then is multiplied by scale_ for displayMode 1 and by the
        // particle's own scale otherwise.
        var size = effect.sizeCurve.length > 0 ? particle.size * sampleCurve(effect.sizeCurve, age) : particle.size;
        size *= effect.displayMode == 1 ? scale_ : particle.scale;
        var opacity = (effect.alphaCurve.length > 0 ? particle.alpha * sampleCurve(effect.alphaCurve, age) : particle.alpha) * alpha;
        // With a distance curve the travelled distance is life * 0.01 * curve value; without one
        // it is the elapsed time, so the offset is velocity times time.
        var dist = effect.distanceCurve.length > 0 ? particle.life * 0.01f * sampleCurve(effect.distanceCurve, age) : state;
        var x = particle.startX + ((undo ? -particle.velX : particle.velX) * dist);
        var y = particle.startY + (particle.velY * dist * useInvert);
        var z = particle.startZ + (particle.velZ * dist);
        // Sphere-spawned particles start outerSize (times their scale) out along their direction,
        // which turns the sphere radius into an offset.
        var offsetFactor = effect.outerSize * particle.scale;
        if (offsetFactor != 0 && effect.shapeType == 0) {
            x += (particle.dirX * offsetFactor);
            y += ((mode ? -1 : 1) * particle.dirY * offsetFactor);
            z += (particle.dirZ * offsetFactor);
        }
        var straight = effect.motionType;
        if (straight != 0) {
            if (straight == 2) {
                // Accelerated move: velocity * t + acceleration * 50 * t * t, with the
                // acceleration term divided by scale_ outside world space. The Y term is
                // multiplied by useInvert and by scale_, negated for displayMode 0.
                var sx = (effect.velocity * useInvert * state) + (effect.acceleration * 50 * state * state / (effect.spaceMode == 1 ? 1 : scale_));// accelerated move
                if (effect.axisX != 0) x += sx;
                if (effect.axisY != 0) y += (sx * useInvert) * (effect.displayMode == 0 ? -scale_ : scale_);
                if (effect.axisZ != 0) z += sx;
            }
            if (straight == 3) {// rotate around the enabled axes
                // The angle in degrees grows as velocity * t + acceleration * 50 * t * t and is
                // negated for displayMode 0. The point is shifted by origin minus start, rotated
                // by that same angle about each enabled axis in X, Y, Z order, and shifted back.
                var r1 = Math.toRadians((effect.velocity * useInvert * state) + (effect.acceleration * 50 * state * state));
                if (effect.displayMode == 0) r1 = -r1;
                var sin = (float) Math.sin(r1);
                var cos = (float) Math.cos(r1);
                var absoluteX = particle.originX - particle.startX;
                var absoluteY = particle.originY - particle.startY;
                var absoluteZ = particle.originZ - particle.startZ;
                var ax = x + absoluteX;
                var ay = y + absoluteY;
                var az = z + absoluteZ;
                if (effect.axisX != 0) {
                    var bx = (ay * cos) - (az * sin);
                    az = (az * cos) + (ay * sin);
                    ay = bx;
                }
                if (effect.axisY != 0) {
                    var cx = (ax * cos) - (az * sin);
                    az = (az * cos) + (ax * sin);
                    ax = cx;
                }
                if (effect.axisZ != 0) {
                    var bx = (ax * cos) - (ay * sin);
                    ay = (ay * cos) + (ax * sin);
                    ax = bx;
                }
                x = ax - absoluteX;
                y = ay - absoluteY;
                z = az - absoluteZ;
            }
        }
        // Rotation is 0 unless mappingMode is 0; the spin term uses the rotation curve (life *
        // 0.01 * value) or the elapsed time.
        var rotation = effect.mappingMode != 0 ? 0 : particle.rotation + (particle.rotationSpeed * (effect.rotationCurve.length > 0 ? particle.life * 0.01f * sampleCurve(effect.rotationCurve, age) : state));
        // frameMode 2 animates by age: frameCount 8, frameRate 2 and age 30 give 8 * (0.6 % 1) =
        // 4.8, truncated to frame 4, plus 0.000001.
        var counter = effect.frameMode == 2 ? (int) (effect.frameCount * (age * 0.01f * effect.frameRate % 1)) + 0.000001f : particle.frame;
        var colorMix = effect.colorCurve.length > 0 ? sampleCurve(effect.colorCurve, age) : 1;
        // Twelve floats per particle, matching the 12 reserved in writeVertices: position and a
        // zero, rotation, size, opacity, frame and color mix, then the velocity for mappingMode 1
        // or three zeros.
        buffer.put(x).put(y).put(z).put(0);
        buffer.put(rotation).put(size).put(opacity).put(counter)
                .put(colorMix);
        if (effect.mappingMode == 1) buffer.put(particle.velX).put(particle.velY).put(particle.velZ);
        else buffer.put(0).put(0).put(0);
    }

    /**
     * Same byte unpacking as Trail.unpackColor, with a fourth 0 so each color fills four floats.
     */
    public final void putColor(FloatBuffer buffer, int color) {
        var r = (color & 0xff0000) >> 16;
        var g = (color & 0x00ff00) >> 8;
        var b = (color & 0xff);
        buffer.put(r * colorScale);
        buffer.put(g * colorScale);
        buffer.put(b * colorScale);
        buffer.put(0);
    }

    /**
     * Fills scratchBuffer with 66 quads of six vertices, four floats each: a slot value of index *
     * 3 (quad 2 gets 6), a corner number 0 to 3, and the corner's x and y. Corners span quadWidth
     * to the right of x1 and quadHeight downward from y1, both offset by the anchor. 66 * 6 * 4
     * floats fill the buffer exactly.
     */
    public final void buildMesh(GlContext gl) {
        var x1 = TextureImage.originOffsetX(effect.anchor, effect.quadWidth);
        var y1 = -TextureImage.originOffsetY(effect.anchor, effect.quadHeight);
        var x2 = effect.quadWidth + x1;
        var y2 = y1 - effect.quadHeight;

        ((Buffer) scratchBuffer).clear();
        // two triangles per particle, the first float is the particle slot
        for (int index = 0; index < PARTICLES_PER_BATCH; index++) {
            scratchBuffer.putFloat(0 + (index * 3)).putFloat(0f).putFloat(x1).putFloat(y1);
            scratchBuffer.putFloat(0 + (index * 3)).putFloat(1f).putFloat(x1).putFloat(y2);
            scratchBuffer.putFloat(0 + (index * 3)).putFloat(2f).putFloat(x2).putFloat(y2);

            scratchBuffer.putFloat(0 + (index * 3)).putFloat(0f).putFloat(x1).putFloat(y1);
            scratchBuffer.putFloat(0 + (index * 3)).putFloat(2f).putFloat(x2).putFloat(y2);
            scratchBuffer.putFloat(0 + (index * 3)).putFloat(3f).putFloat(x2).putFloat(y1);
        }
        ((Buffer) scratchBuffer).flip();
        vertexBuffer = GlyphAtlas.uploadBuffer(gl, 34962, scratchBuffer);
        // The vertex array is only built when the context supports it; the renderer state is reset
        // after these bindings.
        if (GlContext.hasVertexArrayObjects) createVertexArray(gl);
        Shader2.getRenderer().resetState();
    }

    /**
     * Generates one id and binds it, points attribute 0 at vertexBuffer with four components per
     * vertex to match buildMesh, and calls ignoreCull with 0 at the end.
     */
    public final void createVertexArray(GlContext gl) {
        var results = new int[1];
        gl.ignoreIds(1, results, 0);
        vertexArray = results[0];
        gl.ignoreCull(vertexArray);
        gl.bindBuffer(34962, vertexBuffer);
        gl.enableVertexAttrib(0);
        gl.vertexAttribPointer(0, 4, 5126, false, 0, 0);
        gl.ignoreCull(0);
    }

    /**
     * Reads the int count that Trail.update wrote at offset, limits the buffer to 32 bytes per
     * vertex after it, and hands it to the sprite renderer's trail drawing. path adds the post
     * texture and sets colorA[1] to 0.5. The final clear resets the position and limit of the
     * shared buffer.
     */
    public void drawBuffer(GlContext gl, ByteBuffer buffer, TextureImage image, int offset, boolean path) {
        var effect = PooledEffect.obtain();
        if (path) effect.indices[5] = RenderState.postTexture.measure(gl);
        ((Buffer) buffer).position(offset);
        int total = buffer.getInt();
        ((Buffer) buffer).limit(buffer.position() + (total * 32));
        effect.indices[0] = image.measure(gl);
        effect.byteBuffer = buffer;
        effect.group = total;
        effect.colorA[0] = 0.1f;
        effect.colorA[1] = path ? 0.5f : 0.0f;
        SpriteRenderer spriteRenderer = Shader2.getRenderer();
        gl.resetModelToView();
        spriteRenderer.drawTrail(gl, effect);
        ((Buffer) buffer).clear();
    }

    /**
     * Builds the quad mesh on first use or after deleteBuffers, then passes the GL names, scale,
     * particle count, float data and billboard matrix to the renderer in a pooled effect.
     */
    public void drawInstanced(GlContext gl, FloatBuffer buffer, TextureImage image, int count, float scale) {
        if (vertexBuffer == 0) buildMesh(gl);
        var effect = PooledEffect.obtain();
        effect.displayMode = this.effect.displayMode;
        effect.mappingMode = this.effect.mappingMode;
        effect.indices[0] = image.measure(gl);
        effect.frame = vertexBuffer;
        effect.endAngle = vertexArray;
        effect.time = scale;
        effect.vertexBuffer = buffer;
        effect.index = count;
        effect.descriptor = billboardMatrix;
        Shader2.getRenderer().drawParticles(gl, effect);
    }

}
