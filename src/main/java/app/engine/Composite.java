/*
 * Loads animated composite assets from a binary stream and plays them back. Playback walks each
 * element's segments of keyframe records, applies each record's transform to the shared
 * RenderState, and dispatches to a nested element, another composite, a model, an effect, a
 * texture or an emitter. Loaded instances live in a static MemoryBuffer keyed by path; their
 * estimated byte size is charged to MemoryManager when inserted and returned on dispose. A full
 * asset holds reference tables and segments, while an outline holds only camera and index arrays
 * and is flagged preloaded. Static scratch vectors, a quaternion and a Replacement are reused by
 * every call, so their contents hold only until the next resolve or evaluation.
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
import app.script.table.BoundedMap;
import app.script.table.IntList;
import app.script.table.LinkedDeque;
import app.script.table.ObjectList;
import app.script.table.Quat;
import app.script.table.Vector3;
import app.terrain.Camera;
import app.terrain.RayPicker;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Composite implements ManagedBlock {
	/**
	 * Process-wide cache of loaded composites, looked up by path in getOrLoad and registered with
	 * MemoryManager once when the class initialises.
	 */
	public static MemoryBuffer cache = new MemoryBuffer("composite", 0x200000, 0x400000);

	static {
		MemoryManager.registerEntry(cache);
	}

	/**
	 * Queue of composites built by preload and drained into the cache by evictAll; the same object
	 * is the monitor that guards it.
	 */
	public static LinkedDeque lock = new LinkedDeque();

	/**
	 * Scratch quaternion for Euler rotations in renderElement, overwritten by every keyframe that
	 * rotates.
	 */
	public static Quat scratchOffset = new Quat();
	/**
	 * Scratch vectors: renderElement uses posA and posB for timed-track positions, and buildMesh
	 * uses all four for eye and target blending.
	 */
	public static Vector3 posA = new Vector3();
	public static Vector3 posB = new Vector3();
	public static Vector3 posC = new Vector3();
	public static Vector3 posD = new Vector3();
	/**
	 * Shared output of Replacement.resolve; every render and collect method reads its fields right
	 * after resolving.
	 */
	public static Replacement renderState = new Replacement();

	public String path;
	public int memorySize;
	/**
	 * True only for outline instances; renderElement returns immediately when it is set.
	 */
	public boolean preloaded;
	/**
	 * Reference tables indexed by keyframe records according to render type; compositeRefs is
	 * addressed 1-based and the others 0-based. Outline instances leave all four null.
	 */
	public String[] compositeRefs;
	public String[] modelRefs;
	public String[] effectRefs;
	public String[] textureRefs;
	/**
	 * One entry per animated element; null after dispose.
	 */
	public Element[] elements;

	/**
	 * Full-format loader with five counted sections in fixed order: four UTF string tables, then
	 * the elements. memorySize starts at 64 plus two bytes per character for each string and 256
	 * per element, and Element and Segment add their array bytes through addMemory, so a
	 * 10-character reference adds 84. Any read failure is printed and rethrown as EngineException,
	 * so no partly built instance is returned.
	 */
	public Composite(String name) {
		try {
			DataInputStream fin = new DataInputStream(
					new BufferedInputStream(ResourceLoader.open(name)));
			CodecUtil.touchFile(name);

			// Each table is a short count followed by that many modified-UTF strings.
			this.compositeRefs = new String[fin.readShort()];
			for (int i = 0; i < compositeRefs.length; ++i) {
				compositeRefs[i] = fin.readUTF();
				memorySize += 64 + (compositeRefs[i].length() * 2);
			}

			modelRefs = new String[fin.readShort()];
			for (int i = 0; i < modelRefs.length; ++i) {
				modelRefs[i] = fin.readUTF();
				memorySize += 64 + (modelRefs[i].length() * 2);
			}

			effectRefs = new String[fin.readShort()];
			for (int i = 0; i < effectRefs.length; ++i) {
				effectRefs[i] = fin.readUTF();
				memorySize += 64 + (effectRefs[i].length() * 2);
			}

			textureRefs = new String[fin.readShort()];
			for (int i = 0; i < textureRefs.length; ++i) {
				textureRefs[i] = fin.readUTF();
				memorySize += 64 + (textureRefs[i].length() * 2);
			}

			elements = new Element[fin.readShort()];
			for (int i = 0; i < elements.length; ++i) {
				elements[i] = new Element(fin);
				memorySize += 256;
			}
			fin.close();
			// path is set last; hashCode and equals depend on it.
			path = name;

		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new EngineException("Don't load composite " + name, e);
		}
	}

	/**
	 * Outline loader: an element count, the outline elements, then a stored int that becomes
	 * memorySize directly instead of an estimate. The boolean argument is never read; choosing
	 * this overload selects the format. Reference tables stay null and preloaded is set, so
	 * rendering returns early.
	 */
	public Composite(String name, boolean outline) {
		try {
			DataInputStream fin = new DataInputStream(
					new BufferedInputStream(ResourceLoader.open(name)));

			this.elements = new Element[fin.readShort()];
			for (int i = 0; i < elements.length; ++i) {
				elements[i] = new Element(fin, true);
			}
			this.memorySize = fin.readInt();
			this.preloaded = true;
			fin.close();

			CodecUtil.markOutline(name);
			path = name;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new EngineException("Don't load composite outline " + name, e);
		}
	}

	/**
	 * Returns the cached instance for a path, or builds one: the full format when ResourceLoader
	 * reports the file available, otherwise the outline format. A new instance is added to the
	 * cache and its memorySize charged to MemoryManager. A load failure propagates as
	 * EngineException and nothing is cached.
	 */
	public static Composite getOrLoad(String name) {
		Composite data = (Composite) cache.find(name);
		if (data == null) {
			if (ResourceLoader.isAvailable(name, false)) {
				data = new Composite(name);
			} else {
				data = new Composite(name, true);
			}
			cache.add(data);
			MemoryManager.allocate(data.memorySize);
		}
		return data;
	}

	/**
	 * Drains the preload queue under its lock. For each queued composite, any cached entry with
	 * the same path is removed first, then the queued one is added and its size charged, so a
	 * preloaded copy replaces an existing one.
	 */
	public static void evictAll() {
		synchronized (Composite.lock) {
			while (lock.size() > 0) {
				Composite cd = (Composite) lock.removeFirst();
				cache.removeItem(cd.path);
				cache.add(cd);
				MemoryManager.allocate(cd.memorySize);
			}
		}
	}

	/**
	 * Empties the cache and drops queued preloads; the cache clear runs outside the lock.
	 */
	public static void clearCache() {
		cache.clear();
		synchronized (Composite.lock) {
			lock.clear();
		}
	}

	/**
	 * Builds a full composite at once, so a failure throws before anything is queued, then appends
	 * it under the lock. getOrLoad sees it only after evictAll.
	 */
	public static void preload(String name) {
		Composite cd = new Composite(name);
		synchronized (lock) {
			lock.addLast(cd);
		}
	}

	/**
	 * Entry point for one element. When any scale argument is non-zero or the element has an
	 * alphaMode, the pass is ended and scaleMatrix applied before drawing, and endLayer closes it
	 * afterwards. RayPicker.commit receives this composite before the draw.
	 */
	public void render(int elemIdx, int frame, float scaleX, float scaleY, float scaleZ, HashPath path, int layerDepth,
			int baseIndent, ObjectList replacements, ScriptValue userData, String renderKey) {
		boolean dirty = scaleX != 0 || scaleY != 0 || scaleZ != 0
				|| this.elements[elemIdx].alphaMode > 0;

		if (dirty) {
			RenderState.endPass();
			RenderState.scaleMatrix(scaleX, scaleY, scaleZ);
		}

		RayPicker.commit(this);
		this.renderElement(elemIdx, frame, path, layerDepth, baseIndent, replacements, userData, renderKey);

		if (dirty) {
			RenderState.endLayer();
		}
	}

	/**
	 * Draws one element at a frame given in hundredths, so 250 means frame 2, half way to 3. Each
	 * eligible segment's active 18-float record supplies a transform, optionally animated by
	 * header coefficients or a timed cubic track, and a render type that picks what to draw.
	 * Per-element state (index offset, blend, texture scale, cull) is changed before the segment
	 * loop and restored after it.
	 */
	public void renderElement(int elemIdx, int frame, HashPath path, int layerDepth,
			int baseIndent, ObjectList replacements, ScriptValue userData, String renderKey) {

		// Outline instances, disposed instances (elements null) and calls where RenderState
		// refuses drawing with no replacement or label consumer produce nothing; an out-of-range
		// index throws instead.
		if (this.preloaded) {
			return;
		} else if (this.elements == null) {
			return;
		} else if (!RenderState.canRender() && replacements == null && renderKey == null) {
			return;
		} else if (elemIdx < 0 || elemIdx >= this.elements.length) {
			throw new EngineException("Composite index error " + this.path + ":" + elemIdx);
		}

		IntList frameList = Sprite.fillSpanScaled(this.elements[elemIdx].indexD, frame, 7);
		// A non-empty span from indexD for this frame that RayPicker cannot resolve skips the
		// whole element.
		if (frameList.size() > 0 && !RayPicker.resolveContact(frameList)) {
			return;
		}

		Element elem = this.elements[elemIdx];

		// In autoTest mode, looping multi-frame elements are pinned to frame 0 and layer depth 0.
		if (RenderState.autoTest && elem.looping && this.elements[elemIdx].frameCount > 1) {
			frame = 0;
			layerDepth = 0;
		}

		// The tiny addend keeps a product that lands just under a whole number from truncating one
		// key low. Frame 250 gives keyIndex 2 and keyBlend about 0.5.
		float animFrame = ((float) frame) * 0.01f;
		animFrame += 0.000001f;
		int keyIndex = (int) animFrame;
		float keyBlend = animFrame - (float) keyIndex;

		// Replacement lists travel down only while the indent budget stays non-negative. With
		// baseIndent 1, direct children (childIndent 0) receive the list and their own children
		// receive null.
		int childIndent = baseIndent - 1;
		boolean popReplacements = childIndent >= 0;
		ObjectList replacementRef = popReplacements ? replacements : null;

		// alphaMode 1 applies the billboard with flip set; any higher mode applies it without
		// flip.
		if (this.elements[elemIdx].alphaMode > 0) {
			boolean flip = this.elements[elemIdx].alphaMode == 1;
			CodecUtil.applyBillboard(RenderState.getLight(), RenderState.getMatrix(), flip, true);
		}

		// A non-zero renderFlags pushes an index offset, which is popped after the segment loop.
		int prevStateIndex = this.elements[elemIdx].renderFlags;

		if (prevStateIndex != 0) {
			RenderState.setIndexOffset(prevStateIndex);
		}

		// The saved values are restored after the loop whether or not they were changed.
		int prevBlendMode = RenderState.getBlendMode();

		if (this.elements[elemIdx].additive) {
			RenderState.setBlendMode(2);
		}

		int prevScaleFactor = RenderState.getScaleFactor();
		if (this.elements[elemIdx].depthOffset != 0) {
			RenderState.updateTextureScale(this.elements[elemIdx].depthOffset);
		}

		int prevCullDisable = RenderState.getCullMode();
		if (this.elements[elemIdx].cullDisabled) {
			RenderState.setCullMode(0);
		}

		// Segments whose quality exceeds the configured Quality level are skipped, here and in
		// collectGeometry.
		int quality = Config.getInt("Quality");
		Segment[] keys = this.elements[elemIdx].segments;

		for (int k = 0; k < keys.length; ++k) {
			Segment keyframe = keys[k];
			if (keyframe.quality > quality) {
				continue;
			}

			// Looping segments wrap over frameCount - 1 steps, and others clamp to the last index.
			// With frameCount 5 and keyIndex 7, looping gives 7 % 4 = 3 and non-looping gives 4. A
			// frameLimit of 0 or less always takes the clamp branch.
			int frameLimit = keyframe.frameCount - 1;
			int localFrame;
			if (elem.looping && frameLimit > 0) {
				localFrame = keyIndex % frameLimit;
			} else {
				localFrame = Math.min(keyIndex, frameLimit);
			}

			// keyframe records are 18 floats wide
			int kIndex = Sprite.findKeyIndex(keyframe.keyframes, localFrame, 18);
			// A negative result skips this segment.
			if (kIndex < 0) {
				continue;
			}

			// Record layout: 0 start frame, 1 render type, 2 reference index, 3 passed on as
			// element index or reference frame, 4-6 position, 7-9 scale, 10-12 rotation, 13 alpha,
			// 14 added to the child frame, 15 header offset into coeffs, 16 track start in times,
			// 17 depth.
			float[] keys2 = keyframe.keyframes;
			int startFrame = (int) keys2[kIndex + 0];
			int renderType = (int) keys2[kIndex + 1];
			int lookupIndex = (int) keys2[kIndex + 2];
			int reserved = (int) keys2[kIndex + 3];
			// A negative render type marks a record that draws nothing.
			if (renderType < 0) {
				continue;
			}
			float posX = keys2[kIndex + 4];
			float posY = keys2[kIndex + 5];
			float posZ = keys2[kIndex + 6];
			float scaleX = keys2[kIndex + 7];
			float scaleY = keys2[kIndex + 8];
			float scaleZ = keys2[kIndex + 9];
			float rotX = keys2[kIndex + 10];
			float rotY = keys2[kIndex + 11];
			float rotZ = keys2[kIndex + 12];
			float alpha = keys2[kIndex + 13];
			int parallaxIndex = (int) keys2[kIndex + 14];
			int parallaxOffset = (int) keys2[kIndex + 15];
			int depth = (int) keys2[kIndex + 17];
			int sfxTrackIdx = (int) keys2[kIndex + 16];

			// Fractional frames since the record's start. localFrame 3, start 1 and keyBlend 0.5
			// give 2.5, and easeTimeSq below is 3.125.
			float easeTime = localFrame - startFrame + keyBlend;

			float parallaxX = 0;
			int parallaxY = 0;
			boolean useEulerRotH = false;

			// A non-negative header offset selects 23 coefficients in coeffs. They are pairs of
			// linear and half-square rates for position (0-5), scale (6-11), rotation (12-17) and
			// alpha (18-19), plus 20-21 and a constant at 22 used only for model records. Each
			// value becomes base + rate*t + rate2*t*t/2.
			if (parallaxOffset >= 0) {
				float[] headers = keyframe.coeffs;
				float easeTimeSq = (easeTime * easeTime) * 0.5f;

				boolean hasInterpolatedTrack = false;
				boolean hasInterpolatedTrackA = false;

				if (keyframe.hasTimes && sfxTrackIdx >= 0) {
					float[] times = keyframe.times;
					short[] values = keyframe.timeIndices;
					short[] parentIndices = keyframe.valueIndices;

					// The times slot holds a base index into timeIndices; bTimed requires both the
					// current and the next entry to exist.
					int tIndex = (int) (times[sfxTrackIdx] + easeTime);

					boolean bTimed = tIndex >= 0 && tIndex + 1 < values.length;

					// A non-negative entry evaluates the cubic at this step's parameter (the short
					// times the fixed scale factor) and at the next step's, and blends the two by
					// keyBlend. If the next parameter does not increase, the record's static
					// position is the second point instead.
					if (bTimed && values[tIndex] >= 0) {
						this.evalCubic(times, sfxTrackIdx + 1, posX, posY, posZ, posA, (values[tIndex] * 3.051851e-05f));

						if (values[tIndex + 1] > values[tIndex]) {
							this.evalCubic(times, sfxTrackIdx + 1, posX, posY, posZ, posB,
									values[tIndex + 1] * 3.051851e-05f);
						} else {
							posB.set(keys2[kIndex + 4], keys2[kIndex + 5], keys2[kIndex + 6]);
						}

						posA.scale(1.0f - keyBlend);
						posB.scale(keyBlend);
						posA.add(posB);

						posX = posA.x;
						posY = posA.y;
						posZ = posA.z;

						hasInterpolatedTrack = true;
					}

					// Interpolated segments take rotY and rotZ from the pair in valueIndices at
					// tIndex*2, blended toward the next pair when bTimed. They switch rotation to
					// two single-axis turns and bypass the header rotation rates.
					if (keyframe.interpolated) {
						int valueIndex = tIndex * 2;
						rotY = parentIndices[valueIndex];
						rotZ = parentIndices[valueIndex + 1];

						if (bTimed) {
							rotY += (parentIndices[valueIndex + 2] - rotY) * keyBlend;
							rotZ += (parentIndices[valueIndex + 3] - rotZ) * keyBlend;
						}

						hasInterpolatedTrackA = true;
						useEulerRotH = true;
					}
				}

				// Header position rates apply only when no timed track set the position.
				if (!hasInterpolatedTrack) {
					if (headers[parallaxOffset + 0] != 0) {
						posX += headers[parallaxOffset + 0] * easeTime;
					}
					if (headers[parallaxOffset + 1] != 0) {
						posX += headers[parallaxOffset + 1] * easeTimeSq;
					}
					if (headers[parallaxOffset + 2] != 0) {
						posY += headers[parallaxOffset + 2] * easeTime;
					}
					if (headers[parallaxOffset + 3] != 0) {
						posY += headers[parallaxOffset + 3] * easeTimeSq;
					}
					if (headers[parallaxOffset + 4] != 0) {
						posZ += headers[parallaxOffset + 4] * easeTime;
					}
					if (headers[parallaxOffset + 5] != 0) {
						posZ += headers[parallaxOffset + 5] * easeTimeSq;
					}
				}

				if (!hasInterpolatedTrackA) {
					float rx = headers[parallaxOffset + 12];
					if (rx != 0) {
						rotX += rx * easeTime;
					}
					float rone = headers[parallaxOffset + 13];
					if (rone != 0) {
						rotX += rone * easeTimeSq;
					}

					float ry = headers[parallaxOffset + 14];
					if (ry != 0) {
						rotY += ry * easeTime;
					}
					float ryTwo = headers[parallaxOffset + 15];
					if (ryTwo != 0) {
						rotY += ryTwo * easeTimeSq;
					}

					float rz = headers[parallaxOffset + 16];
					if (rz != 0) {
						rotZ += rz * easeTime;
					}
					float rzTwo = headers[parallaxOffset + 17];
					if (rzTwo != 0) {
						rotZ += rzTwo * easeTimeSq;
					}
				}

				// Scale, alpha and the model sub-time always use header rates, even when a timed
				// track is present.
				if (headers[parallaxOffset + 6] != 0) {
					scaleX += headers[parallaxOffset + 6] * easeTime;
				}
				if (headers[parallaxOffset + 7] != 0) {
					scaleX += headers[parallaxOffset + 7] * easeTimeSq;
				}

				if (headers[parallaxOffset + 8] != 0) {
					scaleY += headers[parallaxOffset + 8] * easeTime;
				}
				if (headers[parallaxOffset + 9] != 0) {
					scaleY += headers[parallaxOffset + 9] * easeTimeSq;
				}

				if (headers[parallaxOffset + 10] != 0) {
					scaleZ += headers[parallaxOffset + 10] * easeTime;
				}
				if (headers[parallaxOffset + 11] != 0) {
					scaleZ += headers[parallaxOffset + 11] * easeTimeSq;
				}

				if (headers[parallaxOffset + 18] != 0) {
					alpha += headers[parallaxOffset + 18] * easeTime;
				}
				if (headers[parallaxOffset + 19] != 0) {
					alpha += headers[parallaxOffset + 19] * easeTimeSq;
				}

				// Only model records (type 2) get a sub-time and sub-frame; these feed
				// renderModel's blended draw and the managed data slots.
				if (renderType == 2) {
					if (headers[parallaxOffset + 20] != 0) {
						parallaxX += headers[parallaxOffset + 20] * easeTime;
					}
					if (headers[parallaxOffset + 21] != 0) {
						parallaxX += headers[parallaxOffset + 21] * easeTimeSq;
					}
					parallaxY = (int) headers[parallaxOffset + 22];
				}
			}

			// Records that fade below 0.01 alpha are skipped entirely, with no matrix or path
			// push.
			if (alpha < 0.01f) {
				continue;
			}

			// A partial alpha pushes a colour; the same alpha test is repeated after drawing to
			// pop.
			if (alpha < 1.0f) {
				RenderState.pushColor(-1, alpha);
			}

			// This endPass pairs with the endLayer after dispatch, so each record's position,
			// rotation and scale apply only to its own draw.
			RenderState.endPass();

			if ((posX != 0) || (posY != 0) || (posZ != 0)) {
				RenderState.scaleMatrix(posX, posY, posZ);
			}

			if ((rotX != 0) || (rotY != 0) || (rotZ != 0)) {
				// Interpolated tracks turn about Y and then Z by their angles; otherwise all three
				// angles go through the scratch quaternion.
				if (useEulerRotH) {
					RenderState.rotateMatrix(rotY, 0, 1, 0);
					RenderState.rotateMatrix(rotZ, 0, 0, 1);
				} else {
					scratchOffset.setEuler(rotX, rotY, rotZ);
					RenderState.multiplyMatrix(scratchOffset);
				}
			}

			if ((scaleX != 1) || (scaleY != 1) || (scaleZ != 1)) {
				RenderState.translateMatrix(scaleX, scaleY, scaleZ);
			}

			// Recomputed for the child frame. A non-looping element now uses the unclamped
			// keyIndex, so children keep advancing past this segment's last step.
			if (elem.looping && frameLimit > 0) {
				localFrame = keyIndex % frameLimit;
			} else {
				localFrame = keyIndex;
			}

			// The child frame goes back to hundredths: localFrame 3, start 1, offset 0 and
			// keyBlend 0.5 give 250.
			int listFrame = (int) (100f * (localFrame - startFrame + parallaxIndex + keyBlend));
			int indent;
			// Looping records with a negative depth derive the layer from the frame (localFrame 3
			// and depth -2 give 298); others offset the inherited layerDepth.
			if (elem.looping && depth < 0) {
				indent = localFrame * 100 + depth;
			} else {
				indent = layerDepth + depth;
			}

			// Keys the path by composite, element and segment, so nested draws and emitters get a
			// distinct path per placement; it is popped after dispatch.
			path.pushKey(this.path, elemIdx, k);
			// When a key is given, labelled segments hand their record to the renderKey handler
			// instead of drawing.
			String managed = keyframe.hasLabel ? renderKey : null;

			if (managed != null) {
				// Sprite.emptyFrame is one shared list whose slots are overwritten here. Slot 0
				// holds the segment value, 1 the resolved reference path, 2 the record's slot 3
				// value and 3 userData. For models, slots 4-6 hold sub-frame, sub-index and 1 -
				// subTime, or slot 4 holds -1 when there is no sub-time. Type 5 leaves the path
				// null.
				ObjectList uDataList = Sprite.emptyFrame.getArray();
				String uModelPath = null;

				switch (renderType) {
					case 0:
						uModelPath = this.path;
						break;
					case 1:
						// Composite references are 1-based in records, so index 1 reads
						// compositeRefs[0].
						uModelPath = this.compositeRefs[lookupIndex - 1];
						break;
					case 2:
						uModelPath = this.modelRefs[lookupIndex];

						if (parallaxX > 0) {
							((ScriptValue) uDataList.get(4)).setInt(listFrame / 100);
							((ScriptValue) uDataList.get(5)).setInt(parallaxY);
							((ScriptValue) uDataList.get(6)).setDecimal(1 - parallaxX);
						} else {
							((ScriptValue) uDataList.get(4)).setInt(-1);
						}
						break;
					case 3:
						uModelPath = this.effectRefs[lookupIndex];
						break;
					case 4:
						uModelPath = this.textureRefs[lookupIndex];
						break;
					case 5:
						break;
				}

				((ScriptValue) uDataList.get(0)).setInt(keyframe.value);
				((ScriptValue) uDataList.get(1)).setString(uModelPath);
				((ScriptValue) uDataList.get(2)).setInt(reserved);
				((ScriptValue) uDataList.get(3)).assign(userData);

				RenderState.loadEffect(managed, Sprite.emptyFrame);
			} else {
				// Direct drawing: type 0 recurses into another element of this composite, using
				// the index in record slot 3. Types 1-4 resolve a composite, model, effect or
				// texture reference, and type 5 drives an emitter keyed by the path.
				switch (renderType) {
					case 0:
						this.renderElement(reserved, listFrame, path, indent, childIndent, replacementRef, null, null);
						break;
					case 1:
						this.renderComposite(lookupIndex, reserved, listFrame, path, indent, childIndent, replacementRef);
						break;
					case 2:
						this.renderModel(lookupIndex, reserved, listFrame, parallaxY, parallaxX, path, indent, childIndent, replacementRef);
						break;
					case 3:
						this.renderParticle(lookupIndex, reserved, listFrame, path, indent, childIndent, replacementRef);
						break;
					case 4:
						this.renderLight(lookupIndex, reserved, replacementRef);
						break;
					case 5:
						this.renderBillboard(lookupIndex, listFrame, path, indent, keys2);
						break;
				}
			}

			path.pop();
			RenderState.endLayer();

			if (alpha < 1) {
				RenderState.popMatrix();
			}
		}

		// Restored in reverse order of the changes made before the loop.
		RenderState.setCullMode(prevCullDisable);
		RenderState.updateTextureScale(prevScaleFactor);
		RenderState.setBlendMode(prevBlendMode);
		if (prevStateIndex != 0) {
			RenderState.popStateIndex();
		}
	}

	/**
	 * Finds the emitter for this path plus the given index, then renders it. When the segment's
	 * first record starts at frame 0 with type 5, the layer depth replaces the child frame.
	 */
	public final void renderBillboard(int keyIndex, int keyFrame, HashPath path, int layerDepth, float[] keys) {
		path.push(keyIndex);

		ParticleEmitter em = ParticleEmitter.getOrCreate(path);
		path.pop();

		boolean forceAlt = keys[0] == 0 && keys[1] == 5;
		if (forceAlt) {
			keyFrame = layerDepth;
		}
		em.render(keyFrame, true);
	}

	/**
	 * Resolves a texture reference through any replacements into renderState. It then draws the
	 * texture at its frame index and/or loads its label effect; either, both or neither can
	 * happen.
	 */
	public final void renderLight(int texIndex, int texFrame, ObjectList repl) {
		Replacement.resolve(this.textureRefs[texIndex], texFrame, repl, renderState);

		if (renderState.fromName != null) {
			RenderState.drawFiltered(TextureImage.obtain(renderState.fromName), renderState.fromIndex);
		}
		if (renderState.toLabel != null) {
			RenderState.loadEffect(renderState.toLabel, renderState.toFrame);
		}
	}

	/**
	 * Effect references are drawn inside a clip: the pass is ended, translateMatrix(1, -1, 1)
	 * applied and clipping pushed, then all of it is unwound after. The resolved label and its
	 * data are copied out before drawPart and applied after it.
	 */
	public final void renderParticle(int exIndex, int exFrame, int layerFrame, HashPath path, int layerDepth,
			int baseIndent, ObjectList replacements) {
		RenderState.endPass();
		RenderState.translateMatrix(1, -1, 1);
		RenderState.pushClip(true);
		Replacement.resolve(this.effectRefs[exIndex], exFrame, replacements, renderState);

		ScriptValue uData = renderState.toFrame;
		String renderKey = renderState.toLabel;
		String exPath = renderState.fromName;

		if (exPath != null) {
			Animation2 ex = Animation2.load(exPath);
			ex.drawPart(renderState.fromIndex, layerFrame, path, layerDepth, baseIndent, renderState.replacementList,
					null, null, null);
		}

		if (renderKey != null) {
			RenderState.loadEffect(renderKey, uData);
		}

		RenderState.pushClip(false);
		RenderState.endLayer();
	}

	/**
	 * Model references: with a positive subTime the reference is resolved twice, at refFrame and
	 * then at subFrame against the first result's replacement list. drawPlaced then receives both
	 * indices with weight 1 - subTime; otherwise drawNamed uses the single index. Both draws use
	 * the path from the first resolve, and the replacement list goes on only while baseIndent > 0.
	 */
	public final void renderModel(int refIndex, int refFrame, int layerFrame, int subFrame, float subTime, HashPath path,
			int layerDepth, int baseIndent, ObjectList replacements) {
		Replacement.resolve(this.modelRefs[refIndex], refFrame, replacements, renderState);

		ScriptValue uData = renderState.toFrame;
		String renderKey = renderState.toLabel;
		String smPath = renderState.fromName;
		if (smPath != null) {
			if (subTime > 0) {
				int exIndex = renderState.fromIndex;
				Replacement.resolve(this.modelRefs[refIndex], subFrame, renderState.replacementList, renderState);

				SoundModule sm = SoundModule.acquire(smPath);
				sm.drawPlaced(exIndex, layerFrame, renderState.fromIndex, 0, (1 - subTime), 0, 0, 0,
						path, layerDepth, baseIndent > 0 ? renderState.replacementList : null, null, null);
			} else {
				SoundModule sm = SoundModule.acquire(smPath);
				sm.drawNamed(renderState.fromIndex, layerFrame, 0, 0, 0, path, layerDepth, baseIndent > 0
						? renderState.replacementList : null, null, null);
			}
		}

		if (renderKey != null) {
			RenderState.loadEffect(renderKey, uData);
		}
	}

	/**
	 * Composite references (1-based) resolve to a path and element index. The path is loaded
	 * through the cache and that element drawn with the resolved replacement list.
	 */
	public final void renderComposite(int subIndex, int subFrame, int layerFrame, HashPath path, int layerDepth,
			int baseIndent, ObjectList replacements) {
		Replacement.resolve(this.compositeRefs[subIndex - 1], subFrame, replacements, renderState);

		ScriptValue uData = renderState.toFrame;
		String renderKey = renderState.toLabel;
		String subPath = renderState.fromName;

		if (subPath != null) {
			Composite data = Composite.getOrLoad(subPath);
			data.renderElement(renderState.fromIndex, layerFrame, path, layerDepth, baseIndent,
					renderState.replacementList, null, null);
		}

		if (renderKey != null) {
			RenderState.loadEffect(renderKey, uData);
		}
	}

	public int getFrameCount(int index) {
		return this.elements[index].frameCount;
	}

	/**
	 * indexB holds the element's event list; an empty list, as in every outline element, does
	 * nothing.
	 */
	public void setFrameTime(int index, int time) {
		Element element = this.elements[index];
		short[] frameList = element.indexB;

		if (frameList.length < 1) {
			return;
		}

		Sprite.triggerKeyCommand(frameList, time);
	}

	/**
	 * Unlike rendering, time here is a whole frame, wrapped by frameCount only when looping. An
	 * empty indexA returns the shared empty range.
	 */
	public IntList getIndexArray(int index, int time) {
		Element element = this.elements[index];
		short[] key = element.indexA;

		if (key.length < 1) {
			return Sprite.emptyRange;
		}

		int frame = element.looping ? time % element.frameCount : time;
		return Sprite.fillSpan(key, frame);
	}

	/**
	 * Time is in hundredths, truncated and always wrapped: 1250 with frameCount 10 gives 2.
	 */
	public IntList getVertices(int index, int time) {
		Element element = this.elements[index];
		short[] frameList = element.indexC;

		if (frameList.length < 1) {
			return Sprite.emptyRange;
		}

		int translatedTime = (int) (time * 0.01f);
		int moduloTime = translatedTime % element.frameCount;
		return Sprite.fillSpanScaled(frameList, moduloTime, 7);
	}

	public boolean isLooping(int index) {
		return this.elements[index].looping;
	}

	public int getElementCount() {
		return this.elements.length;
	}

	// cubic offset from (x, y, z); coefficients per axis are stored as t, t^2, t^3
	public final void evalCubic(float[] data, int index, float x, float y, float z, Vector3 out, float t) {
		// Reads nine coefficients from index, three per axis in t, t², t³ order. For x
		// coefficients 2, 4 and 8 at t = 0.5, the offset is 1 + 1 + 1 = 3.
		float tSq = t * t;
		float tCb = tSq * t;
		out.x = data[index + 2] * tCb + data[index + 1] * tSq + data[index + 0] * t + x;
		out.y = data[index + 5] * tCb + data[index + 4] * tSq + data[index + 3] * t + y;
		out.z = data[index + 8] * tCb + data[index + 7] * tSq + data[index + 6] * t + z;
	}

	/**
	 * Every odd slot of indexB is passed to MusicTrack.acquire, and even slots are skipped.
	 */
	public final void triggerEvents(int index) {
		short[] keys = this.elements[index].indexB;
		for (int i = 1; i < keys.length; i += 2) {
			MusicTrack.acquire(keys[i], 2);
		}
	}

	/**
	 * Walks one element, or every element when index is -1. It gathers resources from each
	 * quality-eligible segment into bset and fires triggerEvents for that element. Nested
	 * composites and same-composite elements recurse through collectItems.
	 */
	public void collectGeometry(BoundedMap bset, int index, ObjectList replacements) {
		int quality = Config.getInt("Quality");

		for (int i = 0; i < this.elements.length; i++) {
			if ((index == i) || (index == -1)) {
				Segment[] keyframes = this.elements[i].segments;
				for (int j = 0; j < keyframes.length; j++) {
					Segment key = keyframes[j];
					if (key.quality > quality) {
						continue;
					}
					this.collectItems(bset, key.keyframes, replacements);
				}
				this.triggerEvents(i);
			}
		}
	}

	/**
	 * Walks 18-float records, using slot 1 as type, 2 as reference index and 3 as the frame passed
	 * to resolve. Type 0 instead treats slot 3 as the element index to recurse into. A texture is
	 * added only when its path is not already a key.
	 */
	public final void collectItems(BoundedMap bset, float[] keyframe, ObjectList replacements) {
		for (int k = 0; k < keyframe.length; k += 18) {
			int index = (int) keyframe[k + 1];
			int refIndex = (int) keyframe[k + 2];
			int refFrame = (int) keyframe[k + 3];

			if (index < 0) {
				continue;
			}

			switch (index) {
				case 3:
					Replacement.resolve(this.effectRefs[refIndex], refFrame, replacements, renderState);

					if (renderState.fromName != null) {
						Animation2 ae = Animation2.load(renderState.fromName);
						ae.collectResources(bset, renderState.fromIndex, replacements);
					}
					break;

				case 2:
					Replacement.resolve(this.modelRefs[refIndex], refFrame, replacements, renderState);

					if (renderState.fromName != null) {
						SoundModule sm = SoundModule.acquire(renderState.fromName);
						sm.collectAssets(bset, replacements);
					}
					break;

				case 1:
					Replacement.resolve(this.compositeRefs[refIndex - 1], refFrame, replacements, renderState);

					if (renderState.fromName != null) {
						Composite cspSgr = Composite.getOrLoad(renderState.fromName);
						cspSgr.collectGeometry(bset, renderState.fromIndex, replacements);
					}
					break;

				case 4:
					Replacement.resolve(this.textureRefs[refIndex], refFrame, replacements, renderState);

					if ((renderState.fromName != null) && (!bset.containsKey(renderState.fromName))) {
						bset.put(renderState.fromName, TextureImage.obtain(renderState.fromName));
					}
					break;

				case 0:
					this.collectGeometry(bset, refFrame, replacements);
			}
		}
	}

	/**
	 * Evaluates one element's camera track at a time in hundredths into camera. manual selects
	 * floatsH, shortsI and floatsJ, otherwise floatsE, shortsF and floatsG. An empty track zeroes
	 * the clip planes and leaves the rest of the camera unchanged.
	 */
	public void buildMesh(Camera camera, int frameId, int time, boolean manual) {
		Element anim = this.elements[frameId];
		float[] keyframes = manual ? anim.floatsH : anim.floatsE;
		short[] keyLookUp = manual ? anim.shortsI : anim.shortsF;
		float[] parent = manual ? anim.floatsJ : anim.floatsG;

		if ((keyframes == null) || (keyframes.length < 1)) {
			camera.setClipPlanes(0, 0);
			return;
		}

		float animFrame = ((float) time) * 0.01f;

		animFrame += 0.000001f;
		int keyIndex = (int) animFrame;
		float keyBlend = animFrame - (float) keyIndex;

		int localFrame;
		// The non-looping case clamps to frameCount itself, not frameCount - 1.
		if (anim.looping) {
			localFrame = keyIndex % anim.frameCount;
		} else {
			localFrame = Math.min(keyIndex, anim.frameCount);
		}

		// camera keys are 33 floats wide; find the key covering localFrame, falling back to the last one
		int nextIndex = 0;
		// With record starts 0, 10 and 20, localFrame 15 stops at 20 and steps back to the record
		// at 10, and localFrame 10 stops there. localFrame 25 runs off the end and takes the last
		// record. A frame before the first start steps back to -33 and also ends on the last
		// record.
		while (true) {
			if (nextIndex >= keyframes.length) {
				nextIndex = -1;
				break;
			}
			float keyStart = keyframes[nextIndex];
			if (!(keyStart >= localFrame)) {
				nextIndex += 33;
				continue;
			}
			if (keyStart > localFrame) {
				nextIndex -= 33;
			}
			break;
		}
		if (nextIndex < 0) {
			nextIndex = keyframes.length - 33;
		}

		float easeTime = localFrame + keyBlend - (int) keyframes[nextIndex + 0];
		float easeTimeSq = (easeTime * easeTime) * 0.5f;

		// Record layout: 0 start, 1-3 fov rates and base, 4-6 heading rates and base, 7 track
		// offset into the lookup shorts, 8 frame flag. Slots 9-20 are the eye block and 21-32 the
		// target block, each a base point followed by nine coefficients.
		int track = (int) keyframes[nextIndex + 7];

		if (track >= 0) {
			int frames = (int) keyframes[nextIndex + 8];
			// Lookup shorts come in pairs per whole frame of easeTime, eye parameter then target
			// parameter. A negative frames slot falls back to the first pair.
			int offset = track + ((int) easeTime * 2);
			offset = (frames >= 0) ? offset : 0;
			short offsetA = keyLookUp[offset + 0];
			short offsetB = keyLookUp[offset + 1];
			boolean hasNext = (keyBlend >= 0) && (offset + 2 < keyLookUp.length);

			// With valid parameters, eye and target are each a cubic position blended by keyBlend
			// between this pair and the next, as in renderElement's timed track.
			if ((frames >= 0) && (offsetA >= 0) && (offsetB >= 0) && hasNext) {
				this.evalCubicOffset(keyframes, nextIndex + 9, posA, offsetA * 3.051851e-05f);

				if (keyLookUp[offset + 2] > offsetA) {
					this.evalCubicOffset(keyframes, nextIndex + 9, posC,
							keyLookUp[offset + 2] * 3.051851e-05f);
				} else {
					posC.set(keyframes[nextIndex + 9], keyframes[nextIndex + 10], keyframes[nextIndex + 11]);
				}

				posA.scale(1.0f - keyBlend);
				posC.scale(keyBlend);
				posA.add(posC);

				this.evalCubicOffset(keyframes, nextIndex + 21, posB, offsetB * 3.051851e-05f);

				if (keyLookUp[offset + 3] > offsetB) {
					this.evalCubicOffset(keyframes, nextIndex + 21, posD,
							keyLookUp[offset + 3] * 3.051851e-05f);
				} else {
					posD.set(keyframes[nextIndex + 21], keyframes[nextIndex + 22], keyframes[nextIndex + 23]);
				}

				posB.scale(1.0f - keyBlend);
				posD.scale(keyBlend);
				posB.add(posD);

			} else {
				// Otherwise eye and target start from their base points and add linear and
				// half-square rates from the six slots after each base.
				float eyeX = keyframes[nextIndex + 9];
				float eyeY = keyframes[nextIndex + 10];
				float eyeZ = keyframes[nextIndex + 11];
				if (keyframes[nextIndex + 12] != 0) {
					eyeX += keyframes[nextIndex + 12] * easeTime;
				}
				if (keyframes[nextIndex + 13] != 0) {
					eyeX += keyframes[nextIndex + 13] * easeTimeSq;
				}
				if (keyframes[nextIndex + 14] != 0) {
					eyeY += keyframes[nextIndex + 14] * easeTime;
				}
				if (keyframes[nextIndex + 15] != 0) {
					eyeY += keyframes[nextIndex + 15] * easeTimeSq;
				}
				if (keyframes[nextIndex + 16] != 0) {
					eyeZ += keyframes[nextIndex + 16] * easeTime;
				}
				if (keyframes[nextIndex + 17] != 0) {
					eyeZ += keyframes[nextIndex + 17] * easeTimeSq;
				}
				posA.set(eyeX, eyeY, eyeZ);

				float targetX = keyframes[nextIndex + 21];
				float targetY = keyframes[nextIndex + 22];
				float targetZ = keyframes[nextIndex + 23];
				if (keyframes[nextIndex + 24] != 0) {
					targetX += keyframes[nextIndex + 24] * easeTime;
				}
				if (keyframes[nextIndex + 25] != 0) {
					targetX += keyframes[nextIndex + 25] * easeTimeSq;
				}
				if (keyframes[nextIndex + 26] != 0) {
					targetY += keyframes[nextIndex + 26] * easeTime;
				}
				if (keyframes[nextIndex + 27] != 0) {
					targetY += keyframes[nextIndex + 27] * easeTimeSq;
				}
				if (keyframes[nextIndex + 28] != 0) {
					targetZ += keyframes[nextIndex + 28] * easeTime;
				}
				if (keyframes[nextIndex + 29] != 0) {
					targetZ += keyframes[nextIndex + 29] * easeTimeSq;
				}
				posB.set(targetX, targetY, targetZ);
			}
		} else {
			// Without a track, eye and target are the static base points.
			posA.x = keyframes[nextIndex + 9];
			posA.y = keyframes[nextIndex + 10];
			posA.z = keyframes[nextIndex + 11];
			posB.x = keyframes[nextIndex + 21];
			posB.y = keyframes[nextIndex + 22];
			posB.z = keyframes[nextIndex + 23];
		}

		// fov and heading use the same linear-plus-half-square form from their rate slots.
		float fov = keyframes[nextIndex + 3];
		if (keyframes[nextIndex + 1] != 0) {
			fov += keyframes[nextIndex + 1] * easeTime;
		}
		if (keyframes[nextIndex + 2] != 0) {
			fov += keyframes[nextIndex + 2] * easeTimeSq;
		}

		float heading = keyframes[nextIndex + 6];
		if (keyframes[nextIndex + 4] != 0) {
			heading += keyframes[nextIndex + 4] * easeTime;
		}
		if (keyframes[nextIndex + 5] != 0) {
			heading += keyframes[nextIndex + 5] * easeTimeSq;
		}

		camera.setLookAt(posA.x, posA.y, posA.z, posB.x, posB.y, posB.z);
		// Clip planes come from the first two values of the selected third array.
		camera.setClipPlanes(parent[0], parent[1]);

		// Manual mode zeroes fov and heading and instead passes -fov, heading and the third
		// array's slots 2 and 3 through setExtra.
		if (manual) {
			camera.setFov(0);
			camera.setHeading(0);
			camera.setExtra(0, -fov);
			camera.setExtra(1, heading);
			camera.setExtra(2, parent[2]);
			camera.setExtra(3, parent[3]);
		} else {
			camera.setFov(fov);
			camera.setHeading(heading);
		}
	}

	// base point at index..index+2, then t, t^2, t^3 coefficients per axis
	public final void evalCubicOffset(float[] data, int index, Vector3 out, float t) {
		// Base point first, then nine coefficients in t, t², t³ order per axis; t = 0 returns the
		// base point.
		float tSq = t * t;
		float tCb = tSq * t;
		out.x = data[index + 5] * tCb + data[index + 4] * tSq + data[index + 3] * t + data[index + 0];
		out.y = data[index + 8] * tCb + data[index + 7] * tSq + data[index + 6] * t + data[index + 1];
		out.z = data[index + 11] * tCb + data[index + 10] * tSq + data[index + 9] * t + data[index + 2];
	}

	/**
	 * Accepts another Composite or a path String and compares path hash codes, matching hashCode
	 * below.
	 */
	@Override
	public boolean equals(Object other) {
		String oName = other instanceof Composite ? ((Composite) other).path : (String) other;
		return this.path.hashCode() == oName.hashCode();
	}

	@Override
	public int hashCode() {
		return this.path.hashCode();
	}

	@Override
	public boolean isEvictable() {
		return true;
	}

	@Override
	public int size() {
		return this.memorySize;
	}

	/**
	 * Drops effect, element and texture data and returns memorySize to MemoryManager. It then
	 * zeroes memorySize, so a second dispose returns nothing more; renderElement returns early
	 * afterwards.
	 */
	@Override
	public void dispose() {
		this.effectRefs = null;
		this.elements = null;
		this.textureRefs = null;
		MemoryManager.returnMemory(memorySize);
		this.memorySize = 0;
	}

	/**
	 * Used by the Element and Segment constructors to add their array bytes to the owning instance
	 * while loading.
	 */
	public static int addMemory(Composite data, int size) {
		data.memorySize += size;
		return data.memorySize;
	}

	/**
	 * One segment of an element, read in order: two track flags, quality, frameCount, label flag
	 * and value, then five counted arrays. The keyframes count is in 18-float records, while the
	 * other counts are raw lengths. Each array's byte size is charged to the owning composite.
	 */
	public final class Segment {
		public int quality;
		public float[] keyframes;
		public int frameCount;
		public boolean hasLabel;
		public int value;
		public float[] coeffs;
		public float[] times;
		public short[] timeIndices;
		public short[] valueIndices;
		public boolean hasTimes;
		public boolean interpolated;

		public Segment(DataInputStream fin) throws IOException {
			this.hasTimes = fin.readBoolean();
			this.interpolated = fin.readBoolean();
			this.quality = fin.readByte();
			this.frameCount = fin.readShort();
			this.hasLabel = fin.readBoolean();
			this.value = fin.readShort();

			short count = fin.readShort();
			this.keyframes = new float[count * 18];
			Composite.addMemory(Composite.this, keyframes.length * 4);

			for (int i = 0; i < keyframes.length; ++i) {
				this.keyframes[i] = fin.readFloat();
			}

			count = fin.readShort();
			this.coeffs = new float[count];
			Composite.addMemory(Composite.this, coeffs.length * 4);

			for (int i = 0; i < coeffs.length; ++i) {
				this.coeffs[i] = fin.readFloat();
			}

			count = fin.readShort();
			this.times = new float[count];
			Composite.addMemory(Composite.this, times.length * 4);

			for (int i = 0; i < times.length; ++i) {
				this.times[i] = fin.readFloat();
			}

			count = fin.readShort();
			this.timeIndices = new short[count];
			Composite.addMemory(Composite.this, timeIndices.length * 2);

			for (int i = 0; i < timeIndices.length; ++i) {
				this.timeIndices[i] = fin.readShort();
			}

			count = fin.readShort();
			this.valueIndices = new short[count];
			Composite.addMemory(Composite.this, valueIndices.length * 2);

			for (int i = 0; i < valueIndices.length; ++i) {
				this.valueIndices[i] = fin.readShort();
			}
		}
	}

	/**
	 * Per-element data in two formats. The full format reads four short arrays, the automatic
	 * camera arrays (floatsE, shortsF, floatsG), the manual ones (floatsH, shortsI, floatsJ), then
	 * segments and trailing flags.
	 */
	public final class Element {
		public short[] indexA;
		public short[] indexB;
		public short[] indexC;
		public short[] indexD;
		public float[] floatsE;
		public short[] shortsF;
		public float[] floatsG;
		public float[] floatsH;
		public short[] shortsI;
		public float[] floatsJ;
		public Segment[] segments;
		public int frameCount;
		public boolean looping;
		public boolean additive;
		public int depthOffset;
		public boolean cullDisabled;
		public int alphaMode;
		public int renderFlags;

		public Element(DataInputStream fin) throws IOException {

			short count = fin.readShort();
			// Charged before allocation: 2 bytes per short and 4 per float; segments charge
			// themselves.
			Composite.addMemory(Composite.this, count * 2);

			this.indexA = new short[count];

			for (int i = 0; i < indexA.length; ++i) {
				this.indexA[i] = fin.readShort();
			}
			count = fin.readShort();
			Composite.addMemory(Composite.this, count * 2);

			this.indexB = new short[count];

			for (int i = 0; i < indexB.length; ++i) {
				this.indexB[i] = fin.readShort();
			}
			count = fin.readShort();
			Composite.addMemory(Composite.this, count * 2);

			this.indexC = new short[count];

			for (int i = 0; i < indexC.length; ++i) {
				this.indexC[i] = fin.readShort();
			}
			count = fin.readShort();
			Composite.addMemory(Composite.this, count * 2);

			this.indexD = new short[count];

			for (int i = 0; i < indexD.length; ++i) {
				this.indexD[i] = fin.readShort();
			}
			count = fin.readShort();
			Composite.addMemory(Composite.this, count * 4);

			this.floatsE = new float[count];

			for (int i = 0; i < floatsE.length; ++i) {
				this.floatsE[i] = fin.readFloat();
			}
			count = fin.readShort();
			Composite.addMemory(Composite.this, count * 2);

			this.shortsF = new short[count];

			for (int i = 0; i < shortsF.length; ++i) {
				this.shortsF[i] = fin.readShort();
			}
			count = fin.readShort();
			Composite.addMemory(Composite.this, count * 4);

			this.floatsG = new float[count];

			for (int i = 0; i < floatsG.length; ++i) {
				this.floatsG[i] = fin.readFloat();
			}
			count = fin.readShort();
			Composite.addMemory(Composite.this, count * 4);

			this.floatsH = new float[count];

			for (int i = 0; i < floatsH.length; ++i) {
				this.floatsH[i] = fin.readFloat();
			}
			count = fin.readShort();
			Composite.addMemory(Composite.this, count * 2);

			this.shortsI = new short[count];

			for (int i = 0; i < shortsI.length; ++i) {
				this.shortsI[i] = fin.readShort();
			}
			count = fin.readShort();
			Composite.addMemory(Composite.this, count * 4);

			this.floatsJ = new float[count];

			for (int i = 0; i < floatsJ.length; ++i) {
				this.floatsJ[i] = fin.readFloat();
			}
			count = fin.readShort();

			this.segments = new Segment[count];

			for (int i = 0; i < segments.length; ++i) {
				this.segments[i] = new Segment(fin);
			}
			this.frameCount = fin.readShort();
			this.looping = fin.readBoolean();
			this.additive = fin.readBoolean();
			this.depthOffset = fin.readShort();
			this.alphaMode = fin.readShort();
			this.cullDisabled = fin.readBoolean();
			this.renderFlags = fin.readShort();
		}

		/**
		 * The outline format reads indexC first, then indexA, the six camera arrays, frameCount
		 * and looping. indexD, segments and indexB are set empty so the lookup methods see no
		 * data. Nothing is charged, because the outline stores its own total, and the other flags
		 * keep their defaults.
		 */
		public Element(DataInputStream fin, boolean outline) throws IOException {
			short count = fin.readShort();

			this.indexC = new short[count];

			for (int i = 0; i < indexC.length; ++i) {
				this.indexC[i] = fin.readShort();
			}
			count = fin.readShort();

			this.indexA = new short[count];

			for (int i = 0; i < indexA.length; ++i) {
				this.indexA[i] = fin.readShort();
			}
			count = fin.readShort();

			this.floatsE = new float[count];

			for (int i = 0; i < floatsE.length; ++i) {
				this.floatsE[i] = fin.readFloat();
			}
			count = fin.readShort();

			this.shortsF = new short[count];

			for (int i = 0; i < shortsF.length; ++i) {
				this.shortsF[i] = fin.readShort();
			}
			count = fin.readShort();

			this.floatsG = new float[count];

			for (int i = 0; i < floatsG.length; ++i) {
				this.floatsG[i] = fin.readFloat();
			}
			count = fin.readShort();

			this.floatsH = new float[count];

			for (int i = 0; i < floatsH.length; ++i) {
				this.floatsH[i] = fin.readFloat();
			}
			count = fin.readShort();

			this.shortsI = new short[count];

			for (int i = 0; i < shortsI.length; ++i) {
				this.shortsI[i] = fin.readShort();
			}
			count = fin.readShort();

			this.floatsJ = new float[count];

			for (int i = 0; i < floatsJ.length; ++i) {
				this.floatsJ[i] = fin.readFloat();
			}
			this.frameCount = fin.readShort();
			this.looping = fin.readBoolean();

			this.indexD = new short[0];
			this.segments = new Segment[0];
			this.indexB = new short[0];
		}
	}
}
