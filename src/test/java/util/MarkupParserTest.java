/*
 * Checks MarkupParser.parseMarkup(), which returns two parts. The first is the text with tags
 * dropped, each [url=...] link wrapped in numbered $E markers and each newline written as $N. The
 * second is the list of link targets, in order.
 */
package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.render.ScriptValue;
import app.script.table.ObjectList;

public class MarkupParserTest {

    @Test
    public void linksBecomeNumberedMarkersAcrossLinesAndTagsAreDropped() {
        ObjectList parts = MarkupParser.parseMarkup("<b>Hi</b> [url=shop]Shop[/url]\n[url=bag]Bag[/url] [url=x]open").getArray();
        // The unclosed [url=x] stays as plain text and gets no number.
        assertEquals("Hi $E00$C29Shop$C28$E00$N$E01$C29Bag$C28$E01 [url=x]open", ((ScriptValue) parts.get(0)).getString());
        ObjectList links = ((ScriptValue) parts.get(1)).getArray();
        assertEquals(2, links.size());
        assertEquals("shop", ((ScriptValue) links.get(0)).getString());
        assertEquals("bag", ((ScriptValue) links.get(1)).getString());
        // Empty input still yields the text "$N".
        assertEquals("$N", ((ScriptValue) MarkupParser.parseMarkup("").getArray().get(0)).getString());
    }
}
