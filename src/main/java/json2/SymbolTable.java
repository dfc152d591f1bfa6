/*
 * Caches key strings in a fixed array of slots picked by hash & mask, with at most one string per
 * slot. It hands back the cached instance when the characters match, so repeated keys share one
 * interned string. On a collision it returns a fresh copy instead.
 */
package json2;

import json.JsonParser;

public class SymbolTable {

    public final int mask;
    public final String[] slots;

    public SymbolTable(int size) {
        // hash & mask stays inside the array for any size of at least one. Only a power-of-two
        // size makes every slot reachable.
        mask = size - 1;
        slots = new String[size];

        // 1185263 is "$ref".hashCode()
        findSymbol("$ref", 0, 4, 1185263);

        {
            String sym = JsonParser.REF_KEY;
            // This goes through the no-replace path. If REF_KEY lands in a slot already holding a
            // different string, it is not stored.
            findSymbol(sym, 0, sym.length(), sym.hashCode());
        }
    }
    public static String substring(String str,int offset, int count) {
        char [] buf= new char[count];
        str.getChars(offset, offset+count, buf, 0);
        return new String(buf);
    }

    public String findSymbol(String buffer, int start, int len, int hash) {
        return lookupSymbol(buffer, start, len, hash,false);
    }

    /**
     * A match needs an equal hash, an equal length and the same characters at start. An empty slot
     * gets the new interned string. A collision returns an uninterned copy and replaces the slot
     * only when addfirst is true.
     */
    public String lookupSymbol(String buffer, int start, int len, int hash, boolean addfirst) {
        int index = hash & mask;
        String sym = slots[index];
        if (sym != null) {
            if (hash == sym.hashCode() //
                    && len == sym.length() //
                    && buffer.startsWith(sym, start) //
            ) {
                return sym;
            }
        } else {
            // When len covers the whole buffer, the buffer string itself is interned instead of
            // copying a substring.
            sym = len == buffer.length() ? buffer : substring(buffer, start, len);
            sym = sym.intern();
            slots[index] = sym;
            return sym;
        }
        sym = substring(buffer, start, len);
        if (addfirst) {
            slots[index] = sym;
        }
        return sym;
    }

    /**
     * Works the same way on a char array, but a collision never evicts the cached string.
     */
    public String findSymbol(char[] buffer, int start, int len, int hash) {
        int index = hash & mask;
        String sym = slots[index];
        if (sym != null) {
            if (hash == sym.hashCode() //
                    && len == sym.length() //
            ) {
                boolean eq = true;
                for (int i = 0; i < len; ++i) {
                    if (buffer[start + i] != sym.charAt(i)) {
                        eq = false;
                        break;
                    }
                }
                if (eq) {
                    return sym;
                }
            }
        } else {
            sym = new String(buffer, start, len).intern();
            slots[index] = sym;
            return sym;
        }
        sym = new String(buffer, start, len);
        return sym;
    }

}
