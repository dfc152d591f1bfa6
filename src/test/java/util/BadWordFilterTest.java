/*
 * Checks BadWordFilter against a two-word character trie. Masking replaces every character of a
 * matched word with '*', including spaces inside the word. Matching restarts after a partial match
 * fails.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class BadWordFilterTest {
    /** A word list as the blackword files hold it: a character trie, flag 1 ending a word ("bad" and "坏蛋"). */
    static final JsonObject TRIE = JsonParser.parseString("{\"flag\":0,\"nodes\":["
            + "{\"c\":\"b\",\"flag\":0,\"nodes\":[{\"c\":\"a\",\"flag\":0,\"nodes\":[{\"c\":\"d\",\"flag\":1,\"nodes\":[]}]}]},"
            + "{\"c\":\"坏\",\"flag\":0,\"nodes\":[{\"c\":\"蛋\",\"flag\":1,\"nodes\":[]}]}]}").getAsJsonObject();

    @Test
    public void listedWordsAreMaskedAlsoWithSpacesAndWideCharacters() {
        assertEquals("so,***!", BadWordFilter.maskBlackWords(TRIE, "so,bad!"));
        // Spaces between the letters are skipped while matching but are masked as well, so "b a d"
        // gives five stars.
        assertEquals("*****", BadWordFilter.maskBlackWords(TRIE, "b a d"));
        assertEquals("你是**", BadWordFilter.maskBlackWords(TRIE, "你是坏蛋"));
        // The first 'b' starts a match that fails at the second 'b'. The search resumes there, so
        // only "bad" is masked.
        assertEquals("b***", BadWordFilter.maskBlackWords(TRIE, "bbad"));
    }

    @Test
    public void matchingFindsAWordAfterAFalseStart() {
        assertTrue(BadWordFilter.matchesBlackWord(TRIE, "bbad"));
        assertTrue(BadWordFilter.matchesBlackWord(TRIE, "ba d?"));
        // "ba" is only a prefix with flag 0, so "bat" contains no listed word.
        assertFalse(BadWordFilter.matchesBlackWord(TRIE, "bat"));
        assertFalse(BadWordFilter.matchesBlackWord(TRIE, "good"));
    }
}
