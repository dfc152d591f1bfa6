/*
 * Walks a path through nested objects and arrays one step at a time and returns the value at its
 * end, or null once a step cannot be followed.
 */
package jsvalue;

/**
 * Finds a value by path in objects and arrays: "a.b.c", "list.3.count", "[3].count".
 */
public abstract class PathLookup {

    /**
     * Null when a step of the path is missing.
     */
    public static MessageSink find(MessageSink root, String path) {
        MessageSink cur = root;
        // Brackets become dots, so "[3].count" splits into "", "3" and "count"; the empty steps
        // this leaves are skipped by the next line.
        for (String step : path.replace("[", ".").replace("]", "").split("\\.")) {
            if (step.isEmpty()) continue;
            if (cur == null) return null;
            if (cur.isObject()) {
                cur = cur.asObject().get(step);
            } else if (cur.isArray()) {
                try {
                    int index = Integer.parseInt(step);
                    // An index at or past the end gives null, which the next step turns into a
                    // null return.
                    cur = index < cur.asArray().size() ? cur.asArray().get(index) : null;
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return cur;
    }
}
