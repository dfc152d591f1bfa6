/*
 * Single no-argument callback for code waiting on agreement acceptance.
 */
package app.protocol;

/**
 * Told when the player has accepted the agreements, now or at an earlier start.
 */
public interface ProtocolListener {
    void onAccept();
}
