/*
 * Pins the lookup rules of json.Attributes that the view builders depend on. Missing keys give
 * false, null or 0, and values convert between number and string forms. Nested objects come back
 * as the same Attributes instance, and keys keep the order they have in the text.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttributesTest {
    @Test
    public void absentKeysGiveTheDefaultsTheViewBuildersRelyOn() {
        Attributes a = JsonParser.parseAttributes("{\"x\":2.7,\"clickable\":true,\"n\":\"12\"}");
        assertFalse(a.getBoolean("visible"));
        assertTrue(a.getBoolean("clickable"));
        // getFloat gives null for a missing key, while getInt gives 0, so callers can tell
        // "absent" from "zero" only for floats.
        assertNull(a.getFloat("radius"));
        assertEquals(0, a.getInt("width"));
        // getInt truncates 2.7 to 2 and parses the string "12", and getString returns a number as
        // its text.
        assertEquals(2, a.getInt("x"));
        assertEquals(12, a.getInt("n"));
        assertEquals("2.7", a.getString("x"));
    }

    @Test
    public void nestedValuesComeBackAsAttributesAndJsonArrayInTextOrder() {
        Attributes a = JsonParser.parse("{\"z\":1,\"att\":{\"size\":[3,4]},\"a\":[{\"k\":1}],\"v\":\"1\"}");
        assertEquals("[z, att, a, v]", a.keySet().toString());
        Attributes att = a.getObject("att");
        // getObject and getAttributes return one and the same instance, not two copies.
        assertSame(att, a.getAttributes("att"));
        assertEquals(4, att.getArray("size").getInt(1));
        assertEquals(1, a.getJsonArray("a").getObject(0).getInt("k"));
        assertEquals(1, a.getEntry("a").size());
        // getEntry accepts an array, here of one element, but throws on a plain string value.
        assertThrows(RuntimeException.class, () -> a.getEntry("v"));
        // parse also accepts a top-level array and returns it as a JsonArray.
        JsonArray path = (JsonArray) JsonParser.parse("[0,0]");
        assertEquals(2, path.size());
    }
}
