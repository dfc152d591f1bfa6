/*
 * Unchecked exception the engine throws for bad shader, palette or table data, optionally wrapping
 * a cause.
 */
package app.engine;

public class EngineException extends RuntimeException {
    public EngineException(String msg) {
        super(msg);
    }

    @Override
    public String toString() {
        return super.toString();
    }
    public EngineException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
