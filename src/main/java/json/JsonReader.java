/*
 * Checks whether text is well-formed JSON without building any values. A character cursor
 * (position, current, atEnd) moves forward through readChar. parseValue consumes one value
 * recursively, leaves the cursor on the first character after it, and records its kind in type.
 * hasNextElement runs parseValue over the whole input, caches its answer and counts the values it
 * accepts. StringJsonReader supplies the cursor over a String, and its constructor moves to the
 * first non-whitespace character.
 */
package json;

import java.io.Closeable;

public abstract class JsonReader implements Cloneable, Closeable {
    public static JsonReader fromString(String json) {
        return new StringJsonReader(json);
    }

    /**
     * Starts at -1 so that the first readChar lands on index 0.
     */
    public int position = -1;

    /**
     * Becomes 0 once the cursor is past the end; the literal checks accept 0 as a terminator.
     */
    public char current;

    public int count = 0;

    public ValueType type;

    public boolean atEnd;

    /**
     * Null until hasNextElement first runs; after that, later calls return this answer without
     * parsing again.
     */
    public Boolean booleanCache;

    public abstract void readString();

    public abstract void readChar();

    /**
     * Accepts backspace and form feed in addition to the four JSON whitespace characters.
     */
    public static final boolean isWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == '\b';
    }

    /**
     * Validates one JSON value starting at the current character and records its kind in {@link #type}.
     */
    public final boolean parseValue() {
        switch (current) {
            case '{':
                readChar();
                while (isWhitespace(current)) readChar();
                if (current == '}') {
                    readChar();
                    type = ValueType.Object;
                    return true;
                }
                // Each pass handles one "key": value pair. Any other character here fails, e.g.
                // the '}' after the comma in {"a":1,}.
                while (current == '\"') {
                    readString();
                    skipWhitespace();
                    if (current != ':') return false;
                    readChar();
                    skipWhitespace();
                    // Nested containers recurse, so nesting depth is limited by the Java stack.
                    if (!parseValue()) return false;
                    skipWhitespace();
                    if (current == ',') {
                        readChar();
                        skipWhitespace();
                        continue;
                    }
                    if (current != '}') return false;
                    readChar();
                    type = ValueType.Object;
                    return true;
                }
                return false;
            case '\"':
                readChar();
                while (!atEnd) {
                    if (current == '\\') {
                        readChar();
                        if (current == 'u') {
                            readChar();
                            readChar();
                            readChar();
                            readChar();
                            readChar();
                        } else readChar();
                    } else if (current == '\"') {
                        readChar();
                        type = ValueType.Value;
                        return true;
                    } else readChar();
                }
                // Reached when the string has no closing quote.
                return false;
            case '[':
                readChar();
                skipWhitespace();
                if (current == ']') {
                    readChar();
                    type = ValueType.Array;
                    return true;
                }
                // A trailing comma fails here: in [1,] the ']' reaches parseValue's default case.
                while (parseValue()) {
                    skipWhitespace();
                    if (current == ',') {
                        readChar();
                        skipWhitespace();
                        continue;
                    }
                    if (current != ']') return false;
                    readChar();
                    type = ValueType.Array;
                    return true;
                }
                return false;
            case '+':
            case '-':
                // Whitespace may follow the sign, so "- 5" is accepted; the code then falls into
                // the digit case with current on a digit.
                readChar();
                skipWhitespace();
                if (current < '0' || current > '9') return false;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                // The first call consumes the digit that selected this case.
                do {
                    readChar();
                } while (current >= '0' && current <= '9');
                // A fraction needs at least one digit, so "1." fails.
                if (current == '.') {
                    readChar();
                    if (current < '0' || current > '9') return false;
                    while (current >= '0' && current <= '9') readChar();
                }
                if (current == 'e' || current == 'E') {
                    readChar();
                    if (current == '-' || current == '+') readChar();
                    if (current < '0' || current > '9') return false;
                    while (current >= '0' && current <= '9') readChar();
                }
                // No check is made on what follows a number: "12x" returns true with current on
                // 'x', and hasNextElement then rejects it.
                type = ValueType.Value;
                return true;
            case 't':
                readChar();
                if (current != 'r') return false;
                readChar();
                if (current != 'u') return false;
                readChar();
                if (current != 'e') return false;
                readChar();
                // The literal must be followed by whitespace, ',', ']', '}' or the end, so "truex"
                // fails.
                if (!isWhitespace(current) && current != ',' && current != ']' && current != '}' && current != 0)
                    return false;
                type = ValueType.Value;
                return true;
            case 'f':
                readChar();
                if (current != 'a') return false;
                readChar();
                if (current != 'l') return false;
                readChar();
                if (current != 's') return false;
                readChar();
                if (current != 'e') return false;
                readChar();
                if (!isWhitespace(current) && current != ',' && current != ']' && current != '}' && current != 0)
                    return false;
                type = ValueType.Value;
                return true;
            case 'n':
                readChar();
                if (current != 'u') return false;
                readChar();
                if (current != 'l') return false;
                readChar();
                if (current != 'l') return false;
                readChar();
                if (!isWhitespace(current) && current != ',' && current != ']' && current != '}' && current != 0)
                    return false;
                type = ValueType.Value;
                return true;

            default:
                return false;
        }
    }

    /**
     * When true, hasNextElement accepts several top-level values separated by whitespace.
     */
    public boolean lenient = false;

    @Override
    public void close() {
    }

    public void skipWhitespace() {
        while (isWhitespace(current)) {
            readChar();
        }
    }

    /**
     * Example "1 2": the first value sets count to 1 without reaching the end. Strict mode returns
     * false; lenient mode loops, parses 2, reaches the end with count 2 and returns true.
     */
    public boolean hasNextElement() {
        if (booleanCache != null) return booleanCache;
        while (true) {
            if (!parseValue()) {
                booleanCache = false;
                return false;
            }
            skipWhitespace();
            count++;
            // The input succeeds only when the whitespace after the value runs to the end of the
            // input.
            if (atEnd) {
                booleanCache = true;
                return true;
            } else {
                if (lenient) {
                    skipWhitespace();
                    if (atEnd) {
                        booleanCache = true;
                        return true;
                    }
                } else {
                    booleanCache = false;
                    return false;
                }
            }
        }
    }

    public static enum ValueType {
        Object, Array, Value
    }

    public static class StringJsonReader extends JsonReader {
        public final String input;

        /**
         * Moves onto the first non-whitespace character, or to the end if there is none, so
         * parsing can begin at once.
         */
        public StringJsonReader(String input) {
            this.input = input;
            readChar();
            skipWhitespace();
        }

        @Override
        public final void readString() {

            // fast path: jump straight past a key that contains no escapes
            for (int i = position + 1; i < input.length(); i++) {
                char x = input.charAt(i);
                if (x == '\\') {
                    break;
                } else if (x == '"') {
                    position = i;
                    readChar();
                    return;
                }
            }
            // Slow path: step past the opening quote, then walk the string one escape or character
            // at a time.
            readChar();
            while (true) {
                if (current == '\\') {
                    readChar();
                    if (current == 'u') {
                        readChar();
                        readChar();
                        readChar();
                        readChar();
                        readChar();

                    } else readChar();
                } else {
                    if (current == '\"') {
                        readChar();
                        return;
                    } else if (atEnd) {
                        // An unterminated key stops at the end with current 0, so the caller's ':'
                        // check fails.
                        return;
                    } else readChar();
                }
            }

        }

        @Override
        public void readChar() {
            position++;
            if (position >= input.length()) {
                current = 0;
                atEnd = true;
            } else {
                current = input.charAt(position);
            }
        }
    }
}
