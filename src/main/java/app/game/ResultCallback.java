/*
 * Single callback interface taking a flat Object array.
 */
package app.game;

/**
 * Receives the SDK's global variables for the game scripts: InitializeConfig, then name, type, value triples.
 */
public interface ResultCallback {
    void onInitGlobalVars(Object[] vars);
}
