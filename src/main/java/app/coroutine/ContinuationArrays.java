package app.coroutine;

public abstract class ContinuationArrays {
    public static final q1.d[] EMPTY_ARRAY = new q1.d[0];
}
