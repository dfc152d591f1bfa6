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
        vm.loadFunctions("t", "{\"f\": {\"Code\": [1, 0, 0, 1, 0, 1, " + opcode + "], \"ConstantTable\": " + constants
                + ", \"MaxCallDepth\": 4, \"MaxLocal\": 2}}");
        return String.valueOf(vm.callFunction("t", "f", null, null));
    }

    @Test
    public void arithmeticAndNumberText() {
        assertEquals("3", run("6", "[1, 2]"));
        assertEquals("a1.5", run("6", "[\"a\", 1.5]"));
        assertEquals("0.30000000000000004", run("6", "[0.1, 0.2]"));
        assertEquals("Infinity", run("9", "[1, 0]"));
        assertEquals("NaN", run("9", "[0, 0]"));
    }

    @Test
    public void looseAndStrictEquality() {
        assertEquals("true", run("22", "[\"1\", 1]"));
        assertEquals("true", run("70", "[2, 2]"));
    }

    @Test
    public void unknownNamesCallTheNatives() {
        assertEquals("42", run("36, 1", "[\"42\", \"parseInt\"]"));
    }
}
