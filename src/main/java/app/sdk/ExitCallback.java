/*
 * An abstract class rather than an interface, so it is implemented by subclassing, not with a
 * lambda.
 */
package app.sdk;

/**
 * What the SDK adapter calls when the player asks to leave the game.
 */
public abstract class ExitCallback {
    public abstract void onExit();
}
