/*
 * Loads a resource of key,value records, one per CRLF-ended line with an integer key and JSON text
 * as the value, and keeps the values as strings that are parsed only when read. Tables are shared
 * through a static MemoryBuffer: obtain reuses a cached table or loads and adds one, stamping it
 * with the game loop's restart count, and a table stamped before the current restart becomes
 * evictable. The estimated size is charged to MemoryManager on load and returned on dispose, after
 * which most accessors return null or zero or throw.
 */
package util;

import app.ResourceLoader;
import app.convert.JsonConverter;
import app.engine.GameLoop;
import app.engine.MemoryManager;
import app.render.ManagedBlock;
import app.render.MemoryBuffer;
import app.render.ScriptValue;
import app.script.table.BoundedMap;
import app.script.table.ObjectList;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CachedCsvTable implements ManagedBlock {
    /**
     * Registered with MemoryManager by the static initializer below.
     */
    public static MemoryBuffer cache = new MemoryBuffer(6 * 1024 * 1024, 11 * 1024 * 1024);
    public String fileName = null;
    public BoundedMap text = null;
    public ArrayList keys = null;
    public int lastAccess = 0;
    /**
     * Estimated memory: 4 per key plus 2 per value character, charged to MemoryManager once
     * loading ends.
     */
    public int mallocSize = 0;


    public CachedCsvTable(String fileName) {
        this.fileName = fileName;
        try {
            InputStream is = ResourceLoader.open(fileName);
            int size = is.available();
            byte[] buf = new byte[size];
            is.read(buf);
            is.close();

            text = new BoundedMap();
            keys = new ArrayList();
            // idx[0] is the start of the current field and idx[1] the scan position; an array lets
            // readField advance both for the caller.
            int[] idx = {0, 0};//interger is value type,int[] is reference type
            // Stops once 4 or fewer bytes remain. Example: 1,{}\r\n2,{}\r\n is 12 bytes; after the
            // first record idx[1] is 6, below 8, so the second is read, idx[1] reaches 12 and the
            // loop ends.
            while (idx[1] < size - 4) {
                String key = readField(buf, idx, ',');
                mallocSize += 4;
                String value = readField(buf, idx, '\r');
                // Each two-character backslash-n sequence becomes two backslashes followed by n.
                value = value.indexOf("\\n") >= 0 ? value.replaceAll("\\\\n", "\\\\\\\\n") : value;
                mallocSize += value.length() * 2;

                Integer k = Integer.valueOf(key);
                // keys keeps file order and gains one entry per line, so a repeated key appears
                // here twice.
                keys.add(k);
                text.put(k, value);
            }

            MemoryManager.allocate(mallocSize);
        } catch (Exception e) {
            // Any failure ends here, including a missing delimiter that makes readField return
            // null and Integer.valueOf throw; no memory is charged in that case.
            throw new RuntimeException("Don't load " + fileName);
        }
    }

    /**
     * Has no body; calling it loads the class, which runs the static initializer that registers
     * the cache.
     */
    public static void warmUp() {
    }

    static {
        MemoryManager.registerEntry(cache);
    }


    public static CachedCsvTable obtain(String fileName) {
        CachedCsvTable csv = (CachedCsvTable) cache.find(fileName);
        if (csv == null) {
            csv = new CachedCsvTable(fileName);
            cache.add(csv);
        }
        // Stamped on every lookup, so a table obtained since the last restart is not evictable.
        csv.lastAccess = GameLoop.getRestartCount();
        return csv;
    }

    @Override
    public boolean equals(Object obj) {
        // obj must be a String file name, and the table matches it by hash code.
        String fn = (String) obj;
        return this.fileName.hashCode() == fn.hashCode();
    }

    @Override
    public int hashCode() {
        return this.fileName.hashCode();
    }

    @Override
    public int size() {
        return mallocSize;
    }

    @Override
    public boolean isEvictable() {
        // True once the game loop has restarted since the table was last obtained.
        return lastAccess < GameLoop.getRestartCount();
    }

    @Override
    public void dispose() {
        keys = null;
        text = null;
        MemoryManager.returnMemory(mallocSize);
        mallocSize = 0;
    }

    public static String readField(byte[] buf, int[] idx, char delim) throws UnsupportedEncodingException {
        try {
            while (buf[idx[1]] != delim) {
                idx[1] += 1;
            }
        } catch (Exception e) {
            System.err.println("need separator or new line");
            return null;
        }
        String val = new String(buf, idx[0], idx[1] - idx[0], "UTF-8");
        // A line end is taken to be two bytes, carriage return then line feed, so two bytes are
        // skipped after '\r' and one after ','.
        idx[1] += (delim == '\r' ? 2 : 1);
        idx[0] = idx[1];
        return val;
    }

    /**
     * return a list contains all keys in file order,
     * or null after the table is disposed.
     */
    public ScriptValue keyList() {
        if (keys == null) {
            return null;
        }
        ObjectList list = new ObjectList();
        for (int i = 0, size = keys.size(); i < size; i++) {
            Integer key = (Integer) keys.get(i);
            ScriptValue sv = new ScriptValue(key.intValue());
            list.add(sv);
        }
        return new ScriptValue(list);
    }

    /**
     * return csv as map key value format
     */
    public ScriptValue asMap() {
        if (text == null) {
            return null;
        }
        BoundedMap obj = new BoundedMap();
        // Order follows the map's own iteration; keyList and asRows follow file order.
        BoundedMap.DrawableIterator iter = text.iterator();
        while (iter.hasNext()) {
            Integer key = (Integer) iter.next();
            int k = key.intValue();
            String value = (String) text.get(key);
            ScriptValue record = JsonConverter.parse(value);
            ScriptValue sk = new ScriptValue(k);
            obj.put(sk, record);
        }
        return new ScriptValue(obj);
    }

    /**
     * return a list which contains all records, each with its key under "_id_"
     */
    public ScriptValue asRows() {
        if (text == null || keys == null) {
            return null;
        }
        ScriptValue id = new ScriptValue("_id_");
        int size = keys.size();
        ObjectList list = new ObjectList(size);
        for (int i = 0; i < size; i++) {
            Integer key = (Integer) keys.get(i);

            int k = key.intValue();
            String value = (String) text.get(key);
            ScriptValue record = JsonConverter.parse(value);
            // Each parsed record gets its key under _id_, so every value must parse to a map.
            record.getMap().put(id, new ScriptValue(k));
            list.add(record);
        }
        return new ScriptValue(list);
    }

    public ScriptValue valueAt(int i) {
        if (keys == null || text == null) {
            return null;
        }
        if (i < 0 || i >= keys.size()) {
            String x = String.format("invalid index:%d size:%d", i, keys.size());
            throw new IndexOutOfBoundsException(x);
        }
        Object key = keys.get(i);
        String value = (String) text.get(key);
        return JsonConverter.parse(value);
    }

    /**
     * Looks up by key rather than by position; null when the key is absent.
     */
    public ScriptValue valueOf(int k) {
        String value = (String) text.get(k);
        return value != null ? JsonConverter.parse(value) : null;
    }

    public int keyAt(int i) {
        if (keys == null) {
            throw new RuntimeException("invalid keys");
        }
        if (i < 0 || i >= keys.size()) {
            String x = String.format("invalid index:%d size:%d", i, keys.size());
            throw new RuntimeException(x);
        }
        Object key = keys.get(i);
        return ((Integer) key).intValue();
    }

    /**
     * Number of entries in the map, or 0 after dispose.
     */
    public int size2() {
        return text == null ? 0 : text.size();
    }
}
