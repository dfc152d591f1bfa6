/*
 * Translates strings through a cache keyed only by each source string's hashCode. loadFile fills
 * the cache from (int hash, UTF text) entries, or clears it when given null. A miss returns the
 * source unchanged.
 */
package app.render;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.ResourceLoader;

public abstract class Translator {


	static public app.script.table.BoundedMap cache = new app.script.table.BoundedMap(32768);
	// reused lookup key, keyed by the hash of the source string
	static public app.script.table.IntKey key = new app.script.table.IntKey(0);


	public static String translate( String str ) {

		String r = (String) cache.get(key.setValue(str.hashCode()));

		if (r == null) {
			return str;
		}
		// A source whose next-to-last character is '_' is never replaced; a hit on it is logged
		// and the source is returned.
		if (str.length()>2) {
			if (str.charAt(str.length()-2)=='_') {
				System.out.println("translation error " + str + ":" + r);
				return str;
			}
		}
		return r;
	}



	public static void loadEntries( InputStream fis ) throws IOException {
		DataInputStream dis = new DataInputStream(fis);

		for ( int size = dis.readInt(), i = 0; i < size; i ++ ) {
			cache.put(new app.script.table.IntKey(dis.readInt()), dis.readUTF());
		}
		dis.close();
	}


	public static void loadFile(String fileName) {

		if (fileName == null) {
			cache.clear();
			return;
		}
		InputStream dict = null;
		// The cache is not cleared first, and a load error is only printed, leaving the entries
		// read before it.
		try {
			if (ResourceLoader.isAvailable(fileName, true))
			{
				dict = ResourceLoader.open(fileName);
				loadEntries(dict);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
