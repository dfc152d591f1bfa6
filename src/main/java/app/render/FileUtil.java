/*
 * Manages a fixed table of eight script sessions shared through static state, each holding its own
 * FunctionDispatcher and options. open claims the lowest free slot and finish frees it, so slot
 * numbers are reused. Each frame applyPending runs in a set order: dispatcher updates for running
 * sessions, scheduling, one step per active thread, then the phase and ready update. The static
 * loading flag is raised for the length of each loadScene.
 */
package app.render;

import app.engine.GameLoop;
import app.engine.ScriptThread;
import app.script.table.ObjectList;

/**
 * A script session (the environment of a FunctionDispatcher): the dispatcher one running part of the game calls
 * through, with its options. GameLoop opens the root session, which runs edition.cs and config.cs; a script opens
 * further ones with startSession (at most MAX_SESSIONS, each with its slot in ScriptThread.maxDepths). Once a frame
 * applyPending carries out each session's deferred requests (FunctionDispatcher.update), lets the scheduler pick the
 * thread to run first, and steps every active script thread once.
 */
public class FileUtil {
    public static final int MAX_SESSIONS = 8;
    /**
     * Indexed by slot; each session's index field equals its slot, and slot 0 holds the root
     * session, which replace never closes.
     */
    public static final FileUtil[] sessions = new FileUtil[MAX_SESSIONS];
    /** True while a session's script is being loaded; script threads wait meanwhile. */
    public static boolean loading;

    public final GameLoop platform;
    public final int index;
    public FunctionDispatcher dispatcher;
    public String scriptName;
    public boolean running = true;
    public boolean ready;
    public boolean option;
    /** Animation speed in percent: frames advance by this much each frame. */
    public int priority = 100;
    /** Sound is on while above 0. */
    public int volume = 100;
    public int limit;
    /**
     * Frames since loadScene last reset it to 0, counted by applyPending.
     */
    public int phase;
    /**
     * Reset by loadScene; getLastTime measures from it.
     */
    public long startTime = System.currentTimeMillis();

    public FileUtil(GameLoop platform, int index) {
        this.platform = platform;
        this.index = index;
    }

    /**
     * Opens a session in the first free slot, with a dispatcher of its own; null when all slots are taken.
     */
    public static synchronized FileUtil open(GameLoop platform) {
        // The first null slot is taken, so a slot freed by finish is reused next whenever it is
        // the lowest free one.
        for (int i = 0; i < MAX_SESSIONS; i++) {
            if (sessions[i] == null) {
                FileUtil session = new FileUtil(platform, i);
                session.dispatcher = new FunctionDispatcher(platform, session);
                sessions[i] = session;
                return session;
            }
        }
        return null;
    }

    /**
     * Opens a session running script name. With replace, the other sessions but the root are finished first; with
     * background the new session does not pause the others' scenes.
     */
    public static void startSession(GameLoop platform, String name, boolean replace, boolean background) {
        if (replace) {
            // Starts at 1 so the root session survives; the finished slots are free for the open
            // below.
            for (int i = 1; i < MAX_SESSIONS; i++) if (sessions[i] != null) sessions[i].finish();
        }
        if (!background) {
            // Pausing runs before open, so the new session's own scene is never paused here.
            for (FileUtil s : sessions) if (s != null && s.dispatcher.getScene() != null) s.dispatcher.pauseScene();
        }
        FileUtil session = open(platform);
        // When all eight slots are taken, nothing is loaded, but the scenes paused above stay
        // paused.
        if (session == null) throw new app.engine.EngineException("No free session for " + name);
        session.loadScene(name);
    }

    /**
     * Runs script name in the session env: detached, its Main_0 runs now to the end with arg as the global Arg;
     * otherwise it becomes an active thread of the session. Returns the thread's id.
     */
    public static int execute(String name, ScriptValue arg, boolean detached, FileUtil env) {
        // Arg is a single global set before the thread is made; a later execute replaces it.
        ScriptThread.defineGlobal("Arg", arg);
        ScriptThread thread = ScriptThread.create(env.dispatcher, 0, 0, 0, name, !detached);
        if (detached) {
            // A detached thread is created inactive, runs Main_0 to completion right here, and is
            // then suspended; its id is still returned.
            thread.call("Main_0", null);
            thread.suspend();
        }
        return thread.id;
    }

    public static void applyPending() {
        for (FileUtil s : sessions) {
            if (s != null && s.running) s.dispatcher.update();
        }
        ScriptThread.scheduleNext();
        ObjectList active = ScriptThread.activeThreads;
        // Stepping walks a snapshot backwards, newest thread first, so threads added or removed
        // while stepping don't disturb the loop.
        Object[] order = active.toArray();
        for (int i = order.length - 1; i >= 0; i--) {
            ScriptThread thread = (ScriptThread) order[i];
            // Threads of stopped sessions are skipped but stay in the active list.
            if (thread.getOwner() != null && thread.getOwner().getEnvironment().running) thread.step();
        }
        for (FileUtil s : sessions) {
            if (s != null && s.running) {
                s.phase++;
                // ready turns true after the first frame in which a session passes through here.
                s.ready = true;
            }
        }
    }

    /**
     * After config.cs: the root session is ready for input and sound.
     */
    public static void saveConfig(GameLoop platform) {
        if (sessions[0] != null) sessions[0].ready = true;
    }

    public static void releaseLoadCache() {
        loading = false;
    }

    public static synchronized void releaseAll() {
        for (int i = MAX_SESSIONS - 1; i >= 0; i--) {
            if (sessions[i] != null) sessions[i].finish();
        }
    }

    public static boolean isLoaded() {
        return loading;
    }

    /**
     * No session is running.
     */
    public static boolean isOffline() {
        for (FileUtil s : sessions) if (s != null && s.running) return false;
        return true;
    }

    /**
     * A script file stays cached while an active thread runs it.
     */
    public static boolean isPinned(String path) {
        ObjectList active = ScriptThread.activeThreads;
        for (int i = 0; i < active.size(); i++) {
            if (path.equals(((ScriptThread) active.get(i)).getName())) return true;
        }
        return false;
    }

    public static int getMaxIndex() {
        int max = 0;
        // One past the highest occupied slot: with slots 0 and 3 in use it gives 4, although only
        // two sessions are open.
        for (int i = 0; i < MAX_SESSIONS; i++) if (sessions[i] != null) max = i + 1;
        return max;
    }

    public static String formatName(int index) {
        FileUtil s = index >= 0 && index < MAX_SESSIONS ? sessions[index] : null;
        // An out-of-range index, an empty slot and a session without a script all give "".
        return s == null || s.scriptName == null ? "" : s.scriptName;
    }

    public static int getOpenCount() {
        int n = 0;
        for (FileUtil s : sessions) if (s != null) n++;
        return n;
    }

    /**
     * For the debug display: active script threads, and instructions run in the last frame.
     */
    public static int[] getIoStats() {
        return new int[]{ScriptThread.activeThreads.size(), ScriptThread.getStatCount()};
    }

    public boolean isReady() {
        return running && ready;
    }

    public boolean isRunning() {
        return running;
    }

    public int getIndex() {
        return index;
    }

    public int getDepth() {
        // The number of open sessions overall, not this session's slot.
        return getOpenCount();
    }

    public int getLastTime() {
        // Cast to int, so this wraps after about 24.8 days.
        return (int) (System.currentTimeMillis() - startTime);
    }

    public int getPhase() {
        return phase;
    }

    public void setOption(boolean option) {
        this.option = option;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Restarts the session's scene.
     */
    public void reset() {
        // Reloads the same script, which also resets startTime and phase; a session that never
        // loaded a scene does nothing.
        if (scriptName != null) loadScene(scriptName);
    }

    public void loadScript(String name) {
        ScriptThread.create(dispatcher, 0, 0, 0, name, true);
    }

    public void loadScene(String name) {
        scriptName = name;
        startTime = System.currentTimeMillis();
        phase = 0;
        loading = true;
        try {
            dispatcher.openScene(name, 0, 0, 0);
        } finally {
            // Cleared in finally so a failing openScene doesn't leave script threads waiting on
            // loading.
            loading = false;
        }
    }

    /**
     * Ends the session: its scene stops and its slot is free again.
     */
    public synchronized void finish() {
        // Cleared first so applyPending stops updating and stepping this session at once.
        running = false;
        if (dispatcher.getScene() != null && dispatcher.getScene().isActive()) dispatcher.getScene().suspend();
        synchronized (FileUtil.class) {
            // The identity check leaves a slot alone if another session already holds it.
            if (sessions[index] == this) sessions[index] = null;
        }
    }

    public void addActive(ScriptThread thread) {
        // No thread is listed twice.
        if (!ScriptThread.activeThreads.contains(thread)) ScriptThread.activeThreads.add(thread);
    }

    /**
     * A thread that runs at once, ahead of the scheduler: it runs as the current thread of its session.
     */
    public void addPending(ScriptThread thread) {
        // Only sets the current thread; the thread is not added to activeThreads.
        ScriptThread.current = thread;
    }
}
