/*
 * Declares a value getter plus a check for whether initialization has already happened.
 */
package app.core;

public interface LazyValue {
    Object getValue();

    boolean isInitialized();
}
