/*
 * Keeps one named set of script values in memory and saves it as a binary file through
 * ResourceLoader. select names the file and empties the table, and load adds the saved entries to
 * it. getEntry, putEntry and removeEntry work on the table, and save writes it back and then
 * empties it; all of them share the static currentName and entries. The get, put and remove calls
 * refuse to run until a name is selected. Each value is written as a one-byte type tag followed by
 * its payload, with arrays and tables nested recursively through readValue and writeValue.
 */
package app.render;

import app.ResourceLoader;
import app.engine.EngineException;
import app.script.table.BoundedMap;
import app.script.table.ObjectList;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 持久化的命名值存储
 *
 *
 */
public abstract class DataStore {

    /**
     * Name of the file that load, save and delete act on; null means nothing is selected, which is
     * the state clearSelection restores.
     */
    public static String currentName;
    /**
     * Entries keyed by String, each holding a ScriptValue; load and save only touch this table
     * between select and the next clear.
     */
    public static BoundedMap entries = new BoundedMap();

    /**
     * 确保已打开一个数据
     */
    public static void requireSelected() {

        if (currentName == null) {
            throw new EngineException("Haven't select data");
        }
    }


    // 类型标记：1 布尔，2 整数，3 字符串，5 数组，7 浮点，8 表
    public static void readValue(ScriptValue v, DataInputStream in) throws IOException {

        // The tag read first decides how many following bytes belong to this value; any tag not
        // listed below, including the 0 that writeValue emits for unsupported types, yields a null
        // value and reads nothing more.
        final byte type = in.readByte();

        switch (type) {
            default:
                v.setNull();
                break;

            case 1:
                v.setBoolean(in.readBoolean());
                break;

            case 7:
                v.setDecimal(in.readFloat());
                break;

            case 2:
                v.setInt(in.readInt());
                break;

            case 3:
                v.setString(in.readUTF());
                break;

            case 5:

                final ObjectList list = new ObjectList();
                // Array layout is a 16-bit element count, then that many tagged values, each read
                // recursively so elements may themselves be arrays or tables.
                final int noEl = in.readShort();
                for (int i = 0; i < noEl; i++) {
                    final ScriptValue e = new ScriptValue();
                    readValue(e, in);
                    list.add(e);
                }
                v.setArray(list);
                break;

            case 8:

                final BoundedMap table = new BoundedMap();
                // Table layout is a 16-bit pair count, then key and value alternating, both fully
                // tagged, so keys need not be strings; e.g. one pair {1: "a"} is tag 8, count 1,
                // tag 2, int 1, tag 3, UTF "a".
                short pairs = in.readShort();
                for (int i = 0; i < pairs; i++) {
                    final ScriptValue k = new ScriptValue();
                    final ScriptValue value = new ScriptValue();

                    readValue(k, in);
                    readValue(value, in);

                    table.put(k, value);
                }
                v.setMap(table);
                break;
        }
    }

    public static void writeValue(ScriptValue v, DataOutputStream out) throws IOException {

        // Mirrors readValue with the same tags and the same payload order for each, so anything
        // written here reads back in the same shape.
        switch (v.getType()) {

            default:
                // Types without a case are stored as tag 0 alone and come back from readValue as
                // null.
                out.writeByte(0);
                break;

            case 2:
                out.writeByte(2);
                out.writeInt(v.getInt());
                break;

            case 7:
                out.writeByte(7);
                out.writeFloat(v.getDecimal());
                break;

            case 3:
                out.writeByte(3);
                out.writeUTF(v.getString());
                break;

            case 1:
                out.writeByte(1);
                out.writeBoolean(v.isBooleanTrue());
                break;

            case 5:
                out.writeByte(5);
                final ObjectList list = v.getArray();
                final int sz = list.size();
                out.writeShort(sz);
                for (int i = 0; i < sz; i++) {
                    writeValue((ScriptValue) list.get(i), out);
                }
                break;

            case 8:
                out.writeByte(8);

                final BoundedMap lt = v.getMap();
                final BoundedMap.DrawableIterator iterator = lt.keys();
                // The size goes out before the pairs so that readValue knows how many key/value
                // pairs follow.
                out.writeShort(lt.size());
                while (iterator.hasNext()) {
                    final Object k = iterator.next();
                    final Object val = lt.get(k);
                    writeValue((ScriptValue) k, out);
                    writeValue((ScriptValue) val, out);
                }
                break;
        }
    }

    public static void removeEntry(String key) {

        requireSelected();
        entries.remove(key);
    }

    public static void clearSelection() {

        // Both the name and the cached entries are dropped, so get, put and remove throw until
        // select is called again.
        DataStore.currentName = null;
        entries.clear();
    }

    public static ScriptValue getEntry(String key) {

        requireSelected();
        return (ScriptValue) entries.get(key);
    }


    /**
     * Loads entries from the persistent store specified previously by select().
     *
     * @return true if the data was loaded successfully
     */
    public static boolean load() {

        // A missing file reports false without touching entries.
        if (!ResourceLoader.fileExists(currentName)) {
            return false;
        }

        try {
            final BufferedInputStream connection = new BufferedInputStream(ResourceLoader.openStream(currentName));
            final DataInputStream in = new DataInputStream(connection);
            int m;

            // File layout is an int entry count, then for each entry a UTF key followed by one
            // tagged value; entries go into the existing table rather than a fresh one.
            m = in.readInt();
            for (int i = 0; i < m; i++) {
                String key;
                ScriptValue value;
                key = in.readUTF();
                value = new ScriptValue();
                readValue(value, in);
                entries.put(key, value);
            }
            in.close();
            return true;
        } catch (Exception ex) {
        }
        // Any read or decode failure is swallowed and reported only as false; entries read before
        // the failure stay in the table.
        return false;
    }

    public static void delete() {

        try {
            // Memory is emptied before the file is removed, so a failed delete still leaves the
            // table empty; currentName stays set and errors are ignored.
            entries.clear();
            ResourceLoader.deleteFile(currentName);
        } catch (Exception e) {
        }
    }


    /**
     * Saves the DataStore entries to the store specified previously by select().
     *
     * @return true if the data was saved successfully
     */
    public static boolean save() {

        // The whole file is built in memory first and handed to ResourceLoader in one write.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(8192);
        final DataOutputStream out = new DataOutputStream(bytes);
        boolean result = false;

        try {
            // The count written is entries.size(), so it has to match the number of keys the
            // iterator yields for load to read the right number back.
            out.writeInt(entries.size());
            final BoundedMap.DrawableIterator iterator = entries.keys();
            String key;
            while (iterator.hasNext()) {
                key = (String) iterator.next();
                final ScriptValue v = (ScriptValue) entries.get(key);
                out.writeUTF(key);
                writeValue(v, out);
            }
            ResourceLoader.writeFile(currentName, bytes.toByteArray());
            result = true;
        } catch (Exception ex) {
        }
        // Entries are cleared whether or not the write succeeded, so values are only reachable
        // again after load.
        entries.clear();
        return result;
    }

    public static boolean select(String name) {

        // Selecting drops any unsaved entries; the return value only says whether a file by that
        // name exists, and load must still be called to read it.
        entries.clear();
        DataStore.currentName = name;
        return ResourceLoader.fileExists(name);
    }

    public static void putEntry(String key, ScriptValue v) {

        requireSelected();
        // Stored as a new ScriptValue built from v, not as v itself.
        entries.put(key, new ScriptValue(v));
    }

}
