/*
 * Loads a script table resource: an int length, then an encoded payload holding a string pool and
 * sections of names, string arrays and float, int and short rows. Strings in the sections are
 * given as short indices into the pool. An estimated byte cost computed while parsing is
 * registered with MemoryManager and given back by dispose; instances compare and hash by path.
 */
package app.render;

import app.ResourceLoader;
import app.engine.EngineException;
import app.engine.MemoryManager;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ScriptData implements ManagedBlock {
   public String[] strings;
   public String[][] stringArrays;
   public float[][] floatArrays;
   public int[][] intArrays;
   public short[][] shortArrays;
   public String path;
   public int byteSize;

   public static ScriptData load(String path) {
      ScriptData data = new ScriptData();

      try {
         DataInputStream input = new DataInputStream(ResourceLoader.open(path));
         int length = input.readInt();
         // The payload is passed to CodecUtil.decode, keyed by the decimal text of its length, and
         // then parsed from the same array.
         byte[] key = String.valueOf(length).getBytes();
         byte[] bytes = new byte[length];
         input.readFully(bytes);
         input.close();
         CodecUtil.decode(bytes, key);
         DataInputStream reader = new DataInputStream(new ByteArrayInputStream(bytes));
         // Counts and row lengths are signed shorts, so a section holds at most 32767 entries.
         short count = reader.readShort();
         String[] pool = new String[count];
         int total = 0;

         int i;
         for(i = 0; i < pool.length; ++i) {
            // Each pooled string passes through Translator and is costed at 2 bytes per char plus
            // 40.
            pool[i] = Translator.translate(reader.readUTF());
            total += pool[i].length() * 2 + 40;
         }

         count = reader.readShort();
         String[] names = new String[count];

         short n;
         short j;
         String[] entry;
         for(i = 0; i < names.length; ++i) {
            // An index outside the pool throws; any failure surfaces as an EngineException naming
            // the path.
            names[i] = pool[reader.readShort()];
            total += 8;
         }

         count = reader.readShort();
         String[][] table = new String[count][];

         for(i = 0; i < table.length; ++i) {
            n = reader.readShort();
            // Costs are 2 bytes per string reference or short and 4 per float or int, so a 3-float
            // row adds 12.
            total += n * 2;
            entry = new String[n];

            for(j = 0; j < n; ++j) {
               entry[j] = pool[reader.readShort()];
            }

            table[i] = entry;
         }

         count = reader.readShort();
         float[][] floats = new float[count][];

         for(i = 0; i < floats.length; ++i) {
            n = reader.readShort();
            total += n * 4;
            float[] floatRow = new float[n];

            for(j = 0; j < n; ++j) {
               floatRow[j] = reader.readFloat();
            }

            floats[i] = floatRow;
         }

         count = reader.readShort();
         int[][] ints = new int[count][];

         for(i = 0; i < ints.length; ++i) {
            n = reader.readShort();
            total += n * 4;
            int[] intRow = new int[n];

            for(j = 0; j < n; ++j) {
               intRow[j] = reader.readInt();
            }

            ints[i] = intRow;
         }

         count = reader.readShort();
         short[][] shorts = new short[count][];

         for(i = 0; i < shorts.length; ++i) {
            n = reader.readShort();
            total += n * 2;
            short[] shortRow = new short[n];

            for(j = 0; j < n; ++j) {
               shortRow[j] = reader.readShort();
            }

            shorts[i] = shortRow;
         }

         data.strings = names;
         data.stringArrays = table;
         data.floatArrays = floats;
         data.intArrays = ints;
         data.shortArrays = shorts;
         data.byteSize = total;
         reader.close();
         data.path = path;
         // Registered only after a full parse, so a failed load reports nothing.
         MemoryManager.allocate(total);
         return data;
      } catch (Exception e) {
         throw new EngineException("Don\'t load script " + path, e);
      }
   }

   @Override
   public boolean isEvictable() {
      // Pinned paths are reported as not evictable.
      return !FileUtil.isPinned(this.path);
   }

   @Override
   public int size() {
      return this.byteSize;
   }

   @Override
   public void dispose() {
      this.strings = null;
      this.stringArrays = null;
      this.floatArrays = null;
      this.intArrays = null;
      this.shortArrays = null;
      // Gives back the estimate registered at load and zeroes it, so a repeat dispose returns
      // nothing more.
      MemoryManager.returnMemory(this.byteSize);
      this.byteSize = 0;
   }

   @Override
   public boolean equals(Object other) {
      // Accepts another ScriptData or a path String and compares path hash codes; other types fail
      // the cast.
      String otherPath = other instanceof ScriptData?((ScriptData)other).path:(String)other;
      return this.path.hashCode() == otherPath.hashCode();
   }

   @Override
   public int hashCode() {
      return this.path.hashCode();
   }
}
