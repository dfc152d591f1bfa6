/*
 * Runs tiny hand-assembled functions through ScriptInterpreter to check number text, equality,
 * native calls, a caught throw and local records. Each function is loaded as JSON holding Code,
 * ConstantTable, MaxCallDepth and MaxLocal. It is then called by module and function name, and its
 * return value is compared as text.
 */
package app.jsbridge;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptInterpreterTest {

    /** One function per case: push two constants, apply one opcode (with its operand). */
    static String run(String opcode, String constants) {
        ScriptInterpreter vm = ScriptInterpreter.create();
        // Constants 0 and 1 are pushed, so the two constant-table entries are the operands. The
        // appended text supplies the opcode and any operand after it.
        vm.loadFunctions("t", "{\"f\": {\"Code\": [1, 0, 0, 1, 0, 1, " + opcode + "], \"ConstantTable\": " + constants
                + ", \"MaxCallDepth\": 4, \"MaxLocal\": 2}}");
        return String.valueOf(vm.callFunction("t", "f", null, null));
    }

    @Test
    public void arithmeticAndNumberText() {
        // Number text follows script rules: 3 rather than 3.0, the double's full digits for 0.1
        // and 0.2, and the words Infinity and NaN.
        assertEquals("3", run("6", "[1, 2]"));
        assertEquals("a1.5", run("6", "[\"a\", 1.5]"));
        assertEquals("0.30000000000000004", run("6", "[0.1, 0.2]"));
        assertEquals("Infinity", run("9", "[1, 0]"));
        assertEquals("NaN", run("9", "[0, 0]"));
        assertEquals("1.5", run("6, 1, 0, 1, 7", "[1.5, 5000000000]"));
    }

    @Test
    public void looseAndStrictEquality() {
        // The string "1" and the number 1 compare as true here.
        assertEquals("true", run("22", "[\"1\", 1]"));
        assertEquals("true", run("70", "[2, 2]"));
    }

    @Test
    public void unknownNamesCallTheNatives() {
        // parseInt is not a script function in module t, yet the call still reaches the native of
        // that name and returns 42.
        assertEquals("42", run("36, 1", "[\"42\", \"parseInt\"]"));
    }

    /** Calls the native name with the given constants (JSON) as its arguments, as a page's code does. */
    static String call(String name, String... args) {
        StringBuilder code = new StringBuilder();
        StringBuilder constants = new StringBuilder("[");
        // Arguments go on the stack last first, so the native reads them in order.
        for (int i = args.length - 1; i >= 0; i--) code.append("1, 0, ").append(i).append(", ");
        // The native's name sits last in the constant table, at index args.length, and is pushed
        // after the arguments. The final operand is the argument count.
        code.append("1, 0, ").append(args.length).append(", ");
        // For example, call("length", "\"hello\"") gives Code [1, 0, 0, 1, 0, 1, 36, 1] and
        // constants ["hello", "length"].
        for (String a : args) constants.append(a).append(", ");
        constants.append("\"").append(name).append("\"]");
        ScriptInterpreter vm = ScriptInterpreter.create();
        vm.loadFunctions("n", "{\"f\": {\"Code\": [" + code + "36, " + args.length + "], \"ConstantTable\": " + constants
                + ", \"MaxCallDepth\": 4, \"MaxLocal\": 2}}");
        return String.valueOf(vm.callFunction("n", "f", null, null));
    }

    @Test
    public void stringAndNumberNatives() {
        assertEquals("el", call("substring", "1", "3", "\"hello\""));
        assertEquals("5", call("length", "\"hello\""));
        assertEquals("2.5", call("parseFloat", "\"2.5\""));
        assertEquals("true", call("isNaN", "\"x\""));
        assertEquals("[\"a\",\"b\"]", call("strToArray", "\"a,b\"", "\",\""));
        // int truncates "42.9" to 42.
        assertEquals("42", call("int", "\"42.9\""));
        // Only the first "l" in "hello" is replaced.
        assertEquals("heLlo", call("replace", "\"l\"", "\"L\"", "\"hello\""));
        // "." is matched as plain text, not as a pattern, both here and in split on the next line.
        assertEquals("v1!2", call("replace", "\".\"", "\"!\"", "\"v1.2\""));
        assertEquals("[\"v1\",\"2\"]", call("split", "\".\"", "\"v1.2\""));
        // All 20 digits survive, even though the value is beyond the range of a long.
        assertEquals("12345678901234567890", call("bigint", "\"12345678901234567890\""));
    }

    @Test
    public void aThrownValueLandsInTheCatchSlot() {
        ScriptInterpreter vm = ScriptInterpreter.create();
        // try { throw "oops" } catch (e) { e }: the catch starts 4 bytes after the try's operands.
        vm.loadFunctions("e", "{\"f\": {\"Code\": [51, 0, 4, 0, 1, 0, 0, 53, 19, 0], \"ConstantTable\": [\"oops\"],"
                + " \"MaxCallDepth\": 4, \"MaxLocal\": 2}}");
        assertEquals("oops", String.valueOf(vm.callFunction("e", "f", null, null)));
    }

    @Test
    public void localRecordsKeepWhatWasSavedAndDefaultOtherwise() {
        // Every call builds a new interpreter, so the saved record must outlive the instance that
        // wrote it. A name never saved returns the given default.
        call("saveLocalRecord", "\"settings\"", "[1, \"loud\"]");
        assertEquals("[1,\"loud\"]", call("readLocalRecord", "\"settings\"", "[]"));
        assertEquals("[0]", call("readLocalRecord", "\"fresh\"", "[0]"));
    }
}
