/*
 * Loads one binary table resource and decodes its rows into ScriptValue lists. The constructor
 * reads a string pool, per-column field type codes, row offsets, the row bytes and optional id
 * ranges. getTable keeps tables in a shared MemoryBuffer keyed by table id and loads a table on a
 * miss. loadItem and loadRow decode a row's columns either into fresh values or into values from
 * two rotating static pools, which later loads overwrite. Each table rewinds its single reader
 * around every decode, and columnCounts is scratch space shared by all tables.
 */
package app.engine;

import app.ResourceLoader;
import app.render.CodecUtil;
import app.render.ManagedBlock;
import app.render.MemoryBuffer;
import app.render.ScriptValue;
import app.render.Translator;
import app.script.table.IntKey;
import app.script.table.ObjectList;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One table resource, loaded from the name CodecUtil.toFileName builds from tableId and ".te".
 * Loaded tables live in the shared cache, keyed by table id, and may be evicted.
 */
public final class TableFile implements ManagedBlock {

  /**
   * Round-robin pool for field values when the caller does not own the result. After 512 takes a
   * slot is handed out again, so pooled fields hold their contents only until then.
   */
  public static ScriptValue[] bigItemPool;
  public static ScriptValue[] smallItemPool;
  /**
   * A single mutable key reused for every cache lookup; equals matches it against a table's id.
   */
  public static IntKey cacheKeys;
  public static MemoryBuffer cache;
  public static int bigPoolIndex;
  public static int smallPoolIndex;
  /**
   * Byte length of each column in the row being decoded, overwritten by every load; it holds up to
   * 64 columns.
   */
  public static short[] columnCounts = new short[64];

  static {
    cache = new MemoryBuffer("table", 2097152, 4194304);
    MemoryManager.registerEntry(cache);
    bigItemPool = new ScriptValue[512];
    bigPoolIndex = 0;
    for (int i = 0; i < bigItemPool.length; i++) bigItemPool[i] = new ScriptValue();
    smallItemPool = new ScriptValue[64];
    smallPoolIndex = 0;
    for (int i = 0; i < smallItemPool.length; i++) smallItemPool[i] = new ScriptValue();
    cacheKeys = new IntKey(0);
  }

  /**
   * String pool that type-0 fields index into, translated at load time.
   */
  public String[] strings;
  /**
   * Field type codes for each column; a column's bytes repeat this layout.
   */
  public short[][] columns;
  /**
   * Two ints per row. Decoding starts at offsets[rowId * 2 - 1], so row ids start at 1 and row 1
   * uses offsets[1].
   */
  public int[] offsets;
  public byte[] data;
  public int rowCount;
  /**
   * Sorted range starts, used by getRowId together with each range's step and first row id. They
   * are present only when bytes remain after the row data.
   */
  public int[] rangeStarts;
  public int[] rangeSteps;
  public int[] rangeBaseIds;
  public int tableId;
  public int byteSize;

  public ByteArrayInputStream dataStream;
  public DataInputStream reader;

  public TableFile(int tableId) {
    try {
      String path = CodecUtil.toFileName(tableId, ".te");
      DataInputStream s = new DataInputStream(new BufferedInputStream(ResourceLoader.open(path)));

      // The file holds, in order, the string pool, the column layouts, the offsets, the row bytes
      // and, if any bytes remain, the three range arrays, each preceded by its length.
      strings = new String[s.readInt()];
      for (int i = 0; i < strings.length; i++) {
        strings[i] = readString(s);
        strings[i] = Translator.translate(strings[i]);
        // Each string is counted as two bytes per char plus 64, so a 10-char string adds 84.
        byteSize = byteSize + strings[i].length() * 2 + 64;
      }

      columns = new short[s.readInt()][];
      for (int i = 0; i < columns.length; i++) {
        short[] fields = new short[s.readShort()];
        byteSize = byteSize + fields.length * 2 + 16;
        for (int j = 0; j < fields.length; j++) fields[j] = s.readShort();
        columns[i] = fields;
      }

      offsets = new int[s.readInt()];
      byteSize = byteSize + offsets.length * 4;
      for (int i = 0; i < offsets.length; i++) offsets[i] = s.readInt();

      data = new byte[s.readInt()];
      byteSize = byteSize + data.length;
      s.readFully(data);

      rowCount = offsets.length / 2;

      if (s.available() > 0) {
        rangeStarts = readIntArray(s);
        rangeSteps = readIntArray(s);
        rangeBaseIds = readIntArray(s);
      }

      this.dataStream = new ByteArrayInputStream(this.data);
      this.reader = new DataInputStream(this.dataStream);
      s.close();
      this.tableId = tableId;

      // The estimate is handed to MemoryManager here and given back in dispose.
      MemoryManager.allocate(this.byteSize);
    } catch (Exception e) {
      e.printStackTrace(System.out);
      // Any read failure is wrapped in EngineException before getTable reaches cache.add, so a
      // half-read table is never cached.
      throw new EngineException("Don't load table " + tableId, e);
    }
  }

  public static int lookupRowId(int tableId, int targetId) {
    TableFile table = getTable(tableId);
    try {
      return table.getRowId(targetId);
    } catch (Exception e) {
      e.printStackTrace(System.out);
      throw new EngineException("Don't load cid " + tableId + ":" + targetId);
    }
  }

  /**
   * Loads only the listed columns of one row, and columnIds must hold ascending int values. With
   * ownsResult false, the result and its parts come from the pools.
   */
  public static ScriptValue loadItem(int tableId,
                                     int rowId,
                                     ObjectList columnIds,
                                     boolean ownsResult) {
    ScriptValue item = ownsResult ? new ScriptValue() : takeSmallItem();
    TableFile table = getTable(tableId);
    try {
      table.loadMatchingItems(rowId, item.getArray(), columnIds, ownsResult);
    } catch (Exception e) {
      e.printStackTrace(System.out);
      throw new EngineException("Don't load item " + tableId + ":" + rowId, e);
    }
    return item;
  }

  public static ScriptValue loadRow(int tableId, int rowId, boolean ownsResult) {
    ScriptValue row = ownsResult ? new ScriptValue() : takeSmallItem();
    TableFile table = getTable(tableId);
    try {
      table.loadRowItems(rowId, row.getArray(), ownsResult);
    } catch (Exception e) {
      e.printStackTrace(System.out);
      throw new EngineException("Don't load item " + tableId + ":" + rowId, e);
    }
    return row;
  }

  public static void clearCache() {
    cache.clear();
  }

  public static int getTableRowCount(int tableId) {
    return getTable(tableId).getRowCount();
  }

  /**
   * Hands out pool slots in turn. The index wraps after 63, so the 65th call returns the same
   * object as the first.
   */
  public static ScriptValue takeSmallItem() {
    ScriptValue item = smallItemPool[smallPoolIndex++];
    if (smallPoolIndex == smallItemPool.length) smallPoolIndex = 0;
    return item;
  }

  public static ScriptValue takeBigItem() {
    ScriptValue item = bigItemPool[bigPoolIndex++];
    if (bigPoolIndex == bigItemPool.length) bigPoolIndex = 0;
    return item;
  }

  /**
   * A miss loads the table and adds it to the cache; constructor failures propagate as
   * EngineException.
   */
  public static TableFile getTable(int tableId) {
    TableFile table = (TableFile) cache.find(cacheKeys.setValue(tableId));
    if (table == null) {
      table = new TableFile(tableId);
      cache.add(table);
    }
    return table;
  }

  @Override
  public boolean isEvictable() {
    return true;
  }

  @Override
  public int size() {
    return byteSize;
  }

  /**
   * Binary search for the last range whose start is at most id, or -1 when id is below every
   * start. For starts [0, 100, 500] and id 250: index 1; 100 < 250 so low becomes 2 and index 2;
   * 500 > 250 so high becomes 1; low now passes high and 1 is returned.
   */
  public int findRange(int id) {
    int low = 0;
    int high = rangeStarts.length - 1;

    int index = high / 2;

    while (true) {
      if (rangeStarts[index] < id) {
        low = index + 1;
        if (low > high) {
          return index;
        }
      } else if (rangeStarts[index] > id) {
        high = index - 1;
        if (low > high) {
          return index - 1;
        }
      } else {
        return index;
      }
      index = (high + low) / 2;
    }
  }

  @Override
  public void dispose() {
    strings = null;
    columns = null;
    offsets = null;
    data = null;
    rangeStarts = null;
    rangeSteps = null;
    rangeBaseIds = null;
    dataStream = null;
    reader = null;
    MemoryManager.returnMemory(byteSize);
    byteSize = 0;
  }

  @Override
  public boolean equals(Object other) {
    // Matches another table or an IntKey by id, which lets cache.find with cacheKeys find the
    // stored table. Any other argument type fails the cast.
    Object candidate = other instanceof TableFile ? ((TableFile) other).tableId : ((IntKey) other).value;
    return tableId == ((Integer) candidate);
  }

  @Override
  public int hashCode() {
    return tableId;
  }

  public void loadMatchingItems(int rowId,
                                ObjectList itemCollection,
                                ObjectList columnIds,
                                boolean ownsResult)
      throws IOException {
    // Returns the reader to position 0 before skipping to the row.
    reader.reset();
    reader.skipBytes(offsets[rowId * 2 - 1]);
    itemCollection.clear();

    // Each row begins with one short per column giving that column's byte length.
    for (int i = 0; i < columns.length; i++) columnCounts[i] = reader.readShort();

    // The loop runs only up to the last requested column, and later columns are not read.
    int id = ((ScriptValue) columnIds.get(columnIds.size() - 1)).getInt();

    for (int i = 0, index = 0; i <= id; i++) {
      // index moves on only when a column matches, so ids must be ascending. For [1, 3], columns 0
      // and 2 are skipped by their byte lengths while columns 1 and 3 are decoded.
      if (((ScriptValue) columnIds.get(index)).getInt() == i) {
        ScriptValue item = ownsResult ? new ScriptValue() : takeSmallItem();
        ObjectList fieldCollection = item.getArray();
        fieldCollection.clear();
        short[] types = columns[i];
        // Whole passes over the layout repeat until the column's byte length is used up: layout
        // [2, 3] with length 12 reads two records of 6 bytes each.
        for (int read = 0; read < columnCounts[i]; ) {
          for (int j = 0; j < types.length; j++) {
            read += readField(types[j], fieldCollection, ownsResult);
          }
        }
        itemCollection.add(item);
        index++;
      } else {
        reader.skipBytes(columnCounts[i]);
      }
    }
    reader.reset();
  }

  public void loadRowItems(int rowId, ObjectList itemCollection, boolean ownsResult)
      throws IOException {
    reader.reset();
    reader.skipBytes(offsets[rowId * 2 - 1]);

    itemCollection.clear();

    for (int i = 0; i < columns.length; i++) columnCounts[i] = reader.readShort();

    for (int index = 0; index < columns.length; index++) {
      ScriptValue item = ownsResult ? new ScriptValue() : takeSmallItem();
      ObjectList fieldCollection = item.getArray();
      fieldCollection.clear();
      short[] types = columns[index];
      for (int read = 0; read < columnCounts[index]; ) {
        for (int j = 0; j < types.length; j++) {
          read += readField(types[j], fieldCollection, ownsResult);
        }
      }
      itemCollection.add(item);
    }
    reader.reset();
  }

  public final int[] readIntArray(DataInputStream s) throws IOException {
    int[] array = new int[s.readInt()];
    for (int i = 0; i < array.length; i++) array[i] = s.readInt();
    byteSize = byteSize + array.length * 4;
    return array;
  }

  // Field type codes: 0 string index, 1 float, 2 int, 3 short, 4 byte; others read nothing.
  public final int readField(int type, ObjectList collection, boolean ownsResult) throws IOException {
    // Returns the number of bytes consumed so that callers can track a column's length. The value
    // comes from the big pool unless the caller owns the result.
    ScriptValue value = ownsResult ? new ScriptValue() : takeBigItem();
    switch (type) {
      case 2:
        value.setInt(reader.readInt());
        collection.add(value);
        return 4;
      case 0:
        value.setString(strings[reader.readShort()]);
        collection.add(value);
        return 2;
      case 3:
        value.setInt(reader.readShort());
        collection.add(value);
        return 2;
      case 1:
        value.setDecimal(reader.readFloat());
        collection.add(value);
        return 4;
      case 4:
        value.setInt(reader.readByte());
        collection.add(value);
        return 1;
      default:
        value.setNull();
        collection.add(value);
        return 0;
    }
  }

  public final String readString(DataInputStream s) throws IOException {
    char[] chars = new char[s.readShort()];
    for (short i = 0; i < chars.length; i++) chars[i] = s.readChar();
    return String.valueOf(chars);
  }

  public int getRowCount() {
    return rowCount;
  }

  /**
   * Maps an id to a row id: the range's first row id plus the id's distance from the range start
   * divided by the step. With start 100, step 2 and base 5, id 106 gives 5 + 3 = 8.
   */
  public int getRowId(int columnId) {
    int index = findRange(columnId);
    int cid = rangeStarts[index];
    int step = rangeSteps[index];
    int itemId = rangeBaseIds[index];
    itemId = itemId + (columnId - cid) / step;
    // The last range is bounded by rowCount and every other range by the next range's first row
    // id. Beyond that bound a RuntimeException is thrown.
    if (index >= rangeBaseIds.length - 1) {
      if (itemId > rowCount) {
        throw new RuntimeException("invalid cid:" + columnId);
      }
    } else if (itemId >= rangeBaseIds[index + 1]) {
      throw new RuntimeException("invalid cid:" + columnId);
    }
    return itemId;
  }
}
