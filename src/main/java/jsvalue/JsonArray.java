/*
 * Holds a function's bytecode in a fixed-size int array. fill parses trimmed decimal strings into
 * it, so the size must be at least the number of parts.
 */
package jsvalue;

/**
 * The bytecode of one compiled function: the ints of its "Code" text.
 */
public class JsonArray extends MessageSink {
    public final int[] code;

    public JsonArray(int size) {
        code = new int[size];
    }

    public void fill(String[] parts) {
        // A part that is not an integer throws NumberFormatException; slots that are not filled
        // stay 0.
        for (int i = 0; i < parts.length; i++) code[i] = Integer.parseInt(parts[i].trim());
    }

    public int at(int index) {
        return code[index];
    }

    public int size() {
        return code.length;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(code);
    }
}
