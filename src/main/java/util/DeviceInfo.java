/*
 * Holds one shared Random behind a static instance. setSeed records the seed and replaces the
 * generator, so every value drawn after the same seed repeats.
 */
package util;

import java.util.Random;

/**
 * The scripts' random numbers: one generator that a script may seed, so a run can be repeated.
 */
public final class DeviceInfo {
    public static final DeviceInfo instance = new DeviceInfo();
    public Random random = new Random();
    public int seed;

    public static DeviceInfo getInstance() {
        return instance;
    }

    public synchronized void setSeed(int seed) {
        this.seed = seed;
        // A new generator built from the seed restarts the sequence from its first value.
        random = new Random(seed);
    }

    public int getSeed() {
        return seed;
    }

    /**
     * In [0, 1).
     */
    public synchronized float nextDouble() {
        return random.nextFloat();
    }

    /**
     * In [0, n); 0 when n is not positive.
     */
    public synchronized int nextInt(int n) {
        return n <= 0 ? 0 : random.nextInt(n);
    }

    /**
     * In [from, to].
     */
    public synchronized int nextIntInRange(int from, int to) {
        // Draws among to - from + 1 values: from 3 and to 5 gives 3 + nextInt(3), so one of 3, 4
        // or 5. When from >= to, the result is from.
        return from >= to ? from : from + random.nextInt(to - from + 1);
    }
}
