/*
 * Declares the operations a host environment provides: readiness, handler invocation, reset,
 * logging and messaging, version name, options, PNG saving, overlays, web pages, video playback
 * and an audio query.
 */
package app;

public interface Host {

    boolean isReady();
    
    boolean invokeHandler(String name, Object action, Object additional);
    void reset();
    void log(String message, String tags);
    void sendMessage(String message, String name, int phase, int semantics);
    
    String getVersionName();
    void setOption(String option, boolean enabled);
    void savePng(String target, int param1, int param2, byte[] data);

    void closeAllOverlays();

    void showWebPage(String url, String size);

    void playVideo(String path, boolean cancelable);

    boolean isAudioExternal();
}
