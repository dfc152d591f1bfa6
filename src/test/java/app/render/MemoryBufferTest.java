/*
 * Checks MemoryBuffer's budgeting using Block, a sized test asset that records when it is
 * disposed. Over budget, the least recently used evictable block is disposed and dropped. When
 * nothing can be evicted, add throws with a message giving the buffer name, the needed total and
 * the limit.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import app.engine.EngineException;

public class MemoryBufferTest {

    /** A cached asset of a given size, found by its name. */
    static class Block implements ManagedBlock {
        final String name;
        final int size;
        final boolean evictable;
        boolean disposed;

        Block(String name, int size, boolean evictable) {
            this.name = name;
            this.size = size;
            this.evictable = evictable;
        }

        public boolean isEvictable() {
            return evictable;
        }

        public int size() {
            return size;
        }

        public void dispose() {
            disposed = true;
        }

        @Override
        public boolean equals(Object o) {
            // A block equals itself and any String holding its name, and its hash is the name's
            // hash, so both comparisons agree.
            return o == this || name.equals(o);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }

    @Test
    public void overBudgetTheLeastRecentlyUsedBlockGoesAndPinnedBlocksOverflow() {
        MemoryBuffer cache = new MemoryBuffer("test", 0, 100);
        Block a = new Block("a", 40, true), b = new Block("b", 40, true);
        cache.add(a);
        cache.add(b);
        // Touching a makes b the least recently used block. Adding c would bring the total to 120
        // of 100, so b is evicted.
        cache.find("a");
        cache.add(new Block("c", 40, true));
        assertNull(cache.find("b"));
        assertEquals(true, b.disposed);
        assertNotNull(cache.find("a"));
        // a and c remain: 40 + 40 = 80.
        assertEquals(80, cache.used);

        MemoryBuffer pinned = new MemoryBuffer("pinned", 0, 100);
        pinned.add(new Block("x", 60, false));
        pinned.add(new Block("y", 30, false));
        // 60 + 30 + 30 = 120 exceeds 100, and no block is evictable, so the add throws instead of
        // evicting.
        EngineException full = assertThrows(EngineException.class, () -> pinned.add(new Block("z", 30, false)));
        assertEquals("Memory buffer pinned overflow 120:100", full.getMessage());
    }
}
