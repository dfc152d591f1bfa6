/*
 * Loads skeletal animation data from resource files and turns it into per-bone pose matrices for
 * drawing attached composites. Skeletons are cached by path in a shared memory buffer:
 * loadSkeleton builds a full skeleton when the resource is available and an outline (tracks only,
 * no bones) otherwise, while preload builds one ahead of time into a pending queue that
 * unloadPending moves into the cache. getPose or updatePose sample every bone's keyframes at a
 * track position from computeModulePosition and write a 12-float matrix per bone into the static
 * poseBuffer. render then reads that buffer through applyPoseTransforms and draws each attached
 * element, and computeMatrix rebuilds one bone's chain relative to the element being drawn. The
 * scratch matrices, quaternions and vectors are static and shared by every instance, so calls that
 * use them must not overlap.
 */
package app.render;

import app.ResourceLoader;
import app.engine.Composite;
import app.engine.Config;
import app.engine.EngineException;
import app.engine.GameLoop;
import app.engine.MemoryManager;
import app.engine.RenderState;
import app.script.table.BoundedMap;
import app.script.table.IntKey;
import app.script.table.IntList;
import app.script.table.LinkedDeque;
import app.script.table.Matrix4;
import app.script.table.ObjectList;
import app.script.table.Position;
import app.script.table.Quat;
import app.script.table.Vector3;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Skeleton implements ManagedBlock {

    // ---- Skeleton Cache ----
    public static MemoryBuffer skeletonCache;

    /**
     * Composite name used by render and getLocalTransform when no animation name is passed; stays
     * null when the file's leading flag is false.
     */
    public String defaultName;

    /**
     * Cache key: equals and hashCode both use only this path.
     */
    public String path;
    // ---- Animation Data ----
    public Track[] modules;
    /**
     * Stays null for outline skeletons; in a full skeleton every parentIndex points to an earlier
     * entry.
     */
    public Bone[] bones;
    /**
     * Multiplier from a track position to a keyframe time, e.g. position 12.5 with scale 2 gives
     * time 25 after truncation.
     */
    public float scale;

    /**
     * Set only by the outline constructor; getPose, updatePose and render return early when it is
     * true.
     */
    public boolean outlineOnly;

    // ---- Rendering Caches ----
    public int lastUsed;
    /**
     * Skeleton being drawn by render; it is saved and restored around the draw loop, so nested
     * render calls leave it as they found it.
     */
    public static Skeleton current;
    public static LinkedDeque pending = new LinkedDeque(); // Skeletons loaded ahead of time, waiting to enter the cache
    /**
     * Filled by updateMatrices at 12 floats per bone, so bone i starts at index 12 * i and at most
     * 255 bones fit.
     */
    public static float[] poseBuffer = new float[3060]; // 12 * 255
    /**
     * Scratch quaternions: A receives interpolation results, B holds the first blend sample, C the
     * second slerp key.
     */
    public static Quat tmpQuatA = new Quat();
    public static Quat tmpQuatB = new Quat();
    public static Quat tmpQuatC = new Quat();
    /**
     * Receives the result of Replacement.resolve for each element in render.
     */
    public static Replacement tmpFrame = new Replacement();

    /**
     * tmpWorld and tmpLocal keep the render matrix before and after a bone's pose is applied;
     * computeMatrix reads both.
     */
    public static Matrix4 tmpWorld = new Matrix4();
    public static Matrix4 tmpLocal = new Matrix4();
    public static Matrix4 tmpResult = new Matrix4();
    /**
     * Correction matrix computeMatrix builds when the target bone changes and reuses while it
     * stays the same.
     */
    public static Matrix4 tmpOffset = new Matrix4();

    public static Position tmpPosA = new Position();
    public static Position tmpPosB = new Position();
    /**
     * interpolateTranslation, interpolateScale and lerpVec3 write into tmpVecA; blend parks the
     * first sample in tmpVecB.
     */
    public static float[] tmpVecA = new float[4];
    public static float[] tmpVecB = new float[4];

    /**
     * Returned for outline skeletons so callers always get an array.
     */
    public static float[] EMPTY_POSE = new float[0];

    // Internal stuff
    public BoundedMap matrixMap = new BoundedMap();
    /**
     * Slots 0 and 1 hold the module and frame of the latest getPose or updatePose call, slot 2 the
     * bone set by render, slot 3 the bone computeMatrix last prepared for, or -1 to force a
     * rebuild.
     */
    public int[] lastArgs = new int[4];
    /**
     * Bytes this skeleton reports to MemoryManager: read from an outline file, or summed from
     * tracks and bones for a full load.
     */
    public int memorySize;
    /**
     * Chain from one bone up to the root, child first, built by computeMatrix.
     */
    public static ObjectList boneStack = new ObjectList();

    /**
     * Reused lookup key so matrixMap.get does not allocate per call.
     */
    public static IntKey keyIndex = new IntKey(0);



    /**
     * Outline tracks use the shorter format without events or sounds, and no bones are read, so
     * only frame-range queries work on the result.
     */
    public Skeleton(String outlinePath, boolean outline) {
        try {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(ResourceLoader.open(outlinePath)));

            if (dis.readBoolean()) {
                defaultName = dis.readUTF();
            }

            // --- Read Modules ---
            int moduleCount = dis.readShort();
            modules = new Track[moduleCount];
            for (int i = 0; i < modules.length; i++) {
                modules[i] = new Track(dis, true);
            }

            // The outline format stores scale before memorySize, the reverse of nothing in the
            // full format, which ends with scale.
            scale = dis.readFloat();
            // Read memorySize
            memorySize = dis.readInt();

            // Outline files carry no bone data; mark as a partial load
            outlineOnly = true;

            // Any read error, including a negative count reaching an array size, is printed and
            // rethrown as EngineException.
            dis.close();
            CodecUtil.markOutline(outlinePath);
            path = outlinePath;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new EngineException("Don't load skeleton outline " + outlinePath, e);
        }
    }

    /**
     * Reads, in order, an optional default name, the tracks, the bones, then scale; field order
     * must match the file exactly.
     */
    public Skeleton(String path) {
        try {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(ResourceLoader.open(path)));
            // Full loads call touchFile where outline loads call markOutline.
            CodecUtil.touchFile(path);

            if (dis.readBoolean()) {
                defaultName = dis.readUTF();
            }

            int moduleCount = dis.readShort();
            modules = new Track[moduleCount];
            for (int i = 0; i < modules.length; i++) {
                modules[i] = new Track(dis);
                // Each track is charged a flat 128 bytes regardless of its list lengths.
                memorySize += 128;
            }

            // Bones
            int bcount = dis.readShort();
            // Bones must appear parent before child, since each Bone constructor reads its
            // parent's worldTransform from this array.
            bones = new Bone[bcount];
            for (int i = 0; i < bcount; i++) {
                Bone alateawsas = new Bone(dis);
                bones[i] = alateawsas;
                memorySize += alateawsas.dataSize;
            }
            // Inverting only after every bone is read keeps children composing with their parents'
            // non-inverted world transforms during loading.
            for (int i = 0; i < bcount; i++) {
                bones[i].worldTransform.inverse();
            }

            scale = dis.readFloat();
            dis.close();
            this.path = path;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new EngineException("Don't load skeleton " + path, e);
        }
    }

    /**
     * Drains the queue filled by preload, holding the same lock so preload cannot add while it
     * runs.
     */
    public static void unloadPending() {
        synchronized (pending) {
            while (pending.size() > 0) {
                Skeleton first = (Skeleton) pending.removeFirst();
                // Removes any cached skeleton with the same path first, so a preloaded copy
                // replaces rather than duplicates it.
                skeletonCache.removeItem(first.path);
                skeletonCache.add(first);
                // Charges memory and marks the skeleton used at the current restart count so it is
                // not evictable right away.
                MemoryManager.allocate(first.memorySize);
                first.lastUsed = GameLoop.getRestartCount();
            }
        }
    }

    /**
     * Clearing the pending queue too keeps a later unloadPending from re-adding skeletons after
     * the clear.
     */
    public static void clearCache() {
        if (skeletonCache != null) {
            skeletonCache.clear();
        }
        synchronized (pending) {
            pending.clear();
        }
    }

    /**
     * Must run before loadSkeleton or unloadPending, which use skeletonCache without a null check.
     */
    public static void initCache() {
        // SkeletonMemory is in kilobytes, with 0 meaning 8192; e.g. 0 gives 8192 * 1024 = 8388608
        // bytes, passed with half of it as the second size.
        int cacheSize = (Config.getInt("SkeletonMemory") == 0 ? 8192 : Config.getInt("SkeletonMemory")) * 1024;
        skeletonCache = new MemoryBuffer("skeleton", cacheSize / 2, cacheSize);
        MemoryManager.registerEntry(skeletonCache);
    }

    public static Skeleton loadSkeleton(String path) {
        // find is given a String; equals accepts a path string as well as a Skeleton, so a lookup
        // by path can match.
        Skeleton skel = (Skeleton) skeletonCache.find(path);
        if (skel == null) {
            // Falls back to an outline skeleton when the full resource is not available.
            if (ResourceLoader.isAvailable(path, false)) {
                skel = new Skeleton(path);
            } else {
                skel = new Skeleton(path, true);
            }
            skeletonCache.add(skel);
            MemoryManager.allocate(skel.memorySize);
        }
        // Refreshed on every lookup, including cache hits, which keeps the skeleton from being
        // evicted during this restart count.
        skel.lastUsed = GameLoop.getRestartCount();
        return skel;
    }

    public static float[] getTmpVecB() {
        return tmpVecB;
    }

    public static Bone[] getBones(Skeleton skeleton) {
        return skeleton.bones;
    }

    public static float[] getTmpVecA() {
        return tmpVecA;
    }

    public static Quat getTmpQuatA() {
        return tmpQuatA;
    }

    public static Quat getTmpQuatB() {
        return tmpQuatB;
    }

    public static Quat getTmpQuatC() {
        return tmpQuatC;
    }

    public int getBoneCount() {
        return bones.length;
    }

    /**
     * Requires at least one module.
     */
    public short[] getRootData() {
        return modules[0].hitboxList;
    }

    public String getDefaultName() {
        return defaultName;
    }

    /**
     * Each bone's matrix is finalTransform times its load-time inverted worldTransform, e.g. bone
     * 3 lands at poseBuffer[36..47]; needs finalTransform set by applyKeyframe or blend first.
     */
    public final void updateMatrices() {
        int o = 0;
        for (int i = 0; i < bones.length; i++) {
            tmpResult.set(bones[i].finalTransform);
            tmpResult.multiply(bones[i].worldTransform);
            tmpResult.copyAffineTo(poseBuffer, o);
            o += 12;
        }
    }

    /**
     * Evictable only when not looked up since the restart count last changed.
     */
    @Override
    public boolean isEvictable() {
        return lastUsed < GameLoop.getRestartCount();
    }

    @Override
    public int size() {
        return memorySize;
    }

    /**
     * Zeroing memorySize after returning it makes size() report 0, so the same bytes are not
     * returned twice.
     */
    @Override
    public void dispose() {
        this.modules = null;
        this.bones = null;
        MemoryManager.returnMemory(memorySize);
        memorySize = 0;
    }

    @Override
    public boolean equals(Object obj) {
        // A String argument is treated as a path; equality compares only hash codes of the two
        // paths.
        String op = (obj instanceof Skeleton) ? ((Skeleton) obj).path : (String) obj;
        return path.hashCode() == op.hashCode();
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    /**
     * Returns the shared tmpResult, so callers must copy it before the next call; relies on render
     * having set lastArgs[2] and on a prior getPose or updatePose having set lastArgs[0] and
     * lastArgs[1].
     */
    public Matrix4 computeMatrix(float time) {
        toSub:
        {
            // Same bone as last call: keep the previous tmpPosA and boneStack.
            if (lastArgs[3] == lastArgs[2]) {
                break toSub;
            }

            // Recomputes the track position recorded by the latest pose call.
            computeModulePosition(lastArgs[0], lastArgs[1], tmpPosA);
            Bone b = bones[lastArgs[2]];

            // Walks parentIndex links to a negative index, pushing child first, so the last entry
            // is the root.
            boneStack.clear();
            while (true) {
                boneStack.add(b);
                if (b.parentIndex < 0) break;
                b = bones[b.parentIndex];
            }
        }

        // Keyframe time is the track position scaled and shifted back by time, then truncated.
        float modFrame = (int) ((tmpPosA.x * scale) - time * scale);

        // Iterates from the root down so each parent's finalTransform is current before its child
        // multiplies by it.
        for (int i = boneStack.size() - 1; i >= 0; i--) {
            ((Bone) boneStack.get(i)).applyKeyframe(modFrame);
        }

        // Index 0 is the bone the chain started from.
        Bone b = (Bone) boneStack.get(0);

        toDiff:
        {
            // tmpOffset is only rebuilt when the bone changed, together with the chain.
            if (lastArgs[3] == lastArgs[2]) {
                break toDiff;
            }

            // Offset is inverse(tmpLocal) times the current render matrix, i.e. what changed since
            // render applied the bone's pose.
            tmpOffset.set(tmpLocal);
            tmpOffset.inverse();
            tmpOffset.multiply(RenderState.getMatrix());
        }

        // Result is render matrix × tmpWorld × bone finalTransform × tmpOffset.
        tmpResult.set(tmpWorld);
        tmpResult.multiply(b.finalTransform);
        tmpResult.multiply(tmpOffset);
        Matrix4 tmp = RenderState.getMatrix();
        tmp.multiply(tmpResult, tmpResult);
        // Marks the chain and offset as valid for this bone until render resets slot 3.
        lastArgs[3] = lastArgs[2];
        return tmpResult;
    }

    /**
     * Returns Sprite.emptyRange when the track has no hitbox data.
     */
    public IntList getFrameSet(int modIdx, int frame) {
        Track m = modules[modIdx];
        if (m.hitboxList.length < 1) return Sprite.emptyRange;

        // frame is in hundredths, e.g. 250 gives offset 2, which is then wrapped by the track
        // length.
        int offset = (int) (frame * 0.01f);
        int subtract = m.endFrame - m.startFrame;
        return Sprite.fillSpanScaled(m.hitboxList, offset % subtract, 7);
    }

    /**
     * Blends only the root bone between two track positions and writes its translation into v;
     * other bones are untouched.
     */
    public void applyBlend(int fromModIdx, int from, int toModIdx, int to, float f, Vector3 v) {
        computeModulePosition(fromModIdx, from, tmpPosA);
        computeModulePosition(toModIdx, to, tmpPosB);

        // Both positions use the same scale and truncation as getPose.
        float firstFrame = (int) (tmpPosA.x * scale);
        float secondFrame = (int) (tmpPosB.x * scale);

        bones[0].blend(firstFrame, secondFrame, f);
        bones[0].finalTransform.getTranslation(v);
    }

    /**
     * frame is in hundredths of a track frame; writes the track position with fraction into
     * readTo.x and the whole steps from startFrame into readTo.y.
     */
    public void computeModulePosition(int modIdx, int frame, Position readTo) {
        if (modIdx < 0 || modIdx >= modules.length) {
            throw new EngineException("Module index error " + path + ":" + modIdx);
        }
        Track m = modules[modIdx];
        int first = m.startFrame;
        int last = m.endFrame;
        final int lastSubFirst = last - first;
        // The tiny bias keeps values like 300 * 0.01 from truncating to 2.
        float framef = frame * 0.01f + 1.0e-6f;
        int fi = (int) framef;
        float ff = framef - fi;
        int animFrame = first + fi;
        float frac = 0;

        // E.g. start 10, end 20, frame 1250: fi 12, animFrame 22; looping wraps fi to 2 giving x
        // 12.5, otherwise x is held at 20 with y 9.
        if (animFrame >= last) {
            if (m.looping && last > first) {
                fi %= lastSubFirst;
                animFrame = first + fi;
            } else {
                // Non-looping tracks stop on endFrame with no fraction.
                fi = lastSubFirst - 1;
                animFrame = last;
                ff = 0;
            }
        }

        // A one-frame track always reports x = startFrame and y = 0; otherwise x is animFrame plus
        // fraction, e.g. frame 250 from start 10 gives x 12.5, y 2.
        if (lastSubFirst == 1) {
            fi = 0;
        } else {
            frac = ff;
            first = animFrame;
        }

        readTo.x = first + frac;
        readTo.y = fi;
    }

    /**
     * Samples only the root bone at one track position and writes its translation into v.
     */
    public void applyModule(int modIdx, int frame, Vector3 v) {
        computeModulePosition(modIdx, frame, tmpPosA);
        float modFrame = (int) (tmpPosA.x * scale);

        bones[0].applyKeyframe(modFrame);
        bones[0].finalTransform.getTranslation(v);
    }

    /**
     * Uses the pose matrices last written to poseBuffer, so getPose or updatePose must run for
     * this skeleton first.
     */
    public void render(String animName, int modIdx, int poseIdx, HashPath out, int sprFrame, ObjectList overrides, ScriptValue fa, String effectName) {
        // Outline skeletons set outlineOnly and have no bones or soundList, so nothing is drawn for
        // them.
        if (outlineOnly) {
            return;
        }

        // Refresh the matrices of the bones this module attaches to
        short[] sounds = modules[modIdx].soundList;
        // Fills matrixMap for every bone this track lists before any element uses it.
        applyPoseTransforms(sounds);

        Skeleton last = current;
        current = this;

        // soundList is read as pairs of bone index and component index.
        for (int i = 0; i < sounds.length; i += 2) {
            short boneIdx = sounds[i];
            int compIdx = sounds[i + 1];
            int frm;

            // A negative component index selects sprFrame instead of poseIdx and is decoded as
            // -idx - 2, e.g. -3 becomes 1.
            if (compIdx < 0) {
                compIdx = -compIdx - 2;
                frm = sprFrame;
            } else {
                frm = poseIdx;
            }

            // Elements whose resolved name is null are skipped.
            String tName = animName != null ? animName : defaultName;
            Replacement.resolve(tName, compIdx, overrides, tmpFrame);

            if (tmpFrame.fromName == null) {
                continue;
            }

            // Depth testing is switched off per element and its previous state restored after the
            // element is drawn.
            boolean dpt = RenderState.isDepthTesting();
            RenderState.setDepthTesting(false);
            RenderState.endPass();

            // A non-negative bone multiplies its pose matrix onto the render matrix; tmpWorld and
            // tmpLocal keep the before and after matrices for computeMatrix, and slot 3 set to -1
            // forces computeMatrix to rebuild.
            if (boneIdx >= 0) {
                tmpWorld.set(RenderState.getMatrix());
                RenderState.getMatrix().multiply((Matrix4) matrixMap.get(keyIndex.setValue(boneIdx)));
                tmpLocal.set(RenderState.getMatrix());
                lastArgs[2] = boneIdx;
                lastArgs[3] = -1;
            } else {
                // Without a bone, the sprite frame is replaced by the frame chosen above for this
                // and later elements.
                sprFrame = frm;
            }

            // An effect that loads and evaluates true replaces the normal composite draw.
            if (!applyEffect(effectName, tmpFrame.fromName, tmpFrame.fromIndex, fa)) {
                Composite comp = Composite.getOrLoad(tmpFrame.fromName);
                // The bone index is pushed onto out for the nested draw and popped after, keeping
                // out balanced.
                out.push(boneIdx);
                comp.renderElement(tmpFrame.fromIndex, frm, out, sprFrame, 1, tmpFrame.replacementList, null, null);
                out.pop();
            }

            RenderState.endLayer();
            RenderState.setDepthTesting(dpt);
        }

        current = last;
    }

    /**
     * Collects geometry from every element of the named or default composite into ret; does
     * nothing when both names are null.
     */
    public void getLocalTransform(String animName, BoundedMap ret) {
        String tName = animName != null ? animName : defaultName;
        if (tName == null) {
            return;
        }
        Composite anim = Composite.getOrLoad(tName);
        for (int i = 0; i < anim.getElementCount(); i++) {
            anim.collectGeometry(ret, i, null);
        }
    }

    /**
     * els holds bone and component pairs; only non-negative bone indices get a matrix.
     */
    public final void applyPoseTransforms(short[] els) {
        for (int i = 0; i < els.length; i += 2) {
            short boneIdx = els[i];
            if (boneIdx >= 0) {
                // Creates the matrix on first use and stores it under a fresh IntKey, since
                // keyIndex is changed on every lookup.
                Matrix4 peek = (Matrix4) matrixMap.get(keyIndex.setValue(boneIdx));
                if (peek == null) {
                    peek = new Matrix4();
                    matrixMap.put(new IntKey(boneIdx), peek);
                }
                // Each bone has 12 floats: three groups of a 3x3 column followed by one
                // translation component.
                int poseIdx = boneIdx * 12;
                peek.m00 = poseBuffer[poseIdx];
                peek.m10 = poseBuffer[poseIdx + 1];
                peek.m20 = poseBuffer[poseIdx + 2];
                peek.m03 = poseBuffer[poseIdx + 3];
                peek.m01 = poseBuffer[poseIdx + 4];
                peek.m11 = poseBuffer[poseIdx + 5];
                peek.m21 = poseBuffer[poseIdx + 6];
                peek.m13 = poseBuffer[poseIdx + 7];
                peek.m02 = poseBuffer[poseIdx + 8];
                peek.m12 = poseBuffer[poseIdx + 9];
                peek.m22 = poseBuffer[poseIdx + 10];
                peek.m23 = poseBuffer[poseIdx + 11];
                peek.m30 = 0;
                peek.m31 = 0;
                peek.m32 = 0;
                peek.m33 = 1;
                // tmpResult is a copy, so inverting it leaves the bone's stored worldTransform,
                // which was already inverted at load, unchanged.
                tmpResult.set(bones[boneIdx].worldTransform);
                peek.multiply(tmpResult.inverse());
            }
        }
    }

    /**
     * Returns false without a name, so render draws the composite normally.
     */
    public final boolean applyEffect(String fxName, String compName, int index, ScriptValue f) {
        if (fxName == null) {
            return false;
        }
        // The shared Sprite.emptyFrame is overwritten on each call, so its contents only hold
        // until the next effect call.
        ScriptValue frame = Sprite.emptyFrame;
        frame.elementAt(0).setInt(index);
        frame.elementAt(1).setString(compName);
        frame.elementAt(2).setInt(index);
        frame.elementAt(3).assign(f);
        return RenderState.loadEffect(fxName, frame).isTrue();
    }

    /**
     * Blends every bone between position (a, b) and position (c, d), weighting the first by f; c
     * and d are kept in lastArgs for computeMatrix.
     */
    public float[] updatePose(int a, int b, int c, int d, float f) {
        if (outlineOnly)
            return EMPTY_POSE;
        if (a < 0 || a >= modules.length) {
            throw new EngineException("Skeleton update error " + path + ":" + a);
        }
        if (c < 0 || c >= modules.length) {
            throw new EngineException("Skeleton update error " + path + ":" + c);
        }
        computeModulePosition(a, b, tmpPosA);
        computeModulePosition(c, d, tmpPosB);
        float firstFrame = (int) (tmpPosA.x * scale);
        float secondFrame = (int) (tmpPosB.x * scale);
        lastArgs[0] = c;
        lastArgs[1] = d;
        // Index order matters: blend multiplies by the parent's finalTransform, which must already
        // be updated.
        for (int i = 0; i < bones.length; i++) {
            bones[i].blend(firstFrame, secondFrame, f);
        }
        updateMatrices();
        return poseBuffer;
    }

    /**
     * Offsets wrap by track length only for looping tracks with a positive length, e.g. length 10
     * turns 23 into 3.
     */
    public IntList getStrip(int modIdx, int frameOffset) {
        Track m = modules[modIdx];
        if (m.frameList.length < 1) {
            return Sprite.emptyRange;
        }
        int subtract = m.endFrame - m.startFrame;

        if (m.looping && subtract > 0) {
            frameOffset %= subtract;
        }

        return Sprite.fillSpan(m.frameList, frameOffset);
    }

    public boolean isLooping(int modIdx) {
        return modules[modIdx].looping;
    }

    /**
     * Uses the same wrapping as getStrip before firing the track's key commands; tracks without
     * events do nothing.
     */
    public void triggerEvents(int modIdx, int frame) {
        Track m = modules[modIdx];
        if (m.eventList.length < 1) {
            return;
        }
        int subtract = m.endFrame - m.startFrame;

        if (m.looping && subtract > 0) {
            frame %= subtract;
        }

        Sprite.triggerKeyCommand(m.eventList, frame);
    }

    /**
     * Samples all bones at one track position, serving whole-step poses from ModuleCache when
     * allowed.
     */
    public float[] getPose(int modIdx, int frame) {
        if (outlineOnly)
            return EMPTY_POSE;
        if (modIdx < 0 || modIdx >= modules.length) {
            throw new EngineException("Skeleton update error " + path + ":" + modIdx);
        }

        // Caching is skipped below display scale 100.
        boolean cache = ModuleCache.fitsPage(getModuleLength(modIdx), isLooping(modIdx));
        if (Sprite.getDisplayScale() < 100)
            cache = false;

        computeModulePosition(modIdx, frame, tmpPosA);
        lastArgs[0] = modIdx;
        lastArgs[1] = frame;

        if (cache) {
            // Pages are keyed by path, module and the whole step in tmpPosA.y, so frames within
            // one step share a page.
            if (ModuleCache.fetchPage(path, modIdx, (int) tmpPosA.y, poseBuffer)) {
                return poseBuffer;
            }
        }

        // Bones are updated in index order so parents are done before children.
        float modFrame = (int) (tmpPosA.x * scale);
        for (int i = 0; i < bones.length; i++) {
            bones[i].applyKeyframe(modFrame);
        }

        updateMatrices();

        // Stores the freshly computed page so the next request for this step can be served from
        // the cache.
        if (cache) {
            ModuleCache.storePage(path, modIdx, (int) tmpPosA.y, poseBuffer);
        }
        return poseBuffer;
    }

    /**
     * Out-of-range indices give 0 rather than throwing.
     */
    public int getModuleLength(int modIdx) {
        if (modIdx < 0 || modIdx >= modules.length) {
            return 0;
        }
        Track m = modules[modIdx];
        return m.endFrame - m.startFrame;
    }

    /**
     * Builds the full skeleton immediately; it only enters the cache when unloadPending runs.
     */
    public static void preload(String path) {
        Skeleton preSkel = new Skeleton(path);
        synchronized (pending) {
            pending.addLast(preSkel);
        }
    }

    /**
     * One track's frame range and packed per-frame short lists; the two constructors read
     * different file layouts.
     */
    public final class Track {
        public short[] eventList;
        public short[] hitboxList;
        public int startFrame, endFrame;
        public short[] frameList;
        public short[] soundList;
        public boolean looping;

        /**
         * Outline layout: hitboxes, frames, start, end, looping; soundList stays null.
         */
        public Track(DataInputStream dis, boolean outline) throws IOException {
            // 1. Read Hitboxes
            short shortos = dis.readShort();
            hitboxList = new short[shortos];
            for (int a = 0; a < hitboxList.length; a++) {
                hitboxList[a] = dis.readShort();
            }

            // 2. Read Frames
            shortos = dis.readShort();
            frameList = new short[shortos];
            for (int a = 0; a < frameList.length; a++) {
                frameList[a] = dis.readShort();
            }

            startFrame = dis.readShort();
            endFrame = dis.readShort();
            looping = dis.readBoolean();

            // An empty event list makes triggerEvents return early for outline tracks.
            eventList = new short[0];
        }

        /**
         * Full layout: frames, events, hitboxes, sounds, then start, end and looping.
         */
        public Track(DataInputStream dis) throws IOException {
            short shortos = dis.readShort();
            frameList = new short[shortos];
            for (int a = 0; a < frameList.length; a++) {
                frameList[a] = dis.readShort();
            }

            shortos = dis.readShort();
            eventList = new short[shortos];
            for (int a = 0; a < eventList.length; a++) {
                eventList[a] = dis.readShort();
            }

            shortos = dis.readShort();
            hitboxList = new short[shortos];
            for (int a = 0; a < hitboxList.length; a++) {
                hitboxList[a] = dis.readShort();
            }

            shortos = dis.readShort();
            soundList = new short[shortos];
            for (int a = 0; a < soundList.length; a++) {
                soundList[a] = dis.readShort();
            }

            startFrame = dis.readShort();
            endFrame = dis.readShort();
            looping = dis.readBoolean();
        }

    }

    /**
     * A bone's bind transform plus three keyframe arrays, each packed as a time followed by its
     * values.
     */
    public final class Bone {
        public int parentIndex;
        public float[] scaleKeys;
        public float[] translationKeys;
        public float[] rotationKeys;
        public Matrix4 worldTransform = new Matrix4();
        public Matrix4 localTransform = new Matrix4();
        public Matrix4 finalTransform = new Matrix4();
        public int dataSize;

        /**
         * Reads the bind pose, then translation, rotation and scale keys; the parent must already
         * be in bones.
         */
        public Bone(DataInputStream dis) throws IOException {
            parentIndex = dis.readShort();
            // Bind pose is built as translation, then Euler rotation, then scale.
            localTransform.setTranslation(dis.readFloat(), dis.readFloat(), dis.readFloat());
            localTransform.setEulerAngles(dis.readFloat(), dis.readFloat(), dis.readFloat());
            localTransform.scale(dis.readFloat(), dis.readFloat(), dis.readFloat());
            // Root bones use -1; their world transform is just the local one.
            if (parentIndex != -1) {
                Bone parent = bones[parentIndex];
                parent.worldTransform.multiply(localTransform, worldTransform);
            } else {
                worldTransform.set(localTransform);
            }
            int count;

            float[] mins;
            float[] maxes;

            // Translation keys
            mins = new float[3];
            // Each axis stores two floats: the first is added and the second multiplied by the
            // stored short.
            maxes = new float[3];
            for (int i = 0; i < 3; i++) {
                mins[i] = dis.readFloat();
                maxes[i] = dis.readFloat();
            }
            count = dis.readShort();
            float[] transKeys = new float[count * 4]; // Packs Time + XYZ
            for (int i = 0; i < transKeys.length;) {
                // Key times are unsigned shorts doubled, e.g. 300 becomes 600.
                transKeys[i++] = (dis.readShort() & 0xFFFF) * 2;
                for (int k = 0; k < 3; k++) {
                    transKeys[i++] = mins[k] + maxes[k] * dis.readShort();
                }
            }

            // Rotation keys
            count = dis.readShort();
            float[] rotKeys = new float[count * 5];
            for (int i = 0; i < rotKeys.length;) {
                rotKeys[i++] = (dis.readShort() & 0xFFFF) * 2;
                for (int k = 0; k < 4; k++) {
                    // Each quaternion component is a signed short times a constant, so 32767 maps
                    // to about 1.0.
                    rotKeys[i++] = dis.readShort() * 3.051851e-05F;
                }
            }

            // Scale keys
            mins = new float[3];
            maxes = new float[3];
            for (int i = 0; i < 3; i++) {
                mins[i] = dis.readFloat();
                maxes[i] = dis.readFloat();
            }
            count = dis.readShort();
            float[] scaleKeys = new float[count * 4];
            for (int i = 0; i < scaleKeys.length;) {
                scaleKeys[i++] = (dis.readShort() & 0xFFFF) * 2;
                for (int k = 0; k < 3; k++) {
                    scaleKeys[i++] = mins[k] + maxes[k] * dis.readShort();
                }
            }

            this.translationKeys = transKeys;
            this.rotationKeys = rotKeys;
            this.scaleKeys = scaleKeys;

            // E.g. 10 translation keys (40 floats) and 10 rotation keys (50 floats) give 160 + 250
            // + 128 = 538.
            dataSize = transKeys.length * 4 + rotKeys.length * 5 + 128;
        }

        /**
         * Binary search over times at every element-th index; returns the exact key's index, 0 for
         * a single key or a time before the first key, otherwise minus the index of the first
         * later key.
         */
        public final int searchKey(float[] frames, int element, float f) {
            // A single key has no pair to interpolate, so it is held at any time.
            if (frames.length == element) {
                return 0;
            }
            // Binary search for the correct transform key
            int min = 0;
            // E.g. times 0, 10, 20 with element 4 and f 15: min becomes 2, so -8 is returned.
            int max = frames.length / element - 1;
            while (max >= min) {
                int mid = min + ((max - min) >> 1);
                int search = mid * element;
                float midVal = frames[search];
                if (f == midVal) {
                    return search;
                }
                if (f > midVal) {
                    min = mid + 1;
                } else {
                    max = mid - 1;
                }
            }
            return -min * element;
        }

        /**
         * Writes the sampled rotation into tmpQuatA.
         */
        public final void interpolateRotation(float f) {
            int krPos = searchKey(rotationKeys, 5, f);
            if (krPos >= 0) {
                getTmpQuatA().set(rotationKeys[krPos + 1], rotationKeys[krPos + 2], rotationKeys[krPos + 3], rotationKeys[krPos + 4]);
            } else {
                // Caps the upper key at the last one; the lower key is the one before it.
                krPos = Math.min(rotationKeys.length - 5, -krPos);
                int last = krPos - 5;
                // For the earlier example, keys at 10 and 20 with f 15 give t 0.5.
                float t = (f - rotationKeys[last]) / (rotationKeys[krPos] - rotationKeys[last]);
                slerpRotation(rotationKeys, last, krPos, t);
            }
        }

        /**
         * Samples at times a and b and mixes them: translation and scale use alpha * a + (1 -
         * alpha) * b, e.g. alpha 0.25 gives a quarter of a.
         */
        public void blend(float a, float b, float alpha) {
            float inv = 1.0f - alpha;

            // Built from identity as translation, rotation, then scale.
            finalTransform.setIdentity();
            if (translationKeys.length > 0) {
                interpolateTranslation(a);
                getTmpVecB()[0] = getTmpVecA()[0];
                getTmpVecB()[1] = getTmpVecA()[1];
                getTmpVecB()[2] = getTmpVecA()[2];
                interpolateTranslation(b);
                finalTransform.setTranslation(getTmpVecB()[0] * alpha + getTmpVecA()[0] * inv, getTmpVecB()[1] * alpha + getTmpVecA()[1] * inv, getTmpVecB()[2]
                        * alpha + getTmpVecA()[2] * inv);
            }

            if (rotationKeys.length > 0) {
                interpolateRotation(a);
                // tmpQuatA is reused by the second sample, so the first is kept in tmpQuatB.
                getTmpQuatB().copyFrom(getTmpQuatA());
                interpolateRotation(b);
                getTmpQuatA().slerp(getTmpQuatB(), alpha);
                finalTransform.toQuaternion(getTmpQuatA());
            }

            if (scaleKeys.length > 0) {
                interpolateScale(a);
                getTmpVecB()[0] = getTmpVecA()[0];
                getTmpVecB()[1] = getTmpVecA()[1];
                getTmpVecB()[2] = getTmpVecA()[2];
                interpolateScale(b);
                finalTransform.scaleUnlessOne(getTmpVecB()[0] * alpha + getTmpVecA()[0] * inv, getTmpVecB()[1] * alpha + getTmpVecA()[1] * inv, getTmpVecB()[2]
                        * alpha + getTmpVecA()[2] * inv);
            }

            // Local bind transform goes first, then the parent's finalTransform, giving this
            // bone's model-space pose.
            localTransform.multiply(finalTransform, finalTransform);

            if (parentIndex != -1) {
                Bone parent = getBones(Skeleton.this)[parentIndex];
                parent.finalTransform.multiply(finalTransform, finalTransform);
            }
        }

        /**
         * Loads two rotation keys and leaves their slerp in tmpQuatA.
         */
        public final void slerpRotation(float[] keyFrames, int keyOne, int keyTwo, float factor) {
            getTmpQuatA().set(keyFrames[keyOne + 1], keyFrames[keyOne + 2], keyFrames[keyOne + 3], keyFrames[keyOne + 4]);
            getTmpQuatC().set(keyFrames[keyTwo + 1], keyFrames[keyTwo + 2], keyFrames[keyTwo + 3], keyFrames[keyTwo + 4]);
            getTmpQuatA().slerp(getTmpQuatC(), factor);
        }

        /**
         * Same composition as blend with a single sample at time f.
         */
        public void applyKeyframe(float f) {
            finalTransform.setIdentity();
            if (translationKeys.length > 0) {
                interpolateTranslation(f);
                finalTransform.setTranslation(getTmpVecA()[0], getTmpVecA()[1], getTmpVecA()[2]);
            }

            if (rotationKeys.length > 0) {
                interpolateRotation(f);
                finalTransform.toQuaternion(getTmpQuatA());
            }

            if (scaleKeys.length > 0) {
                interpolateScale(f);
                finalTransform.scaleUnlessOne(getTmpVecA()[0], getTmpVecA()[1], getTmpVecA()[2]);
            }

            localTransform.multiply(finalTransform, finalTransform);

            if (parentIndex != -1) {
                Bone parent = getBones(Skeleton.this)[parentIndex];
                parent.finalTransform.multiply(finalTransform, finalTransform);
            }
        }

        /**
         * Writes the sampled scale into tmpVecA.
         */
        public final void interpolateScale(float f) {
            int kaPos = searchKey(scaleKeys, 4, f);
            if (kaPos >= 0) {
                getTmpVecA()[0] = scaleKeys[kaPos + 1];
                getTmpVecA()[1] = scaleKeys[kaPos + 2];
                getTmpVecA()[2] = scaleKeys[kaPos + 3];
            } else {
                // Upper key is capped at the last key as in interpolateRotation.
                kaPos = Math.min(scaleKeys.length - 4, -kaPos);
                int last = kaPos - 4;
                float t = (f - scaleKeys[last]) / (scaleKeys[kaPos] - scaleKeys[last]);
                lerpVec3(scaleKeys, last, kaPos, t);
            }
        }

        /**
         * Mixes the three values after each key's time into tmpVecA; t 0 gives the first key, 1
         * the second.
         */
        public final void lerpVec3(float[] keyFrames, int last, int from, float t) {
            getTmpVecA()[0] = keyFrames[last + 1] * (1 - t) + keyFrames[from + 1] * t;
            getTmpVecA()[1] = keyFrames[last + 2] * (1 - t) + keyFrames[from + 2] * t;
            getTmpVecA()[2] = keyFrames[last + 3] * (1 - t) + keyFrames[from + 3] * t;
        }

        /**
         * Writes the sampled translation into tmpVecA.
         */
        public final void interpolateTranslation(float f) {
            int ktPos = searchKey(this.translationKeys, 4, f);
            if (ktPos >= 0) {
                getTmpVecA()[0] = translationKeys[ktPos + 1];
                getTmpVecA()[1] = translationKeys[ktPos + 2];
                getTmpVecA()[2] = translationKeys[ktPos + 3];
            } else {
                // Upper key is capped at the last key, as in interpolateScale.
                ktPos = Math.min(this.translationKeys.length - 4, -ktPos);
                int last = ktPos - 4;
                float t = (f - translationKeys[last]) / (translationKeys[ktPos] - translationKeys[last]);
                lerpVec3(this.translationKeys, last, ktPos, t);
            }
        }

    }

}
