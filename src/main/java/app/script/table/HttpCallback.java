/*
 * Callers implement this to hear back from one request; onProgress reports loaded bytes out of a
 * total.
 */
package app.script.table;

/**
 * Outcome of one HTTP request: progress as bytes arrive, then the whole body or an error.
 */
public interface HttpCallback {
    void onSuccess(byte[] data);

    void onError();

    void onProgress(int loaded, int total);
}
