/*
 * Detects and masks blocked words using prefix trees loaded from seven word-list resources. Each
 * tree is a JSON object whose nodes array holds child objects with a character under c and a flag,
 * and flag 1 marks the end of a blocked word. loadBlackWords must run first; until then
 * containsBlackWord reports false and censor returns its input unchanged. Text is split into UTF-8
 * characters by splitCharacters, and each tree is walked from successive start positions.
 */
package util;

import app.ResourceLoader;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public abstract class BadWordFilter {

    /**
     * One parsed tree per resource, or null for a resource that failed to load; null entries are
     * skipped by both checks.
     */
    public static ArrayList wordLists = null;

    /**
     * Builds a new list on every call; being synchronized with the readers, they do not see it
     * half built.
     */
    synchronized public static void loadBlackWords() {
        String[] resFiles = {
                "blackword1.csv",
                "blackword2.csv",
                "blackword3.csv",
                "blackword4.csv",
                "blackword5.csv",
                "blackword6.csv",
                "blackword7.csv"
        };
        int size = resFiles.length;
        wordLists = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            JsonObject json = loadWordList(resFiles[i]);
            wordLists.add(json);
        }
    }

    synchronized public static boolean containsBlackWord(String word) {
        if (wordLists == null) return false;
        int size = wordLists.size();
        for (int i = 0; i < size; i++) {
            JsonObject json = (JsonObject) wordLists.get(i);
            if (json != null && matchesBlackWord(json, word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Masks against each list in turn, so the output of one list is the input to the next.
     */
    synchronized public static String censor(String word) {
        if (wordLists == null) return word;
        int size = wordLists.size();
        for (int i = 0; i < size; i++) {
            JsonObject json = (JsonObject) wordLists.get(i);
            if (json != null) word = maskBlackWords(json, word);
        }
        return word;
    }

    /**
     * returns true if specify word contains blacklist,otherwise return false
     */
    public static boolean matchesBlackWord(JsonObject json, String word) {
        // charIndex holds the positions matched so far from the current start, and its first entry
        // is that start.
        ArrayList words = splitCharacters(word);
        ArrayList<Integer> charIndex = new ArrayList<Integer>();
        JsonArray nodes = null;
        JsonObject node = json;
        for (int i = 0, size = words.size(); size > i; i++) {
            String c = (String) words.get(i);
            // A space leaves the current node unchanged, but its index is still recorded below, so
            // a space inside a word does not break the match.
            if (!c.equals(" ")) {
                nodes = node.getAsJsonArray("nodes");
                node = null;
                for (int j = 0, sz = nodes.size(); j < sz; j++) {
                    node = nodes.get(j).getAsJsonObject();
                    String ch = node.get("c").getAsString();
                    if (ch.equals(c)) {
                        break;
                    }
                    node = null;
                }
            }
            if (node == null) { //no match: restart from the root
                // Moves back to the start of the failed attempt, and the loop increment then
                // resumes one character later. Example with a tree holding abc and text abx: a and
                // b match at 0 and 1, x fails, i becomes 0, and the next try starts at b.
                i = i - charIndex.size();
                node = json;
                charIndex = new ArrayList<Integer>();
            } else {
                int flag = node.get("flag").getAsInt();
                // Flag 1 means a complete blocked word ends at this character, so one match
                // anywhere ends the search.
                if (flag == 1) {
                    return true;
                }
                charIndex.add(i);
                if (i == size - 1) { // text ended mid-match: retry from the next start
                    // Resuming at the first matched index, plus the loop increment, tries the next
                    // start position.
                    i = charIndex.get(0);
                    node = json;
                    charIndex = new ArrayList<Integer>();
                }
            }
        }
        return false;
    }

    /**
     * Same tree walk as matchesBlackWord, but for each completed word every recorded position,
     * spaces included, is replaced by a single asterisk, and scanning continues instead of
     * returning.
     */
    public static String maskBlackWords(JsonObject json, String w) {
        String text = w;
        ArrayList<String> words = splitCharacters(text);
        ArrayList<Integer> charIndex = new ArrayList<Integer>();
        JsonArray nodes = null;
        JsonObject node = json;
        for (int i = 0, size = words.size(); size > i; i++) {
            String c = (String) words.get(i);
            if (!c.equals(" ")) {
                nodes = node.getAsJsonArray("nodes");
                node = null;
                for (int j = 0, sz = nodes.size(); j < sz; j++) {
                    node = nodes.get(j).getAsJsonObject();
                    String ch = node.get("c").getAsString();
                    if (ch.equals(c)) {
                        break;
                    }
                    node = null;
                }
            }
            if (node == null) { //no match: restart from the root
                i = i - charIndex.size();
                node = json;
                charIndex = new ArrayList<Integer>();
            } else {
                int flag = node.get("flag").getAsInt();
                if (flag == 1) {
                    charIndex.add(i);
                    for (int j = 0, sz = charIndex.size(); j < sz; j++) {
                        int idx = (Integer) charIndex.get(j);
                        words.set(idx, "*");
                    }
                    charIndex = new ArrayList<Integer>();
                    // After a masked word the walk restarts at the root from the next character,
                    // without going back into the masked part.
                    node = json;
                } else {
                    charIndex.add(i);
                    if (i == size - 1) { // text ended mid-match: retry from the next start
                        i = charIndex.get(0);
                        node = json;
                        charIndex = new ArrayList<Integer>();
                    }
                    continue;
                }
            }
        }
        String ret = "";
        // Rebuilds the text from the character list, so each masked multi-byte character becomes
        // just one asterisk.
        for (int i = 0, len = words.size(); i < len; i++) {
            ret += (String) words.get(i);
        }
        return ret;
    }

    public static ArrayList splitCharacters(String text) {
        ArrayList words = new ArrayList();
        try {
            //UTF8 encoding
            byte[] buf = text.getBytes("UTF-8");
            for (int i = 0, size = buf.length; i < size; ) {
                // A negative byte is 0x80 or above, the lead byte of a multi-byte sequence;
                // smaller bytes are ASCII and each becomes its own one-character string.
                if (buf[i] < 0) {
                    // sequence length from the lead byte
                    int lead = buf[i] & 0xFF;
                    // Example: é is C3 A9, and lead C3 gives 2; 中 is E4 B8 AD, and lead E4 gives
                    // 3. The min keeps a sequence cut off at the end within the buffer.
                    int len = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : 2;
                    len = Math.min(len, size - i);
                    String str = new String(buf, i, len, "UTF-8");
                    words.add(str);
                    i += len;
                } else {
                    String str = new String(buf, i, 1);
                    words.add(str);
                    i += 1;
                }
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace(System.out);
        }
        return words;
    }

    /**
     * Only the text after the first comma is parsed as the tree; null comes back when there is no
     * comma or the resource cannot be read or parsed.
     */
    public static JsonObject loadWordList(String fileName) {
        InputStream is = null;
        try {
            is = ResourceLoader.open(fileName);

            byte[] buf = new byte[is.available()];
            is.read(buf);
            String text = new String(buf, "UTF-8");
            int idx = text.indexOf(",");
            if (idx == -1) return null;
            text = text.substring(idx + 1);
            text = new String(text.getBytes("UTF-8"), "UTF-8");
            Gson jm = new Gson();
            return (JsonObject) jm.fromJson(text, JsonObject.class);

        } catch (Exception e) {
            e.printStackTrace(System.err);
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

}
