/*
 * Tracks a running byte total for ManagedBlock objects held in an LruList, and evicts evictable
 * blocks when adding one pushes the total over max. add raises used, calls evict when over the
 * limit and throws if eviction could not bring it back under. dispose is the one place where used
 * goes down.
 */
package app.render;

import app.engine.EngineException;
import app.script.table.LinkedDeque;
import app.script.table.LruList;

/**
 * 一个存储缓冲区，超出上限时自动淘汰可释放的对象。
 *
 *
 */
public final class MemoryBuffer {

    // 当前用量、下限与上限
    public int used, min, max;
    /**
     * used is the sum of size() over blocks added and not yet disposed; min is a floor that evict
     * and reclaimableBytes try not to go under.
     */
    public LruList items;
    public String name;

    public MemoryBuffer(int min, int max) {

        this("", min, max, 2048);
    }

    public MemoryBuffer(String name, int min, int max) {

        this(name, min, max, 2048);
    }

    public MemoryBuffer(String name, int min, int max, int pct) {

        this.min = min;
        this.max = max;
        items = new LruList(pct);
        this.name = name;
    }

    public final void dispose(ManagedBlock o) {

        // Size is read before dispose so the block still reports its size.
        final int i = o.size();
        used -= i;
        o.dispose();
    }

    public void removeItem(Object id) {

        final ManagedBlock o = (ManagedBlock) items.lookup(id);
        if (o != null) {
            items.removeAt(0);
            dispose(o);
        }
    }

    public void clear() {

        for (int i = 0; i < items.size(); i++) {
            dispose((ManagedBlock) items.get(i));
        }
        items.clear();
    }

    public int evict(int size) {

        int freed = 0;

        // Scans from the last index toward 0, skipping blocks that are not evictable or report
        // size 0.
        for (int i = items.size() - 1; i >= 0; --i) {

            final ManagedBlock o = (ManagedBlock) items.get(i);

            if (o.isEvictable()) {

                final int c = o.size();
                if (c != 0) {
                    items.removeAt(i);
                    dispose(o);
                    freed += c;
                    // Stops once the request is met, or early once used has dropped below min,
                    // unless min equals max.
                    if (freed >= size || used < min && min < max) {
                        return freed;
                    }
                }
            }
        }
        return freed;
    }

    public ManagedBlock find(Object id) {

        return (ManagedBlock) items.lookup(id);
    }

    public int reclaimableBytes() {

        int reclaim = 0;

        // With min equal to max, nothing counts as reclaimable.
        if (min == max) {
            return 0;
        }

        for (int i = items.size() - 1; i >= 0; --i) {

            final ManagedBlock block = (ManagedBlock) items.get(i);

            if (block.isEvictable()) {

                final int c = block.size();
                reclaim += c;
                // check to ensure we don't dip below min
                if (used - reclaim < min) {
                    // The block that would take used under min is left out; e.g. used 500, min 300
                    // and evictable sizes 150 then 100 gives 150.
                    return reclaim - c;
                }
            }
        }
        return reclaim;
    }

    public LinkedDeque getItems() {

        return items;
    }

    public void add(ManagedBlock bloc) {

        final int size = bloc.size();
        used += size;
        if (used > max) {
            // Asks for at least an eighth of max; e.g. max 1000 and used 1050 asks for 125, not
            // 50.
            final int needed = Math.max(used - max, max / 8);
            final int available = evict(needed);
            System.out.println("Memory buffer " + name + " free " + available * 100 / needed + "%");
        }
        items.add(bloc);
        // When this throws, the block is already in the list and counted in used.
        if (used > max) {
            throw new EngineException("Memory buffer " + name + " overflow " + used + ":" + max);
        }
    }
}
