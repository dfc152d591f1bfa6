/*
 * Contract for driving the SDK: doAction starts the work, and getState and getResult are polled
 * afterwards.
 */
package app.game;

/**
 * The SDK as the game scripts drive it: an action with its arguments, then its state (1 busy, 2 done, 3 failed)
 * and result, polled.
 */
public interface ActionHandler {
    int getState();

    Object[] getResult();

    void doAction(String action, Object[] args);
}
