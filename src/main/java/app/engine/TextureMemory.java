/*
 * Keeps a byte budget for cached GPU entries. init sets maxBytes from the VideoMemory setting and
 * allocates the shared native buffer that TextureImage inflates pixels into. add reserves an
 * entry's size, evicting stale entries when the budget is short, and release returns the size,
 * disposes the entry and parks it in retained. rebindAll later calls bind on every parked entry
 * with a GL context and empties the list.
 */
package app.engine;

import app.GlyphAtlas;
import app.GlContext;
import app.render.CodecUtil;
import app.render.ManagedEntry;
import app.script.table.LruList;
import app.script.table.ObjectList;

import java.nio.ByteBuffer;

public abstract class TextureMemory {
    /**
     * Shared staging buffer for inflated pixel data, sized once: 16385 KiB when the OS setting is
     * 0 and 4112 KiB otherwise.
     */
    public static ByteBuffer buffer;
    public static LruList cache = new LruList(16384);
    /**
     * usedBytes grows in reserve and shrinks in releaseBytes; the free bytes are maxBytes minus
     * usedBytes.
     */
    public static int maxBytes;
    public static int usedBytes;
    public static ObjectList retained = new ObjectList();

    public static void init() {
        if(TextureMemory.buffer == null) {
            int size = 4112;
            if(Config.getInt("OS") == 0) {
                size = 16385;
            }

            TextureMemory.buffer = GlyphAtlas.allocateNative(size * 1024);
        }

        TextureMemory.maxBytes = Config.getInt("VideoMemory") * 1024;

        // A VideoMemory setting of 0 or less gives no budget and stops start-up.
        if(TextureMemory.maxBytes < 1) {
            throw new EngineException("Video Memory must be define");
        }

        MemoryManager.allocate(TextureMemory.buffer.capacity());
        System.out.println("GsMMG initialize:" + TextureMemory.maxBytes);
    }

    public static void reserve(int size) {
        int currentFree = TextureMemory.getFreeBytes();

        if(size > currentFree) {
            // Frees at least an eighth of the budget at a time; maxBytes 800000 with 10000 free
            // and size 20000 asks for max(10000, 100000) = 100000.
            int required = Math.max(size - currentFree, TextureMemory.maxBytes / 8);
            int freed = TextureMemory.freeBytes(required);

            System.out.println("Video buffer free " + (freed / (required / 100)) + "%");
        }

        currentFree = TextureMemory.getFreeBytes();

        // Eviction skips entries still in use, so the request can still fail here, and then
        // nothing is reserved.
        if(size > currentFree) {
            throw new EngineException("Video buffer overflow " + size + ":" + currentFree);
        }

        TextureMemory.usedBytes += size;
    }

    public static int getFreeBytes() {
        return TextureMemory.maxBytes - TextureMemory.usedBytes;
    }

    public static void resetAndRecreate(GlContext gl) {
        // Disposal comes first so the released entries are already in retained when rebindAll
        // runs.
        TextureMemory.disposeAll();
        TextureMemory.rebindAll(gl);
    }

    public static void releaseBytes(int bytes) {
        TextureMemory.usedBytes -= bytes;
    }

    public static void release(ManagedEntry entry) {
        // The size is read first because dispose may zero it, as TextureImage.dispose does.
        int bytes = entry.size();
        entry.dispose();

        releaseBytes(bytes);

        synchronized (TextureMemory.retained) {
            TextureMemory.retained.add(entry);
        }
    }

    public static void releaseKey(Object key) {
        ManagedEntry entry = (ManagedEntry) TextureMemory.cache.find(key);
        if(entry != null) {
            TextureMemory.cache.removeAt(0);
            release(entry);
        }
    }

    // Releases stale entries, newest first, until enough bytes are freed
    public static int freeBytes(int bytesNeeded) {
        int freed = 0;

        // Walking backwards keeps removeAt(i) from shifting entries not yet visited; zero-sized
        // entries are skipped and stay cached.
        for(int i = TextureMemory.cache.size() - 1; i >= 0; i--) {
            ManagedEntry entry = (ManagedEntry)TextureMemory.cache.at(i);

            if(entry.isEvictable()) {
                int size = entry.size();

                if(size == 0) continue;

                TextureMemory.cache.removeAt(i);
                release(entry);
                freed += size;

                if(freed >= bytesNeeded) {
                    return freed;
                }
            }
        }

        return freed;
    }

    public static ManagedEntry getEntry(Object key) {
        return (ManagedEntry) TextureMemory.cache.find(key);
    }

    public static void add(ManagedEntry entry) {
        // Reserving first means an overflow throws before the entry enters the cache.
        TextureMemory.reserve(entry.size());
        TextureMemory.cache.add(entry);
    }

    public static void disposeAll() {
        // Entries are released in place and the cache is cleared once afterwards, so the indices
        // stay valid during the loop.
        for(int i = 0; i < TextureMemory.cache.size(); i++) {
            TextureMemory.release((ManagedEntry) TextureMemory.cache.at(i));
        }

        TextureMemory.cache.clear();
    }

    public static void rebindAll(GlContext gl) {
        synchronized (TextureMemory.retained) {
            for(int i = 0; i < TextureMemory.retained.size(); i++) {
                ((ManagedEntry)TextureMemory.retained.get(i)).bind(gl);
            }
            TextureMemory.retained.clear();
        }
    }

    public static void logDestroy() {
        System.out.println(String.format("GsMMG after destroy: max:%d used:%d", TextureMemory.maxBytes, TextureMemory.usedBytes));
        if(TextureMemory.buffer != null) {
            // Balances the allocation made for the buffer in init.
            MemoryManager.returnMemory(TextureMemory.buffer.capacity());
        }
        System.out.println(String.format("GsMMC after destroy: %d", MemoryManager.getFreeMemory()));
    }
}
