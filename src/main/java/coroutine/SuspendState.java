package coroutine;

/**
 * Enum reflecting coroutine state on suspension.
 */
public enum SuspendState {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED
}
