package app.render;

import app.engine.MemoryManager;

/**
 * A stack of hash codes -- so can collapse state into unique location.
 * Also maintains a pool of these for easy re-use.
 */
public final class HashPath {

    /** Pool of UniPaths prevents unneeded re-creation and GC.. */
    public static HashPath[] pool = new HashPath[64];
    /**
     * Index of the next pooled instance to hand out; it wraps to 0 after the last slot.
     */
    public static int poolCursor;

    static {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new HashPath(16);
        }
        MemoryManager.allocate(pool.length * 64);
    }

    /** Hash code have to be cached because popping a value off the stack needs to restore the previous hash value. */
    public int[] history;
    public int top, hash, lastValue;

    public HashPath(HashPath x) {

        history = new int[x.history.length];
        copyFrom(x);
    }

    /**
     * Hands out pooled instances round-robin, so the 65th call returns the same object as the
     * first. A path must not be held across that many acquires.
     */
    public static HashPath acquire() {

        final int i = poolCursor++;
        if (poolCursor == pool.length) {
            poolCursor = 0;
        }
        return pool[i];
    }

    public static void initialize() {

        System.out.println("UniPath initialize");
    }

    public HashPath(int size) {

        history = new int[size];
        top = 0;
    }

    public HashPath push(int i) {

        // Saves the previous hash so pop() can restore it. Nesting depth is bounded by history
        // length, which is 16 for pooled paths.
        history[top++] = hash;
        // Starting from hash 0, push(3) then push(5) gives 3*31+5 = 98.
        hash = hash * 31 + i;
        lastValue = i;
        return this;
    }

    public HashPath copyFrom(HashPath x) {

        // Copies only the live entries, so this history must be at least x.top long.
        for (int i = 0; i < x.top; i++) {
            history[i] = x.history[i];
        }
        lastValue = x.lastValue;
        top = x.top;
        hash = x.hash;
        return this;
    }

    public void pushKey(String key, int level, int i) {

        history[top++] = hash;
        // With level 2 and i 7, the term added to key.hashCode()*31 is 207.
        final int code = key.hashCode() * 31 + (level * 100 + i);
        hash = hash * 31 + code;
    }

    public int getLastValue() {

        return lastValue;
    }

    @Override
    public boolean equals(Object o) {

        // Two paths are equal when their hashes match, whatever their stacks hold.
        final HashPath other = (HashPath) o;

        return hash == other.hash;
    }

    @Override
    public int hashCode() {

        return hash;
    }

    public void pop() {

        // Restores the hash from before the last push; lastValue is not rolled back.
        hash = history[--top];
    }

    public HashPath reset() {

        top = 0;
        hash = 0;
        return this;
    }

    @Override
    public String toString() {

        final StringBuffer sb = new StringBuffer("[");
        // Prints the saved prior hashes, not the pushed values.
        for (int i = 0; i < top; i++) {
            sb.append(history[i]);
            if (i < top - 1) {
                sb.append(',');
            }
        }
        sb.append(']');
        return sb.toString();
    }
}
