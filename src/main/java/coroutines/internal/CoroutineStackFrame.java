/*
 * Links a coroutine frame to its caller's frame, so frames form a chain.
 */
package coroutines.internal;

public interface CoroutineStackFrame {
    CoroutineStackFrame getCallerFrame();
}
