package app.coroutine;

public abstract class ContinuationSelector {
    public abstract boolean matches(Object value);

    public abstract q1.d[] continuationsFor(Object value);
}
