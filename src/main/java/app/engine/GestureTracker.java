/*
 * Keeps up to four touch tracks. recordEvent feeds each track with (eventType, x, y) triples kept
 * in a ring inside pathTable, and updateTracks drains one triple per track per call. Draining
 * moves each track between states 0, 1 and 2 and records its last and start positions. It also
 * sets slotKeys to 1 on a type-1 event, so findSlot, getTrackSlot and claimPending can pick that
 * track and later mark it 2. A separate set of 286 flags with a cached activeIndex is written by
 * setActive and read by getActiveIndex; recordEvent, updateTracks, reset and setActive lock the
 * class, while the readers do not.
 */
package app.engine;

import java.util.Arrays;

public abstract class GestureTracker {
    public static boolean[] flags;
    /**
     * -1 means unknown and makes getActiveIndex rescan flags; reset sets it to 0, so the first
     * call after reset returns 0 without scanning.
     */
    public static int activeIndex;
    public static int[][] pathTable; // per track: ring of (eventType, x, y) triples
    public static int[] states;
    /**
     * cursors[i] is the read position and limits[i] the write position of track i's ring, both
     * counted in ints; the track has unread events while cursor < limit.
     */
    public static int[] cursors;
    public static int[] limits;
    public static int[] lastX;
    public static int[] lastY;
    public static int[] startX;
    public static int[] startY;
    /**
     * Per track: 0 means none, 1 is set when a type-1 event is drained, and 2 is set by
     * claimPending; findSlot searches these.
     */
    public static int[] slotKeys;
    /**
     * Track cached by getTrackSlot(-1) and not yet claimed; -1 means none.
     */
    public static int pendingSlot;

    static {
        GestureTracker.flags = new boolean[286];
        // Each ring holds 126 ints, but only the first 123 are addressed (modulus length - 3),
        // giving 41 triple slots. Cursors and limits grow without wrapping and are reduced modulo
        // 123 on access, so limit 123 lands back at index 0.
        GestureTracker.pathTable = new int[4][126];
        GestureTracker.states = new int[4];
        GestureTracker.cursors = new int[4];
        GestureTracker.limits = new int[4];
        GestureTracker.lastX = new int[4];
        GestureTracker.lastY = new int[4];
        GestureTracker.startX = new int[4];
        GestureTracker.startY = new int[4];
        GestureTracker.slotKeys = new int[4];
        GestureTracker.pendingSlot = -1;
    }

    public static void resetAll() {
        reset(-1);
    }

    public static int getActiveIndex() {
        if(GestureTracker.activeIndex == -1) {
            GestureTracker.activeIndex = 0;
            for(int i3 = 0; i3 < GestureTracker.flags.length; i3++) {
                if(GestureTracker.flags[i3]) {
                    GestureTracker.activeIndex = i3;
                    break;
                }
            }
        }
        return GestureTracker.activeIndex;
    }

    public static boolean isActive(int index) {
        return GestureTracker.flags[index];
    }

    public static synchronized void setActive(int index, boolean flag) {
        GestureTracker.activeIndex = (flag ? index : -1);
        GestureTracker.flags[index] = flag;
    }

    public static int getSelected() {
        // Any claimed track (key 2) forces 0; otherwise the state of track 0 is reported.
        if(GestureTracker.findSlot(2) >= 0) return 0;
        return GestureTracker.states[0];
    }

    public static int getTrackSlot(int track) {
        // For a negative track, the first track keyed 1 is cached in pendingSlot and reused until
        // claimPending, reset or that track's type-0 event clears it. When no track is keyed 1, 0
        // is returned and nothing is cached.
        if(track < 0 && GestureTracker.pendingSlot < 0) {
            GestureTracker.pendingSlot = GestureTracker.findSlot(1);
            if(GestureTracker.pendingSlot < 0) {
                return 0;
            }
        }
        // Returns the track's state (0, 1 or 2), not its index.
        return (track < 0 ? GestureTracker.states[GestureTracker.pendingSlot] : GestureTracker.states[track]);
    }

    public static synchronized void updateTracks() {
        for(int i2 = 0; i2 < 4; i2++) {
            if(GestureTracker.cursors[i2] < GestureTracker.limits[i2]) {
                // Cursor 126 maps to 126 % 123 = 3, so reading wraps in step with recordEvent's
                // writes.
                int idx = GestureTracker.cursors[i2] % (GestureTracker.pathTable[i2].length - 3);
                GestureTracker.cursors[i2] += 3;

                int eventType =  GestureTracker.pathTable[i2][idx + 0];

                int x = GestureTracker.pathTable[i2][idx + 1];
                int y = GestureTracker.pathTable[i2][idx + 2];

                GestureTracker.lastX[i2] = x;
                GestureTracker.lastY[i2] = y;

                // Type 2 on a track in state 1 is tested for drag distance. Type 0 returns any
                // non-idle track to 0 and clears its key and pending claim. Type 1 on an idle
                // track enters state 1 and stores the start point. Every other pairing only
                // updates lastX and lastY.
                if(eventType != 2 || GestureTracker.states[i2] != 1) {
                    if(eventType == 0 && GestureTracker.states[i2] != 0) {
                        GestureTracker.states[i2] = 0;
                        if(GestureTracker.pendingSlot == i2) {
                            GestureTracker.pendingSlot = -1;
                        }
                        GestureTracker.slotKeys[i2] = 0;
                    } else if(eventType != 1 || GestureTracker.states[i2] != 0) {
                    } else {
                        GestureTracker.slotKeys[i2] = 1;
                        GestureTracker.states[i2] = 1;
                        GestureTracker.startX[i2] = x;
                        GestureTracker.startY[i2] = y;
                    }
                } else if(Math.abs(GestureTracker.startX[i2] - x) < 15 && Math.abs(GestureTracker.startY[i2] - y) < 15) {
                    // moves within 15 pixels of the start do not count as a drag
                } else {
                    // Moving 15 or more pixels from the start on either axis switches to state 2;
                    // start (100,100) then move (100,116) does so. The track stays in 2 until a
                    // type-0 event.
                    GestureTracker.states[i2] = 2;
                }
            }
        }
    }

    public static int getFirstX() {
        return GestureTracker.lastX[0];
    }

    public static int getX(int idx) {
        return GestureTracker.lastX[idx];
    }

    public static int getFirstY() {
        return GestureTracker.lastY[0];
    }

    public static int getY(int idx) {
        return GestureTracker.lastY[idx];
    }

    /**
     * Expects pendingSlot to be set, normally by a successful getTrackSlot(-1); with -1 the array
     * write throws. The track is keyed 2, so getSelected returns 0 until that track's type-0
     * event.
     */
    public static int claimPending() {
        int s = GestureTracker.pendingSlot;
        GestureTracker.pendingSlot = -1;
        GestureTracker.slotKeys[s] = 2;

        return s;
    }

    /**
     * Returns the lowest track index whose key matches, or -1.
     */
    public static int findSlot(int key) {
        for(int i2 = 0; i2 < GestureTracker.slotKeys.length; i2++) {
            if(GestureTracker.slotKeys[i2] == key) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * Track -1 clears all four tracks and any other value clears just that one, but pendingSlot,
     * flags and activeIndex are cleared on every call. Last and start positions are left as they
     * were, and zeroing cursor and limit drops unread events.
     */
    public static synchronized void reset(int track) {
        for(int i = 0; i < 4; i++) {
            if (track == -1 || track == i) {
                GestureTracker.slotKeys[i] = 0;
                GestureTracker.states[i] = 0;
                GestureTracker.cursors[i] = 0;
                GestureTracker.limits[i] = 0;
            }
        }
        GestureTracker.pendingSlot = -1;

        Arrays.fill(GestureTracker.flags, false);
        GestureTracker.activeIndex = 0;
    }

    public static synchronized void recordEvent(int track, int x, int y, int eventType) {
        // Track numbers 4 and up are ignored.
        if(track >= 4) return;

        int[] path = GestureTracker.pathTable[track];
        int cur = GestureTracker.cursors[track];
        int limit = GestureTracker.limits[track];

        // an unread event of the same type is overwritten instead of queued
        if(cur < limit) {
            // Index of the newest written triple; limit 6 gives 3.
            int prevIdx = (limit - 3) % (path.length - 3);

            if(path[prevIdx + 0] == eventType) {
                path[prevIdx + 1] = x;
                path[prevIdx + 2] = y;
                return;
            }
        }

        // A new triple goes at limit modulo 123, and limit then advances by 3.
        int idx = limit % (path.length - 3);
        GestureTracker.limits[track] = limit + 3;

        path[idx + 0] = eventType;
        path[idx + 1] = x;
        path[idx + 2] = y;
    }
}
