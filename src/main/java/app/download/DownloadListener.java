/*
 * Callbacks reporting the start, byte progress, finished file path or failure of one download.
 */
package app.download;

public interface DownloadListener {
    void onFinish(String path);

    void onProgress(long progress, long total);

    void onFailure();

    void onStart();
}
