/*
 * An object scope that also carries a fixed validity flag, set once in the constructor and read
 * back through isValid.
 */
package jsvalue;

/**
 * The data scope of one shown page, made by MessageSink.newSession from the page's data object. It is valid when
 * that data was an object.
 */
public class Session extends JsonObject {
    public final boolean valid;

    public Session(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
