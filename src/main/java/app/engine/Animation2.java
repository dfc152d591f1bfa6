/*
 * Loads an animation from a binary resource into parts, keyframes and per-record display info. It
 * adds up an estimated memory size while reading, and keeps the result in a shared MemoryBuffer
 * that is registered with MemoryManager. load checks the cache first and builds either the full
 * form or an outline form, depending on ResourceLoader.isAvailable; preload builds on the caller's
 * thread and queues into PENDING, and flushPending later moves the queued items into the cache.
 * draw sets up the matrix and clip, and drawPart then walks a part's keyframes, evaluates each
 * record's transform at the given time and dispatches by record type to nested parts, other
 * animations, sprites, particles, shapes, text, text areas, buttons and rectangles. The static
 * scratch objects are shared by every instance, so draw and collect calls must not interleave
 * across threads.
 */
package app.engine;

import app.ResourceLoader;
import app.render.CodecUtil;
import app.render.HashPath;
import app.render.ManagedBlock;
import app.render.MemoryBuffer;
import app.render.Replacement;
import app.render.ScriptValue;
import app.render.Sprite;
import app.render.Translator;
import app.render2.Button2;
import app.render2.TextArea;
import app.render2.TextureRegion;
import app.script.table.LinkedDeque;
import app.script.table.ObjectList;
import app.script.table.Position;
import app.script.table.BoundedMap;
import app.script.table.IntList;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Animation read from a binary resource and cached in CACHE with its estimated memory. An outline
 * form is used when the resource is not available; it sets outlineOnly, and drawPart never draws it.
 */
public final class Animation2 implements ManagedBlock {

    /**
     * Loaded animations keyed by file name, created in the static initializer and registered with
     * MemoryManager there.
     */
    public static MemoryBuffer CACHE;
    /**
     * Animations built by preload and waiting for flushPending. Every access synchronizes on the
     * deque itself.
     */
    public static LinkedDeque PENDING;

    /**
     * Scratch points for path interpolation in drawPart. Each call overwrites them, so their
     * values are only meaningful right after they are set.
     */
    public static Position tempPoint1;
    public static Position tempPoint2;
    /**
     * Filled by Replacement.resolve. Nested draws overwrite it, so callers copy out the fields
     * they need before recursing.
     */
    public static Replacement tempState;

    /**
     * Set to null by dispose, which makes drawPart return without drawing.
     */
    public Part[] parts;
    /**
     * Names of referenced animations. Records index this table one-based (arg1 - 1).
     */
    public String[] frameNames;
    /**
     * Names of referenced images. Records index this table zero-based (arg1).
     */
    public String[] spriteNames;

    /**
     * Estimated bytes. The full form sums 2 per char plus 16 per string, 256 per part, and the
     * sizes of the arrays read by Part and Keyframe; the outline form reads this value from the
     * file.
     */
    public int memSize;
    public String name;

    public boolean outlineOnly;

    /**
     * Reads the file on the caller's thread and holds the lock only to enqueue, so the lock is not
     * held during I/O. Unlike load, it always builds the full form without checking availability.
     */
    public static void preload(String file) {
        Animation2 a = new Animation2(file);
        synchronized(PENDING) {
            PENDING.addLast(a);
        }
    }

    /**
     * Used by the Part and Keyframe constructors to add their array sizes to the enclosing
     * animation's total; returns the new total.
     */
    public static int addMemory(Animation2 animation, int size) {
        return animation.memSize += size;
    }

    /**
     * A cache hit returns the shared instance. On a miss, the full form is built when
     * ResourceLoader reports the file available and the outline form otherwise; the result is
     * cached and its memSize is reported to MemoryManager. If construction throws EngineException,
     * nothing is added to the cache.
     */
    public static Animation2 load(String file) {
        Animation2 a = (Animation2)CACHE.find(file);
        if(a == null) {
            if(ResourceLoader.isAvailable(file, false))
                a = new Animation2(file);
            else
                a = new Animation2(file, true);
            CACHE.add(a);
            MemoryManager.allocate(a.memSize);
        }

        return a;
    }

    /**
     * Removes any cached entry with the same name before adding, so the queued copy replaces an
     * entry that load may already have made, and reports each item's memSize to MemoryManager.
     */
    public static void flushPending() {
        synchronized(PENDING) {
            while(PENDING.size() > 0) {
                Animation2 a = (Animation2)PENDING.removeFirst();
                CACHE.removeItem(a.name);
                CACHE.add(a);
                MemoryManager.allocate(a.memSize);
            }
        }
    }

    /**
     * Empties both the cache and the queue; the queue is cleared under its lock.
     */
    public static void clearCache() {
        CACHE.clear();
        synchronized(PENDING) {
            PENDING.clear();
        }
    }

    /**
     * File layout: a string table of UTF strings, then the frame-name and sprite-name tables as
     * short indices into it, then the parts. A failure at any step is printed and rethrown as
     * EngineException.
     */
    public Animation2(String file) {
        try {
            DataInputStream r = new DataInputStream(new BufferedInputStream(ResourceLoader.open(file)));

            int i;

            CodecUtil.touchFile(file);

            // The string table must be read first because every later name is an index into it.
            // Each translated string adds length*2+16, so a 10-char string adds 36. A negative
            // count makes the array allocation throw, which ends up as EngineException.
            short count = r.readShort();
            String[] strings = new String[count];
            for(i = 0 ; i < count ; i++)
                memSize += (strings[i] = Translator.translate(r.readUTF()))
                        .length() * 2 + 16;

            frameNames = new String[r.readShort()];
            for(i = 0 ; i < frameNames.length ; i++)
                frameNames[i] = strings[r.readShort()];

            spriteNames = new String[r.readShort()];
            for(i = 0 ; i < spriteNames.length ; i++)
                spriteNames[i] = strings[r.readShort()];

            // Each Part adds its own array sizes through addMemory while reading; 256 more is
            // added here per part.
            parts = new Part[r.readShort()];
            for(i = 0 ; i < parts.length ; i++) {
                parts[i] = new Part(r, strings);
                memSize += 256;
            }

            r.close();

            // Set only after a complete read. The name serves as the cache key and drives equals
            // and hashCode.
            name = file;
        } catch(Exception e) {
            e.printStackTrace(System.out);
            throw new EngineException("Don't load animation " + file, e);
        }
    }

    /**
     * Outline layout: a part count, then frameData and shapeData for each part, then the total
     * memory size as an int. These parts have no keyframes, and outlineOnly makes drawPart skip
     * them.
     */
    public Animation2(String file, boolean outline) {
        try {
            DataInputStream r = new DataInputStream(new BufferedInputStream(ResourceLoader.open(file)));

            int i;

            parts = new Part[r.readShort()];
            for(i = 0 ; i < parts.length ; i++)
                parts[i] = new Part(r);

            memSize = r.readInt();
            outlineOnly = true;

            r.close();

            CodecUtil.markOutline(file);

            name = file;
        } catch(Exception e) {
            e.printStackTrace(System.out);
            throw new EngineException("Don't load animation outline "
                + file, e);
        }
    }

    /**
     * Pads the array with empty values up to index, so reading a slot never goes out of range,
     * then follows a reference. For example, index 3 on an empty list first adds four values. The
     * padding mutates v in place.
     */
    public final ScriptValue getChild(ScriptValue v, int index) {
        ObjectList array = v.getArray();
        while(array.size() <= index)
            array.add(new ScriptValue());
        return ((ScriptValue)array.get(index)).resolveRefer();
    }

    /**
     * Returns str unchanged when it fits in width. Otherwise it adds up each character's advance,
     * scaled by clipWidth over the font's pixel scale, keeps characters while the running total
     * stays below width minus the ellipsis width, and appends the ellipsis at the first one that
     * does not fit. With width 100 and an ellipsis 12 wide, characters are kept while the total is
     * under 88.
     */
    public final String ellipsize(int f, String str, int clipWidth,
            int width) {
        StringBuffer b = new StringBuffer();

        app.engine.Sprite font = app.engine.Sprite.getInstance(f);

        if(font.measureText(str, 0, clipWidth) <= width)
            return str;

        float scale = (float)clipWidth / font.getPixelScale();

        String dots = Config.getString("Ellipsis");
        int dwidth = (int)(width - font.measureText(dots, 0, clipWidth));

        float cliplen = 0;
        for(int i = 0 ; i < str.length() ; i++) {
            char c = str.charAt(i);
            cliplen += font.getAdvance(c) * scale;
            if(cliplen < dwidth)
                b.append(c);
            else {
                b.append(dots);
                break;
            }
        }

        return b.toString();
    }

    public void draw(int part, int time, float localX, float localY,
            HashPath path, int depth, int frame, ObjectList argList,
            ObjectList childList, ScriptValue childData, String effect) {
        // A layer is opened only when there is an offset or when no capture is active. The
        // endLayer at the end uses the same condition, so the two calls always pair.
        boolean pushMatrix = localX != 0 || localY != 0;
        boolean outermost = !RenderState.needsCapture();

        if(pushMatrix || outermost) {
            RenderState.endPass();
            if(pushMatrix)
                RenderState.scaleMatrix(localX, localY, 0);
            if(outermost)
                RenderState.translateMatrix(1, -1, 1);
        }

        // The clip is turned on only around drawPart and turned off right after it.
        RenderState.pushClip(true);
        drawPart(part, time, path, depth, frame, argList, childList, childData,
            effect);
        RenderState.pushClip(false);

        if(pushMatrix || outermost)
            RenderState.endLayer();
    }

    /**
     * Converts time in hundredths to a whole frame and wraps it by frameCount. For example, time
     * 1250 with frameCount 10 gives 12 % 10 = 2. An empty table returns the shared empty range.
     */
    public IntList getKeyframeData(int part, int time) {
        Part p = parts[part];
        if(p.frameData.length < 1)
            return Sprite.emptyRange;
        return Sprite.fillSpanScaled(p.frameData,
            ((int)(time * 0.01f)) % p.frameCount, 5);
    }

    /**
     * Uses time directly as a frame index. Looping parts wrap it by frameCount; non-looping parts
     * pass it unchanged.
     */
    public IntList getShapeData(int part, int time) {
        Part p = parts[part];
        if(p.shapeData.length < 1)
            return Sprite.emptyRange;
        return Sprite.fillSpan(p.shapeData,
            p.looping ? time % p.frameCount : time);
    }

    public int getFrameCount(int part) {
        return parts[part].frameCount;
    }

    public boolean isLooping(int part) {
        return parts[part].looping;
    }

    /**
     * Commands are read as pairs, and only the odd-indexed entries are passed to
     * MusicTrack.acquire. For example, a length of 6 visits indexes 1, 3 and 5.
     */
    public final void triggerEvents(int part) {
        Part p = parts[part];
        for(int i = 1 ; i < p.commands.length; i += 2)
            MusicTrack.acquire(p.commands[i], 2);
    }

    public void applyKeys(int part, int time) {
        Part p = parts[part];
        if(p.commands.length < 1)
            return;
        Sprite.triggerKeyCommand(p.commands, time);
    }

    /**
     * A part of -1 means every part. Keyframes whose frameIndex exceeds the Quality setting are
     * skipped, the same filter drawPart uses. triggerEvents runs for every part visited.
     */
    public void collectResources(BoundedMap map, int part, ObjectList argList) {
        int quality = Config.getInt("Quality");
        for(int i = 0 ; i < parts.length ; i++) {
            if(part != i && part != -1)
                continue;
            Part p = parts[i];
            for(int k = 0 ; k < p.keyframes.length ; k++) {
                Keyframe s = p.keyframes[k];
                if(s.frameIndex <= quality)
                    collectFrames(map, s.frames, argList);
            }
            triggerEvents(i);
        }
    }

    /**
     * Walks the same 14-float records that drawPart reads. Type 0 recurses into this animation's
     * part arg2, type 1 loads the referenced animation and collects its resolved part, and type 3
     * obtains each resolved image once per name. Negative and other types add nothing.
     */
    public final void collectFrames(BoundedMap map, float[] keyData, ObjectList args) {
        // Keyframe records are 14 floats wide
        for(int k = 0 ; k < keyData.length ; k += 14) {
            int type = (int)keyData[k + 1];
            int arg1 = (int)keyData[k + 2];
            int arg2 = (int)keyData[k + 3];

            if(type < 0)
                continue;

            switch(type) {
                case 0: //Shape
                    collectResources(map, arg2, args);
                    break;
                case 1: //Animation
                    // tempState is read right after the resolve and before recursion; the nested
                    // collect overwrites it.
                    Replacement.resolve(frameNames[arg1 - 1], arg2, args, tempState);
                    if(tempState.fromName != null)
                        load(tempState.fromName).collectResources(map, tempState.fromIndex,
                            args);
                    break;
                case 3: //image
                    Replacement.resolve(spriteNames[arg1], arg2, args, tempState);
                    if(tempState.fromName != null && !map.containsKey(tempState.fromName))
                        map.put(tempState.fromName,
                            TextureImage.obtain(tempState.fromName));
                    break;
            }
        }
    }

    // Cubic path offset: coefficients for x at index..index+2, for y at index+3..index+5
    public final void interpolatePath(float[] keyData, int index, float x, float y,
            Position out, float fraction) {
        // s and r are fraction squared and cubed. For fraction 0.5, s is 0.25 and r is 0.125, so x
        // becomes c2*0.125 + c1*0.25 + c0*0.5 plus the base x.
        float s = fraction * fraction;
        float r = s * fraction;

        out.x = keyData[index + 2] * r + keyData[index + 1] * s + keyData[index] * fraction + x;
        out.y = keyData[index + 5] * r + keyData[index + 4] * s + keyData[index + 3] * fraction + y;
    }

    /**
     * Returns null when the list is missing or too short, or when the entry is null or of type 0;
     * otherwise it returns the entry's array.
     */
    public final ObjectList getChildList(ObjectList namedKeys, int index) {
        if(namedKeys == null || namedKeys.size() <= index)
            return null;
        ScriptValue namedKey = ((ScriptValue)namedKeys.get(index));
        if(namedKey == null || namedKey.getType() == 0)
            return null;
        return namedKey.getArray();
    }

    //Frame goto
    public final void drawAnimation(int frame, int part, int time, HashPath path,
            int depth, int elapsed, ObjectList args,
            ObjectList namedKeys) {

        // frame is one-based. toFrame and toLabel are copied before the nested drawPart, which
        // reuses tempState and would overwrite them.
        String url = frameNames[frame-1];
        Replacement.resolve(url, part, args, tempState);
        ScriptValue extraEffectArgs = tempState.toFrame;
        String extraEffectName = tempState.toLabel;

        if(tempState.fromName != null)
            load(tempState.fromName).drawPart(tempState.fromIndex, time, path, depth, elapsed,
                tempState.replacementList, namedKeys, null, null);

        if(extraEffectName != null)
            RenderState.loadEffect(extraEffectName, extraEffectArgs);
    }

    /**
     * Saves the blend mode, texture scale and render order, then draws the part's keyframes from
     * last to first. For each keyframe it picks the frame within the keyframe's member count,
     * finds the record active at that frame, applies motion or path offsets and transforms, and
     * draws by record type. The saved state is restored after the loop.
     */
    public void drawPart(int part, int time, HashPath path,
            int depth, int frame, ObjectList args,
            ObjectList namedKeys, ScriptValue childData, String effectName) {

        // Returns without drawing for outline-only or disposed animations, and when rendering is
        // off unless arguments, named keys or an effect are supplied. A part index out of range
        // throws.
        if(outlineOnly || parts == null || !(RenderState.canRender() ||
                args != null || namedKeys != null
                    || effectName != null))
            return;
        else if(part < 0 || part >= parts.length)
            throw new EngineException("Animation index error " + name + ":" + part);

        Part p = parts[part];

        boolean isRepeating = p.looping;
        // In auto-test mode, repeating parts with more than one frame are frozen at time 0 and
        // depth 0.
        if(RenderState.autoTest && isRepeating
            && p.frameCount > 1) {
            time = 0;
            depth = 0;
        }

        // Additive parts switch to blend mode 2. The saved mode is restored after the loop.
        int oblendMode = RenderState.getBlendMode();
        if(parts[part].additive)
            RenderState.setBlendMode(2);
        int oscl = RenderState.getScaleFactor();
        // A nonzero textureScale overrides the current scale for this part only. The saved scale
        // is restored after the loop.
        int forceScale = parts[part].textureScale;
        if(forceScale != 0)
            RenderState.updateTextureScale(forceScale);
        int order = RenderState.getRenderOrder();

        // Time is in hundredths of a frame; the tiny addend is added before truncation. For
        // example, time 250 gives elapsed 2 and a fraction of about 0.5.
        float adelta = time * 0.01f + 0.000001f;
        int elapsed = (int)adelta;
        float fraction = adelta - elapsed;

        // When frame is 0 or less, childFrame is negative and children receive no arguments.
        int childFrame = frame - 1;
        ObjectList childArgs = childFrame < 0 ? null : args;

        int quality = Config.getInt("Quality");

        Keyframe[] keyData = parts[part].keyframes;
        for(int keyIndex = keyData.length-1 ; keyIndex >= 0 ; keyIndex--) {
            Keyframe key = keyData[keyIndex];

            // Keyframes above the Quality setting are left out, which matches collectResources.
            if(key.frameIndex > quality)
                continue;

            // numMembers is blend minus one. With blend 5 and elapsed 7, a looping part uses 7 % 4
            // = 3 and a non-looping part clamps to min(7, 4) = 4. A looping part with no members
            // also clamps.
            int numMembers = key.blend - 1;

            int f;
            if(isRepeating && numMembers > 0)
                f = elapsed % numMembers;
            else
                f = Math.min(elapsed, numMembers);

            // Keyframe records are 14 floats wide
            int start = Sprite.findKeyIndex(key.frames, f, 14);
            // A negative index means this keyframe has no record at frame f.
            if(start < 0)
                continue;

            float[] kd = key.frames;
            // Record layout: start frame, type, arg1, arg2, x, y, scaleX, scaleY, rotation, alpha,
            // variance, motion index, path index, depth offset.
            int initTime = (int)kd[start];
            int type = (int)kd[start + 1];
            int arg1 = (int)kd[start + 2];
            int arg2 = (int)kd[start + 3];

            if(type < 0)
                continue;

            float x = kd[start + 4];
            float y = kd[start + 5];
            float scaleX = kd[start + 6];
            float scaleY = kd[start + 7];
            float rotation = kd[start + 8];
            float alpha = kd[start + 9];
            int variance = (int)kd[start + 10];
            int motionIndex = (int)kd[start + 11];
            int pathIndex = (int)kd[start + 12];
            int depthOffset = (int)kd[start + 13];

            // Local time since the record started, including the sub-frame fraction. For example,
            // f 3, initTime 1 and fraction 0.5 give t = 2.5.
            float t = f - initTime + fraction;

            // Motion coefficients come in pairs (a linear term times t and a term times t²/2) for
            // x, y, scaleX, scaleY, rotation and alpha, at offsets 0 to 11. With t = 2 both
            // multipliers equal 2. Zero terms are skipped.
            if(motionIndex >= 0) {
                float[] kf = key.motion;
                float fractionSq = t * t * 0.5f;

                boolean smoothPos;
                boolean smoothAngle;

                // The path table gives a step index from t. When pathTimes has a non-negative
                // entry at that step, the position comes from the cubic at that entry times the
                // fixed factor. It is then blended by fraction toward either the next entry's
                // point or, if that entry is not greater, the record's own x and y.
                if(key.hasPath && pathIndex >= 0) {
                    float[] pathData = key.pathData;
                    short[] pathTimes = key.pathTimes;
                    short[] pathAngles = key.pathAngles;
                    int step = (int)(pathData[pathIndex] + t);
                    boolean hasNext = step >= 0 && step + 1 < pathTimes.length;
                    short pos;
                    if(hasNext && (pos = pathTimes[step]) >= 0) {
                        interpolatePath(pathData, pathIndex + 1, x, y, tempPoint1,
                            pos * 3.051851e-05f);
                        short nextPos = pathTimes[step + 1];
                        if(nextPos > pos)
                            interpolatePath(pathData, pathIndex + 1, x, y, tempPoint2,
                                nextPos * 3.051851e-05f);
                        else
                            tempPoint2.set(kd[start + 4], kd[start + 5]);
                        // Linear blend: point1*(1-fraction) + point2*fraction.
                        tempPoint1.scale(1 - fraction);
                        tempPoint2.scale(fraction);
                        tempPoint1.add(tempPoint2);
                        x = tempPoint1.x;
                        y = tempPoint1.y;
                        smoothPos = false;
                    } else
                        smoothPos = true;

                    // Rotation comes from the angle table at the step and moves toward the next
                    // angle by fraction when one exists.
                    if(key.hasPathRotation) {
                        rotation = pathAngles[step];
                        if(hasNext)
                            rotation += (pathAngles[step + 1] - rotation) * fraction;
                        smoothAngle = false;
                    } else
                        smoothAngle = true;
                } else {
                    smoothPos = true;
                    smoothAngle = true;
                }

                // Motion terms for position and rotation apply only when the path did not supply
                // them; scale and alpha terms always apply.
                if(smoothPos) {
                    if(kf[motionIndex] != 0)
                        x += kf[motionIndex] * t;
                    if(kf[motionIndex+1] != 0)
                        x += kf[motionIndex+1] * fractionSq;
                    if(kf[motionIndex+2] != 0)
                        y += kf[motionIndex+2] * t;
                    if(kf[motionIndex+3] != 0)
                        y += kf[motionIndex+3] * fractionSq;
                }
                if(smoothAngle) {
                    if(kf[motionIndex+8] != 0)
                        rotation += kf[motionIndex+8] * t;
                    if(kf[motionIndex+9] != 0)
                        rotation += kf[motionIndex+9] * fractionSq;
                }
                if(kf[motionIndex+4] != 0)
                    scaleX += kf[motionIndex+4] * t;
                if(kf[motionIndex+5] != 0)
                    scaleX += kf[motionIndex+5] * fractionSq;
                if(kf[motionIndex+6] != 0)
                    scaleY += kf[motionIndex+6] * t;
                if(kf[motionIndex+7] != 0)
                    scaleY += kf[motionIndex+7] * fractionSq;
                if(kf[motionIndex+10] != 0)
                    alpha += kf[motionIndex+10] * t;
                if(kf[motionIndex+11] != 0)
                    alpha += kf[motionIndex+11] * fractionSq;
            }

            // Records with alpha below 0.01 are skipped before any layer opens. Partial alpha
            // pushes a white colour with that alpha.
            if(alpha < 0.01f)
                continue;
            else if(alpha < 1)
                RenderState.pushColor(0xffffffff, alpha);

            // Each record's transforms go into their own pass, which the endLayer below closes.
            RenderState.endPass();

            if(x != 0 || y != 0)
                RenderState.scaleMatrix(x, y, 0);

            if(rotation != 0)
                RenderState.rotateMatrix(rotation, 0, 0, 1);
            // Type 14 skips the scale because drawRect receives scaleX and scaleY as its width and
            // height.
            if((scaleX != 1 || scaleY != 1) && type != 14)
                RenderState.translateMatrix(scaleX, scaleY, 1);

            int currentFrame;
            if(isRepeating && numMembers > 0)
                currentFrame = f;
            else
                currentFrame = elapsed;

            // Converts back to hundredths for the child. For example, currentFrame 5, initTime 2,
            // variance 0 and fraction 0.25 give 325.
            int childTime = (int)((currentFrame - initTime + variance + fraction) * 100f);

            int childDepth;
            // Repeating parts with a negative offset take their depth from the current frame. For
            // example, frame 4 with offset -10 gives 390; otherwise the offset is added to the
            // caller's depth.
            if(isRepeating && depthOffset < 0)
                childDepth = currentFrame * 100 + depthOffset;
            else
                childDepth = depth + depthOffset;

            // Each record draws at the base order plus its keyframe's duration; the base order is
            // restored after the loop.
            RenderState.setRenderOrder(order + key.duration);

            // pushKey here and pop after drawing keep the path balanced. drawParticle extends this
            // path to find its emitter.
            path.pushKey(name, part, keyIndex);

            String nextEffect;
            // When the keyframe forwards an effect, the record is not drawn. The effect is loaded
            // instead with a four-slot argument list.
            if(key.passEffect)
                nextEffect = effectName;
            else
                nextEffect = null;

            int slot = key.argSlot;
            // A negative argSlot withholds the named keys from the child.
            ObjectList childList = slot < 0
                ? null : namedKeys;

            if(nextEffect == null) {
                ObjectList list;
                switch (type) {
                    case 0: // Shape
                        drawPart(arg2, childTime, path, childDepth, childFrame,
                            childArgs, childList, null, null);
                        break;
                    case 1: // Animation
                        drawAnimation(arg1, arg2, childTime, path, childDepth,
                            childFrame, childArgs, null);
                        break;
                    case 2:
                        drawParticle(arg1, childTime, path, childDepth, kd);
                        break;
                    case 3: // Sprite
                        drawSprite(arg1, arg2, childArgs);
                        break;
                    case 10:
                        drawShape(key, childTime, path, childDepth, childList);
                        break;
                    case 11:
                        drawText(key, childList);
                        break;
                    case 12:
                        drawTextArea(key, childList);
                        break;
                    case 13:
                        drawButton(key, childList);
                        break;
                    case 14:
                        drawRect(key, scaleX, scaleY, childList);
                        break;
                    case 20:
                        list = getChildList(childList, slot);
                        // An empty list suppresses the child, while a missing list still draws it.
                        if(list == null || list.size() > 0)
                            drawPart(arg2, childTime, path, childDepth,
                                childFrame, childArgs, list, null, null);
                        break;
                    case 21:
                        list = getChildList(childList, slot);
                        if(list == null || list.size() > 0)
                            drawAnimation(arg1, arg2, childTime, path, childDepth,
                                childFrame, childArgs, list);
                        break;
                    default:
                        break;
                }
            } else {
                // The shared emptyFrame must already hold four entries. Only types 0, 1 and 3
                // may carry an effect; any other type throws.
                ObjectList args2 = Sprite.emptyFrame.getArray();
                String url;
                switch(type) {
                    case 0:
                        url = name;
                        break;
                    case 1:
                        url = frameNames[arg1 - 1];
                        break;
                    case 3:
                        url = spriteNames[arg1];
                        break;
                    default:
                        throw new EngineException("Invaild frame type");
                }
                ((ScriptValue)args2.get(0)).setInt(key.effectId);
                ((ScriptValue)args2.get(1)).setString(url);
                ((ScriptValue)args2.get(2)).setInt(arg2);
                ((ScriptValue)args2.get(3)).assign(childData);

                RenderState.loadEffect(nextEffect, Sprite.emptyFrame);
            }

            path.pop();
            RenderState.endLayer();
            if(alpha < 1)
                RenderState.popMatrix();
        }

        // Undoes the render order, texture scale and blend changes made above.
        RenderState.setRenderOrder(order);
        RenderState.updateTextureScale(oscl);
        RenderState.setBlendMode(oblendMode);
    }

    /**
     * Draws the resolved image frame when there is one, then loads the resolved effect with its
     * frame when a label was resolved.
     */
    public final void drawSprite(int sprite, int matrix, ObjectList obj) {
        String url = spriteNames[sprite];
        Replacement.resolve(url, matrix, obj, tempState);
        if(tempState.fromName != null)
            RenderState.drawFiltered(TextureImage.obtain(tempState.fromName),
                tempState.fromIndex);

        if(tempState.toLabel != null)
            RenderState.loadEffect(tempState.toLabel, tempState.toFrame);
    }

    /**
     * Argument slots: 0 visible flag, 1 effect argument, 2 effect name. Width and height are the
     * record's scales times 100, so 1.5 gives 150. With an image and no effect it emits the image;
     * with neither it draws nothing; with an effect it calls the effect with [argument, image, w,
     * h], and adds a clip rectangle when there is no image.
     */
    public final void drawRect(Keyframe ca, float x, float y, ObjectList args) {
        ScriptValue e = Replacement.getFrameAt(ca.argSlot, args);
        ScriptValue ed = null;
        ScriptValue arg;
        if(e != null && e.getType() != 0) {
            if(!getChild(e, 0).isBooleanTrue())
                return;
            arg = getChild(e, 1);
            ScriptValue effect = getChild(e, 2);
            if(effect.getString() != null)
                ed = effect;
        } else {
            arg = null;
        }

        FrameInfo ia = ca.info;

        int w = (int)(x * 100);
        int h = (int)(y * 100);

        String f = ia.image;
        if(f != null && ed == null) {
            RenderState.emitSprite(TextureImage.obtain(f), 0, 0, w, h, ia.align);
            return;
        }
        if(ed == null)
            return;

        // The Y origin offset is negated unless a capture is active.
        if(f == null) {
            RenderState.drawClipRect(
                    TextureImage.originOffsetX(ia.align, (float)w),
                RenderState.needsCapture()
                    ? TextureImage.originOffsetY(ia.align, h)
                    : -TextureImage.originOffsetY(ia.align, h), (float)w, h);
        }

        // The argument list is built once per FrameInfo and reused, and its values are overwritten
        // on every call.
        ScriptValue cached = ia.cachedArgs;
        if(cached == null) {
            ObjectList ka = new ObjectList();
            for(int i = 0 ; i < 4 ; i++)
                ka.add(new ScriptValue());

            cached = ia.cachedArgs = new ScriptValue(ka);
        }

        childAt(cached, 0).assign(arg);
        childAt(cached, 1).setString(ia.image);
        childAt(cached, 2).setInt(w);
        childAt(cached, 3).setInt(h);

        RenderState.loadEffect(ed.getString(), cached);

        if(ia.image == null)
            RenderState.popClipRect();
    }

    /**
     * Argument slots: 0 visible flag, 1 override, 2 effect arguments, 3 effect name. An object
     * override tints a Sprite to black or draws a TextureRegion. Otherwise the info image is drawn
     * at the override's int or info.frame, as a nested animation part when mode is 1 and as a
     * texture frame otherwise; an override of -1 hides it.
     */
    public final void drawShape(Keyframe ca, int time, HashPath path, int depth, ObjectList args) {
        ScriptValue e = Replacement.getFrameAt(ca.argSlot, args);
        ScriptValue ec = null;
        ScriptValue eargs;
        ScriptValue ew;
        if(e != null && e.getType() != 0) {
            if(!getChild(e, 0).isBooleanTrue())
                return;
            ec = getChild(e, 1);
            if(ec.getType() == 0)
                ec = null;
            eargs = getChild(e, 2);
            ew = getChild(e, 3);
            if(ew.getString() == null)
                ew = null;
        } else {
            ew = null;
            eargs = null;
        }

        if(ec != null && ec.getType() != 2) {
            if(ec.getType() == 4) {
                if(ec.getObject() instanceof Sprite) {
                    Sprite s = (Sprite)ec.getObject();
                    s.tint(0, 0, 0);
                } else {
                    TextureRegion ts = (TextureRegion)ec.getObject();
                    RenderState.drawFiltered(TextureImage.obtain(ts.source),
                        ts.regionIndex);
                }
            }
        } else {
            FrameInfo ia = ca.info;
            if(ia.image != null
                    && (ec == null || ec.getInt() != -1)) {
                int num = ec != null ? ec.getInt() : ia.frame;
                if(ia.mode == 1)
                    load(ia.image).drawPart(num, time, path, depth, 0, null,
                        null, null, null);
                else
                    RenderState.drawFiltered(TextureImage.obtain(ia.image), num);
            }
        }

        if(ew != null)
            RenderState.loadEffect(ew.getString(), eargs);
    }

    /**
     * Argument slots: 0 visible, 1 text, 2 bounds, 3 event, 4 requested enabled, 5 event flag, 6
     * cached Button2, 7 last applied enabled, 8 hidden. Without arguments, the keyframe's
     * defaultArgs list is used and grown in place. The button is built once and then stored in
     * slot 6.
     */
    public final void drawButton(Keyframe ca, ObjectList args) {
        ScriptValue e = Replacement.getFrameAt(ca.argSlot, args);
        if(e == null || e.getType() == 0)
            e = ca.defaultArgs;
        else if(!getChild(e, 0).isBooleanTrue())
            return;

        Button2 button = (Button2)getChild(e, 6).getObject();
        if(button == null) {
            FrameInfo ia = ca.info;
            if(ia.image != null) {
                ScriptValue text = getChild(e, 1);
                button = new Button2(ia.image, 4);
                if(text.getType() == 0) {
                    if(ia.text != null)
                        text.setString(ia.text);
                }

                // An array text is used as the offset directly. Any other text is wrapped as a
                // single list holding [true, reference to text], so later changes to slot 1 show
                // through the reference.
                if(text.getType() == 5) {
                    button.getAnimation().setOffset(text.getArray());
                } else {
                    ObjectList commands = new ObjectList();
                    commands.add(new ScriptValue(true));
                    ScriptValue t2 = new ScriptValue();
                    t2.setRefer(text);
                    commands.add(t2);

                    ObjectList text2 = new ObjectList();
                    text2.add(new ScriptValue(commands));
                    button.getAnimation().setOffset(text2);
                }
            } else {
                button = new Button2(ia.mode, ia.frame, 8);
            }

            getChild(e, 6).setObject(button);
        }

        ScriptValue oenabled = getChild(e, 4);
        ScriptValue enabled = getChild(e, 7);

        // The enabled state is copied into slot 7 and applied only when it changes; a disabled
        // button is set pressed.
        if(!oenabled.equals(enabled)) {
            enabled.assign(oenabled);
            button.setPressed(!enabled.isBooleanTrue());
        }

        int status = button.update(
            RenderState.getCurrentGame().getOwner().getPlatform().inputEnabled);
        button.draw(0, 0, false);

        ScriptValue bounds = getChild(e, 2);
        ScriptValue event = getChild(e, 3);
        ScriptValue enabledEvent = getChild(e, 5);

        // With the event flag set, the effect runs on every frame with [bounds, status]. Otherwise
        // a string event runs only on status 3, and status 2 releases the active button unless
        // slot 8 is true.
        if(event != null && enabledEvent.isBooleanTrue()) {
            FrameInfo ia = ca.info;
            ScriptValue args2 = ia.cachedArgs;
            if(args2 == null) {
                ObjectList ka = new ObjectList();
                ka.add(new ScriptValue());
                ka.add(new ScriptValue());

                args2 = ia.cachedArgs = new ScriptValue(ka);
            }

            childAt(args2, 0).assign(bounds);
            childAt(args2, 1).setInt(status);

            RenderState.loadEffect(event.getString(), args2);
        } else {
            if(status == 3 && event.getType() == 3) {
                RenderState.loadEffect(event.getString(), bounds);
            }

            if(status == 2) {
                ScriptValue hidden = getChild(e, 8);
                if(hidden == null ||
                        !hidden.isBooleanTrue()) {
                    Button2.releaseActive();
                }
            }
        }
    }

    /**
     * The emitter is keyed by the current path plus arg1. drawPart passes childTime as arg2 and
     * childDepth as depth. When the keyframe's first record has start 0 and type 2, depth is used
     * as the repeat value; otherwise arg2 is.
     */
    public final void drawParticle(int arg1, int arg2, HashPath path, int depth, float[] ke) {
        path.push(arg1);
        ParticleEmitter p = ParticleEmitter.getOrCreate(path);
        path.pop();

        int repeat;
        if(ke[0] == 0 && ke[1] == 2) {
            repeat = depth;
        } else {
            repeat = arg2;
        }

        p.render(repeat, true);
    }

    /**
     * Argument slots: 0 visible, 1 text, 2 callback arguments, 3 callback, 4 effect argument, 5
     * effect name, 6 cached TextArea. The area is built once, so later text changes in slot 1 are
     * not applied. Without an effect name it draws directly; otherwise the effect receives [effect
     * argument, area].
     */
    public final void drawTextArea(Keyframe ca, ObjectList args) {
        ScriptValue e = Replacement.getFrameAt(ca.argSlot, args);
        FrameInfo ia = ca.info;
        if(e == null || e.getType() == 0)
            e = ca.defaultArgs;
        else if(!getChild(e, 0).isBooleanTrue())
            return;

        TextArea area = (TextArea)getChild(e, 6).getObject();
        if(area == null) {
            ScriptValue textArg = getChild(e, 1);
            String text = textArg.getType() == 3 ? textArg.getString() : ia.text;
            // fontSpec is a comma list of integers. "2,3" becomes a list [2, 3], and "2" becomes
            // the int 2. A non-numeric entry makes parseInt throw.
            String[] values = ia.fontSpec.split(",");
            ScriptValue list = new ScriptValue();
            if(values.length > 1) {
                for(int i = 0 ; i < values.length ; i++)
                    list.append(new ScriptValue(Integer.parseInt(values[i])));
            } else {
                list.setInt(Integer.parseInt(values[0]));
            }
            area = new TextArea(text, ia.image, list, ia.maxWidth, ia.align,
                ia.textSize, ia.textColor, ia.textParam, ia.textFlags);
            getChild(e, 6).setObject(area);

            ScriptValue callbackArgs = getChild(e, 2);
            ScriptValue callback = getChild(e, 3);
            if(callback.getType() != 0)
                area.setData(callbackArgs, callback.getString(), null);
        }

        ScriptValue effect = getChild(e, 5);
        if(effect.getType() == 0) {
            area.draw(0, -1, 0, 0);
            return;
        }

        ScriptValue effectArg = getChild(e, 4);
        ScriptValue cached = ia.cachedArgs;
        if(cached == null) {
            ObjectList ka = new ObjectList();
            for(int i = 0 ; i < 2 ; i++)
                ka.add(new ScriptValue());

            cached = ia.cachedArgs = new ScriptValue(ka);
        }

        childAt(cached, 0).assign(effectArg);
        childAt(cached, 1).setObject(area);

        RenderState.loadEffect(effect.getString(), cached);
    }

    /**
     * Argument slots: 0 visible, 1 text string or int number, 2 colour int, 3 coordinate, 4 effect
     * name, 5 clipped text. The font index is the first character of fontSpec minus '0', so "3,…"
     * gives 3. Without an effect name it draws directly, as a scaled image or as font text;
     * otherwise the effect receives [coordinate, region, text or number, align].
     */
    public final void drawText(Keyframe ca, ObjectList args) {
        ScriptValue e = Replacement.getFrameAt(ca.argSlot, args);
        boolean c = e != null && e.getType() != 0;

        ScriptValue ov = null;
        ScriptValue os = null;
        if(c) {
            if(!getChild(e, 0).isBooleanTrue())
                return;
            ov = getChild(e, 1);
            os = getChild(e, 2);
            if(os.getType() != 2)
                os = null;
        }

        FrameInfo ia = ca.info;

        String text = ia.text;
        int movie = 0;

        if(ov != null) {
            if(ov.getType() == 3)
                text = ov.getString();
            if(ov.getType() == 2) {
                movie = ov.getInt();
                text = null;
            }
        }

        int column = ia.align;

        // Text clipped to the width limit is cached in slot 5
        if(c && ia.maxWidth != 0 && text != null) {
            ScriptValue temp = getChild(e, 5);

            // The clipped text is computed once and then reused; later changes to the source text
            // are ignored while slot 5 holds a value. The limit passed is maxWidth + 1.
            if(temp.getType() == 0) {
                String ocv = ia.fontSpec;
                temp.setString(ellipsize(ocv != null ? ocv.charAt(0) - '0' : 0, text,
                    ia.textSize, ia.maxWidth + 1));
            }
            text = temp.getString();
            movie = 0;
        }

        ScriptValue cached = ia.cachedArgs;
        if(cached == null) {
            ObjectList ka = new ObjectList();
            for(int i = 0 ; i < 4 ; i++)
                ka.add(new ScriptValue());

            cached = new ScriptValue(ka);

            // The TextureRegion is built once from the text at that moment.
            if(ia.image != null)
                childAt(cached, 1).setObject(new TextureRegion(text,
                    ia.frame == 1, 1, ia.style));

            ia.cachedArgs = cached;
        }

        ScriptValue splatCoord;
        ScriptValue os2;
        if(c) {
            os2 = getChild(e, 4);
            splatCoord = os2.getType() != 0 ? getChild(e, 3) : null;
        } else {
            splatCoord = null;
            os2 = null;
        }
        // Clearing cached here makes the code below draw directly instead of calling an effect.
        if(os2 == null || os2.getType() == 0)
            cached = null;

        if(cached != null) {
            ScriptValue txt = childAt(cached, 2);
            if(text != null)
                txt.setString(text);
            else
                txt.setInt(movie);

            childAt(cached, 0).assign(splatCoord);
            childAt(cached, 3).setInt(column);
        }

        if(ia.image != null) {
            TextureImage pc = TextureImage.obtain(ia.image);
            if(cached == null)
                RenderState.emitScaledSprite(pc, text, movie, ia.frame == 1, 1,
                    ia.style, 0, 0, column);
            else
                RenderState.loadEffect(os2.getString(), cached);
        } else {
            String ocv = ia.fontSpec;
            int font = ocv != null ? ocv.charAt(0) - '0' : 0;
            int jt = os != null ? os.getInt() : ia.textColor;
            RenderState.setTextParams(ia.textSize, jt,
                ia.textParam, ia.mode == 1, ia.textFlags);
            if(font > 0)
                RenderState.setFontIndex(font);
            if(cached == null)
                RenderState.drawFontText(text, movie, 0, 0, column);
            else
                RenderState.loadEffect(os2.getString(), cached);
            // A nonzero font index is set only for this draw and reset to 0 afterwards.
            if(font > 0)
                RenderState.setFontIndex(0);
        }
    }

    /**
     * Unlike getChild, this does not pad the array, so index must already exist.
     */
    public final ScriptValue childAt(ScriptValue v, int index) {
        return (ScriptValue)v.getArray().get(index);
    }

    @Override
    public int size() {
        // The byte estimate the cache uses for its accounting.
        return memSize;
    }

    /**
     * Dropping parts makes any later drawPart return. Memory is returned before memSize is zeroed,
     * so a second dispose returns nothing more.
     */
    @Override
    public void dispose() {
        spriteNames = null;
        frameNames = null;
        parts = null;
        MemoryManager.returnMemory(memSize);
        memSize = 0;
    }

    @Override
    public boolean isEvictable() {
        return true;
    }

    /**
     * Accepts either another animation or a String name, so a lookup by file name matches a cached
     * entry. The comparison uses the names' hash codes.
     */
    @Override
    public boolean equals(Object o) {
        String s = o instanceof Animation2 ? ((Animation2)o).name : (String)o;
        return name.hashCode() == s.hashCode();
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    static {
        // The cache is created with two sizes given as multiples of 1024; the static queue and
        // scratch objects are created here too.
        CACHE = new MemoryBuffer("animation", 1024 * 1536, 1024 * 3072);
        MemoryManager.registerEntry(CACHE);
        PENDING = new LinkedDeque();

        tempPoint1 = new Position();
        tempPoint2 = new Position();
        tempState = new Replacement();
    }

    /**
     * Per-part data. Full and outline files store the arrays in different orders.
     */
    public final class Part {

        public short[] frameData;
        public short[] shapeData;
        public boolean looping;
        public int frameCount;
        public Keyframe[] keyframes;
        public short[] commands;
        public boolean additive;
        public int textureScale;

        /**
         * Full order: shapeData, commands, frameData, keyframes, looping, frameCount, additive,
         * textureScale. Each short array adds 2 bytes per element to the animation's total.
         */
        public Part(DataInputStream in, String[] strings) throws IOException {
            int i;
            short length;

            length = in.readShort();
            addMemory(Animation2.this, length * 2);
            shapeData = new short[length];
            for(i = 0 ; i < length ; i++)
                shapeData[i] = in.readShort();

            length = in.readShort();
            addMemory(Animation2.this, length * 2);
            commands = new short[length];
            for(i = 0 ; i < length ; i++)
                commands[i] = in.readShort();

            length = in.readShort();
            addMemory(Animation2.this, length * 2);
            frameData = new short[length];
            for(i = 0 ; i < length ; i++)
                frameData[i] = in.readShort();

            keyframes = new Keyframe[in.readShort()];
            for(i = 0 ; i < keyframes.length ; i++)
                keyframes[i] = new Keyframe(in, strings);

            looping = in.readBoolean();
            frameCount = in.readShort();
            additive = in.readBoolean();
            textureScale = in.readShort();
        }

        /**
         * Outline order: frameData then shapeData, then looping and frameCount. Empty keyframes
         * and commands give drawing and collecting nothing to do.
         */
        public Part(DataInputStream in) throws IOException {
            int i;

            short length = in.readShort();
            frameData = new short[length];
            for(i = 0 ; i < length ; i++)
                frameData[i] = in.readShort();
            length = in.readShort();
            shapeData = new short[length];
            for(i = 0 ; i < length ; i++)
                shapeData[i] = in.readShort();

            looping = in.readBoolean();
            frameCount = in.readShort();
            keyframes = new Keyframe[0];
            commands = new short[0];
        }

    }

    public final class Keyframe {

        /**
         * Arguments used when the caller supplies none. getChild grows this list in place, so
         * values stored in it, such as a cached button or area, persist across draws.
         */
        public ScriptValue defaultArgs =
            new ScriptValue(new ObjectList());

        public boolean hasPath;
        public boolean hasPathRotation;

        /**
         * Compared against the Quality setting; keyframes above it are not drawn or collected.
         */
        public int frameIndex;
        /**
         * A negative slot means no FrameInfo is read and no named keys are passed to children.
         */
        public int argSlot;
        public int duration;
        public FrameInfo info;
        /**
         * Members plus one; drawPart picks frames in the range 0 to blend - 1.
         */
        public int blend;
        public boolean passEffect;
        public int effectId;

        public float[] frames;
        public float[] motion;
        public float[] pathData;
        public short[] pathTimes;
        public short[] pathAngles;

        /**
         * frames holds length records of 14 floats each, counted as 56 bytes per record. For
         * example, 3 records give 42 floats and 168 bytes.
         */
        public Keyframe(DataInputStream in, String[] strings) throws IOException {
            hasPath = in.readBoolean();
            hasPathRotation = in.readBoolean();
            frameIndex = in.readShort();
            argSlot = in.readShort();
            duration = in.readShort();
            if(argSlot >= 0)
                info = new FrameInfo(in, strings);
            blend = in.readShort();
            passEffect = in.readBoolean();
            effectId = in.readShort();

            int i;
            short length;

            length = in.readShort();
            frames = new float[length * 14];
            addMemory(Animation2.this, length * 56);
            for(i = 0 ; i < frames.length ; i++)
                frames[i] = in.readFloat();

            length = in.readShort();
            motion = new float[length];
            addMemory(Animation2.this, length * 4);
            for(i = 0 ; i < motion.length ; i++)
                motion[i] = in.readFloat();

            length = in.readShort();
            pathData = new float[length];
            addMemory(Animation2.this, length * 4);
            for(i = 0 ; i < pathData.length ; i++)
                pathData[i] = in.readFloat();

            length = in.readShort();
            pathTimes = new short[length];
            addMemory(Animation2.this, length * 2);
            for(i = 0 ; i < pathTimes.length ; i++)
                pathTimes[i] = in.readShort();

            length = in.readShort();
            pathAngles = new short[length];
            addMemory(Animation2.this, length * 2);
            for(i = 0 ; i < pathAngles.length ; i++)
                pathAngles[i] = in.readShort();
        }

    }

    /**
     * Display data for one keyframe: three string-table indices followed by nine shorts.
     */
    public final class FrameInfo {

        /**
         * Argument list built on first use by the draw method for this keyframe, then reused.
         */
        public ScriptValue cachedArgs;

        public String fontSpec;
        public String text;
        public String image;

        public int align;
        public int mode;
        public int frame;
        public int style;
        public int textSize;
        public int textColor;
        public int textParam;
        public int textFlags;
        public int maxWidth;

        public FrameInfo(DataInputStream in, String[] strings) throws IOException {
            short t = in.readShort();

            // A negative index leaves the string null.
            if(t>= 0)
                fontSpec = strings[t];

            t = in.readShort();

            if(t>= 0)
                text = strings[t];

            t = in.readShort();

            if(t>= 0)
                image = strings[t];
            align = in.readShort();
            mode = in.readShort();
            frame = in.readShort();
            style = in.readShort();
            textSize = in.readShort();
            textColor = in.readShort();
            textParam = in.readShort();
            textFlags = in.readShort();

            maxWidth = in.readShort();
        }

    }

}
