/*
 * Keeps a global byte budget for registered MemoryBuffer entries. allocate debits freeMemory; when
 * a request reaches the remaining budget, releaseMemory first evicts from the entry with the most
 * reclaimable bytes until enough is free. initialize clears the buffers and recomputes the budget
 * from the TotalMemory and KeepMemory settings, counting bytes already used against it.
 */
package app.engine;

import app.render.MemoryBuffer;
import app.script.table.ObjectList;

public abstract class MemoryManager {
	public static int freeMemory;

	public static int keepMemory;

	public static ObjectList entries;

	static {
		freeMemory = 10485759;
		keepMemory = 0;
		entries = new ObjectList();
	}

	public static void setFreeMemory(int b) {
		freeMemory = b;
	}

	// Evicts from the buffer with the most reclaimable bytes until more than nSize is free.
	public static void releaseMemory(int nSize, boolean isThrowEx) {
		// Starting at 1 ignores entries with nothing reclaimable; on ties the later entry wins.
		int sizeNow = 1;
		MemoryBuffer releaseBuffer = null;
		for (int i = 0; i < entries.size(); ++i) {
			MemoryBuffer buff = (MemoryBuffer) entries.get(i);
			int buffSize = buff.reclaimableBytes();
			if (buffSize >= sizeNow) {
				sizeNow = buffSize;
				releaseBuffer = buff;
			}
		}
		if (releaseBuffer != null) {
			releaseBuffer.evict(Math.min(nSize, sizeNow));
			if (freeMemory > nSize) {
				return;
			}
			// Recurses until freeMemory exceeds nSize or no entry has bytes left.
			releaseMemory(nSize, isThrowEx);
		} else if (isThrowEx) {
			throw new EngineException("System memory overflow " + nSize + ":" + freeMemory);
		}
	}

	public static void registerEntry(MemoryBuffer entry) {
		int index = entries.indexOf(entry);
		if (index < 0) {
			entries.add(entry);
		}
	}

	public static void allocate(int nBytes) {
		// Once freeMemory is negative, no release is attempted and the deficit just grows.
		if (freeMemory <= nBytes && freeMemory >= 0) {
			releaseMemory(nBytes, true);
			freeMemory -= nBytes;
		} else {
			freeMemory -= nBytes;
		}
	}

	public static void returnMemory(int nBytes) {
		freeMemory += nBytes;
	}

	public static int getFreeMemory() {
		return freeMemory;
	}

	public static int getKeepMemory() {
		return keepMemory;
	}

	public static void initialize() {
		for (int i = 0; i < entries.size(); ++i) {
			MemoryBuffer buff = (MemoryBuffer) entries.get(i);
			if (buff.reclaimableBytes() >= 0) {
				buff.clear();
			}
		}
		int totalMemory = Config.getInt("TotalMemory");
		int keepMemory = Config.getInt("KeepMemory");
		// TotalMemory 65536 and KeepMemory 16384 give 50331648 bytes. With freeMemory untouched at
		// 10485759, used is 1 and 50331647 remains. The local keepMemory hides the static field.
		int avaliabe_memory = (totalMemory - keepMemory) * 1024;
		int used = Math.abs(10485760 - freeMemory);
		freeMemory = avaliabe_memory - used;

		System.out.println("GsMMC totalMemory:" + totalMemory + " keepMemory:" + keepMemory + " avaliabe_memory:" + avaliabe_memory + " used:" + used + " free:" + freeMemory);
		if (freeMemory < 1) {
			throw new RuntimeException("Memory is smaller");
		}
		System.out.println("GsMMC initialize:" + freeMemory);
	}

	public static void setKeepMemory(int value) {
		keepMemory = value;
	}
}
