/*
 * Final unchecked exception that carries only a message string.
 */
package app.core;

public final class StateException extends RuntimeException {
    public StateException(String str) {
        super(str);
    }
}
