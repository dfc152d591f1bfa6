/*
 * Wraps one int as a mutable hash key whose equality and hash code are that int, so setValue lets
 * one instance be refilled for repeated lookups.
 */
package app.script.table;

public final class IntKey {
    public int value;

    public IntKey(int value) {
        this.value = value;
    }

    /**
     * Changing the value of a key already stored in a hash map makes that entry unreachable by
     * lookup.
     */
    public IntKey setValue(int value) {
        this.value = value;
        return this;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof IntKey && ((IntKey) object).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
