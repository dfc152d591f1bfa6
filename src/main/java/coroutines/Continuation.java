package coroutines;

/**
 * Takes a coroutine's result through resumeWith, together with its context.
 */
public interface Continuation {
    CoroutineContext getContext();
    void resumeWith(Object result);
}
