/*
 * Receives named calls from a script thread, with commit and reset operations.
 */
package app.render;

import app.engine.ScriptThread;

/**
 * 调用记录器。
 */
public interface Journal {

    /**
     * 记录一个调用
     */
    boolean accept(ScriptThread t, String name, Object img, Object arg);

    void commit();

    void reset();
}
