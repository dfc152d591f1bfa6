/*
 * Wraps a primitive boolean into a Boolean through autoboxing.
 */
package coroutines.internal;

public abstract class Boxing {
    public Boxing() {

    }

    public static final Boolean box(boolean v) {
        return v;
    }
}
