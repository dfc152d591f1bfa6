/*
 * Checks that JsonConverter can parse JSON into a ScriptValue and write it back, with whole
 * decimals such as 3.0 and 3e10 written as integers. It also checks that filterToString keeps only
 * the named keys and that text which is not JSON parses to type 0.
 */
package app.convert;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.render.ScriptValue;

public class JsonConverterTest {

    @Test
    public void aScriptValueSurvivesParseAndSerialize() {
        ScriptValue v = JsonConverter.parse("{\"name\":\"hero\",\"lv\":3.0,\"hp\":2.5,\"big\":3e10,\"ok\":true,\"bag\":[1,null,{\"id\":7}]}");
        assertEquals("{\"name\":\"hero\",\"lv\":3,\"hp\":2.5,\"big\":30000000000,\"ok\":true,\"bag\":[1,null,{\"id\":7}]}",
                JsonConverter.valueToString(v));
        // The output lists hp before name, following the filter's order rather than the source's.
        assertEquals("{\"hp\":2.5,\"name\":\"hero\"}", JsonConverter.filterToString(v, "hp, name"));
        assertEquals(0, JsonConverter.parse("not json").getType());
    }
}
