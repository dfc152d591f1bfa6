/*
 * Caches per-frame float data for a skeleton animation in a shared MemoryBuffer, keyed by an int
 * hash of name and animation index. init must run before fetchPage or storePage, because both look
 * entries up in the static buffer. Each lookup overwrites the static keyBuilder, and each hit or
 * store stamps lastUsed with the game loop restart count. A block reports itself evictable once
 * that count moves past its stamp, and dispose returns its reserved size to MemoryManager.
 */
package app.render;

import app.engine.Config;
import app.engine.GameLoop;
import app.engine.MemoryManager;

public final class ModuleCache implements ManagedBlock {

	public static MemoryBuffer buffer;

	public static CacheKey keyBuilder = new CacheKey();

	public int handle;

	public int stride;

	public int lastUsed;

	public CacheKey key;

	public float[][] pages;

	/**
	 * Reserves memory up front from bone count and frame count, with one extra frame. For example,
	 * stride 10 and length 5 give 10*5*48 + 5*8 = 2440, which size() reports and dispose()
	 * returns. Pages start empty and are filled lazily by putPage.
	 */
	public ModuleCache(String name, int animIndex) {
		Skeleton loader = Skeleton.loadSkeleton(name);
		int length = loader.getModuleLength(animIndex) + 1;
		stride = loader.getBoneCount();
		handle = stride * length * 16 * 3 + length * 8;
		MemoryManager.allocate(handle);
		key = new CacheKey(name, animIndex);
		pages = new float[length][];
	}

	public static void clearCache() {
		if (buffer != null) {
			buffer.clear();
		}
	}

	// 上限：depthTextureEnabled 时为 96，否则为 48。
	public static boolean fitsPage(int boneIndex, boolean depthTextureEnabled) {
		return (depthTextureEnabled ? boneIndex <= 96 : boneIndex <= 48);
	}

	public static boolean fetchPage(String name, int animIndex, int frameIndex, float[] data) {
		keyBuilder.computeHash(name, animIndex);
		ModuleCache cache = (ModuleCache) buffer.find(keyBuilder);
		if (cache == null) {
			return false;
		}
		cache.lastUsed = GameLoop.getRestartCount();
		return cache.copyPage(frameIndex, data);
	}

	public static void init() {
		int m = Config.getInt("MatrixMemory");
		// A zero setting falls back to 4096, so h = 4194304 and the buffer gets 2097152 as its
		// first size argument.
		if (m == 0) {
			m = 4096;
		}
		int h = m * 1024;
		buffer = new MemoryBuffer("matrix", h / 2, h);
		MemoryManager.registerEntry(buffer);
	}

	// 存在匹配 name、animIndex 的 ModuleCache 则向其注入 index 帧 data（已有该帧则不覆盖），否则新建一个 ModuleCache 并注入 index 帧 data。
	public static void storePage(String name, int animIndex, int frameIndex, float[] data) {
		keyBuilder.computeHash(name, animIndex);
		ModuleCache cache = (ModuleCache) buffer.find(keyBuilder);
		if (cache == null) {
			cache = new ModuleCache(name, animIndex);
			buffer.add(cache);
		}
		cache.lastUsed = GameLoop.getRestartCount();
		cache.putPage(frameIndex, data);
	}

	@Override
	public boolean isEvictable() {
		// Blocks touched during the current restart count stay resident, and older ones become
		// evictable.
		return lastUsed < GameLoop.getRestartCount();
	}

	@Override
	public int size() {
		return handle;
	}

	@Override
	public void dispose() {
		pages = null;
		key = null;
		MemoryManager.returnMemory(handle);
		handle = 0;
	}

	@Override
	public boolean equals(Object other) {
		// Accepts either a ModuleCache or a bare CacheKey, so a probe key such as keyBuilder
		// compares equal to a stored cache with the same hash.
		CacheKey k = (other instanceof ModuleCache ? ((ModuleCache) other).key : (CacheKey) other);
		return key.equals(k);
	}

	/**
	 * Returns false for a frame never stored. Otherwise the whole page is copied, so store must be
	 * at least page-length.
	 */
	public boolean copyPage(int index, float[] store) {
		float[] data = pages[index];
		if (data == null) {
			return false;
		}
		System.arraycopy(data, 0, store, 0, data.length);
		return true;
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	public void putPage(int index, float[] data) {
		// The first write of a frame wins, and later stores of the same index are ignored.
		if (pages[index] != null) {
			return;
		}
		// Copies exactly stride*12 floats (120 for stride 10), so data must hold at least that
		// many. The cache keeps its own array, not the caller's.
		int len = stride * 12;
		float[] copy = new float[len];
		System.arraycopy(data, 0, copy, 0, len);
		pages[index] = copy;
	}

	public static final class CacheKey {

		public int hash;

		public CacheKey(String name, int animIndex) {
			computeHash(name, animIndex);
		}

		public CacheKey computeHash(String name, int animIndex) {
			// Equality compares only this int. For example, a name hash of 1 with animIndex 3
			// gives 259.
			hash = ((name.hashCode() << 8) + animIndex);
			return this;
		}

		@Override
		public boolean equals(Object other) {
			CacheKey o = (CacheKey) other;
			return (hash == o.hash);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		public CacheKey() {
		}
	}
}
