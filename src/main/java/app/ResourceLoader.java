/*
 * Locates and opens game resources from four sources, in order of preference: patch files under a
 * storage root, downloaded files under versioned directories, bundled assets, and two packed hash
 * indexes loaded from `resource.out` and `update.out`. All state is static. One of the two
 * initialize methods must run first. It sets the storage root and asset base, then loads a version
 * table (`version.json` plus the asset `version` file), then the two indexes, then an optional
 * name remap table. `open` and `isAvailable` decide between sources by comparing a resource's
 * listed version with `localVersion`.
 */
package app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Environment;

import app.script.table.BoundedMap;
import jsvalue.JsonObject;
import jsvalue.JsonReader;
import jsvalue.JsonValues;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public abstract class ResourceLoader {

    /**
     * Shared 2 MiB scratch buffer filled by `bufferStream`. Every stream it returns is backed by
     * this same array, so each call overwrites the contents seen by earlier returned streams.
     */
    public static byte[] readBuffer;
    /**
     * Set to 0 by `initialize` and 1 by `initializeWithPaths`; it is only read back through
     * `getMode`.
     */
    public static int mode;
    public static String assetDirectory;
    /**
     * When true, `resolveName` and the asset names of the remap, index and version files get
     * `assetBasePath` as a prefix.
     */
    public static boolean useAssetBase;
    public static boolean patchEnabled;
    public static String assetBasePath;
    /**
     * Maps logical names to asset names. It is null whenever the remap asset is missing or
     * unreadable.
     */
    public static BoundedMap remapTable;
    /**
     * Prefix for patch, downloaded and written files. It ends in "/" unless it is empty.
     */
    public static String storageRoot;
    /**
     * Version of the bundled assets. A resource listed with a higher version cannot be served from
     * the assets.
     */
    public static int localVersion;
    /**
     * Resource name to version number, filled by `loadVersions`.
     */
    public static BoundedMap resourceVersions;
    /**
     * Loaded from `update.out`; `openStream` searches it before `resourceIndex`, so its entries
     * shadow entries with the same name.
     */
    public static HashIndex updateIndex;
    public static AssetManager assets;
    public static HashIndex resourceIndex;

    static { readBuffer = new byte[2*1024*1024]; }
    static { localVersion = 1000; }
    static { assetBasePath = ""; }
    static { assetDirectory = "rgba/"; }
    static { resourceVersions = new BoundedMap(); }

    /**
     * Appends the separator so `getOutlinePath` can prefix the directory directly; for example,
     * "hd" becomes "hd/".
     */
    public static void setAssetDirectory(String assetDirectory){
        ResourceLoader.assetDirectory = assetDirectory +"/";
    }

    public static void setPatchEnabled(boolean enable) {
        patchEnabled = enable;
    }

    /**
     * Copies the whole stream into `readBuffer` without closing the source. When the buffer fills
     * exactly, one more byte is probed to tell an exact fit from an overflow.
     */
    public static InputStream bufferStream(InputStream inputStream) throws IOException {
    	int readTotal = 0;
    	int readLength = inputStream.read(readBuffer, 0, readBuffer.length);
    	while (readLength >= 0) {
    		readTotal += readLength;
    		if (readTotal == readBuffer.length) {
    			// Any further byte means the content is larger than 2 MiB, which is rejected
    			// rather than truncated.
    			if (inputStream.read() >= 0) throw new IOException("content exceeds buffer");
    			break;
    		}
    		readLength = inputStream.read(readBuffer, readTotal, readBuffer.length - readTotal);
    	}
    	return new ByteArrayInputStream(readBuffer, 0, readTotal);
	}
    
	/**
	 * A remap entry wins and is returned as is, without the asset base prefix. Otherwise the base
	 * is prepended only in asset-base mode.
	 */
	public static String resolveName(String name) {
    	String remapName = remapTable == null? null : (String)remapTable.get(name);
    	if (remapName != null) return remapName;
    	return useAssetBase? assetBasePath + name : name;
    }
	
	/**
	 * Children are deleted first because `File.delete` removes only empty directories. Failed
	 * deletions are ignored.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        File[] files = fileOrDirectory.listFiles();
	        for (int i = 0; i < files.length; i++)
	            deleteRecursive(files[i]);
	    }
	    fileOrDirectory.delete();
	}
	/**
	 * Probes by opening and at once closing the asset. Any `IOException`, including a missing
	 * asset, yields false.
	 */
	public static boolean existsInAssets(String assetBase, String name) {
    	try {
    		String assetName = String.format("%s%s", assetBase, name);
    		InputStream inputStream = assets.open(assetName);
    		inputStream.close();
    		return true;
    	} catch (IOException e) {
    		return false;
    	}
    }
	
	
	/**
	 * Returns null when neither index has the name or when decompression fails. Only names
	 * accepted by `isCompressed` are gunzipped, into the shared `readBuffer`.
	 */
	public static InputStream openStream(String name) {
	    InputStream inputStream;
	    inputStream = updateIndex != null ? updateIndex.openEntry(name) : null;
	    if (inputStream == null) {
	    	inputStream = resourceIndex != null? resourceIndex.openEntry(name) : null;
	    }
	    try {
		    if (inputStream != null && isCompressed(name)) {
		    	inputStream = bufferStream(new GZIPInputStream(inputStream));
		    }
		    return inputStream;
	    } catch (Exception e) {
	    	return null;
		}
	}
	
    /**
     * Unlisted resources get 1000, which passes the `<= localVersion` test in `open` whenever
     * `localVersion` is at least 1000.
     */
    public static int getVersion(String resource) {
    	Integer ver = (Integer) resourceVersions.get(resource);
    	return ver == null? 1000 : ver;
    }

    /**
     * Builds `<dir><version>/<name>`, where the directory depends on the suffix. For example,
     * "map.out" listed at 1002 gives "out/1002/map.out", and an unlisted "a.png" gives
     * "comm/1000/a.png".
     */
    public static String getOutlinePath(String resource) {
    	String path = resource.endsWith(".out")? "out/" : resource.endsWith(".ie")? assetDirectory : "comm/";
    	Integer ver = (Integer) resourceVersions.get(resource);
    	if (ver == null) ver = 1000;
    	return path +ver+ "/" +resource;
    }

	/**
	 * Leaves `storageRoot`, `assets` and `localVersion` in place. Afterwards `hasResource` is
	 * false and `openStream` returns null until `loadOutlines` runs again.
	 */
	public static void destroy() {
		System.out.println("AdaIO destroy");
    	resourceVersions.clear();
    	resourceIndex = null;
    	updateIndex = null;
    	remapTable = null;
    }
	
	// Unless the name is a plain file, empties the directory by deleting and recreating it.
	public static void ensureDirectory(String name) {
		File outFile = new File(storageRoot + name);
		if (outFile.isFile())
			return;
		deleteRecursive(outFile);
		outFile.mkdirs();
	}
	public static boolean hasResource(String resource) {
    	return resourceIndex != null && resourceIndex.findEntry(resource) >= 0 || updateIndex != null && updateIndex.findEntry(resource) >= 0;
    }

	public static void deleteFile(String name) {
		File file = new File(storageRoot + name);
		file.delete();
	}

	/**
	 * Names with these suffixes are stored gzip-compressed in the packed indexes. Only
	 * `openStream` decompresses them; patch, downloaded and asset files are returned raw.
	 */
	public static boolean isCompressed(String name) {
		if (name.endsWith(".csv")) return true;
		if (name.endsWith(".ce")) return true;
		if (name.endsWith(".ee")) return true;
		if (name.endsWith(".te")) return true;
		if (name.endsWith(".cs")) return true;
		return false;
	}

	public static boolean fileExists(String name) {
		File file = new File(storageRoot + name);
		return file.exists();
	}

	public static AssetManager getAssets() {
		return assets;
	}
	
	public static String getAssetBasePath(){
	    return assetBasePath;
	}
	
	public static String getStoragePath() {
		return storageRoot;
	}
	
	/**
	 * Returns null instead of throwing when the file is missing or unreadable.
	 */
	public static InputStream openFile(String name) {
	    try {
            return new FileInputStream(storageRoot + name);
        } catch (Exception e) {
            return null;
        }
	}
	
	public static int getMode(){
	    return mode;
	}
	/**
	 * Tries the patch file, then the downloaded versioned copy if an index lists the name, then
	 * the asset if its version is not newer than `localVersion`, and finally the packed indexes.
	 * It may return null.
	 */
	public static InputStream open(String name) {
		if (patchEnabled && fileExists("patch/"+ name)) {
			return openFile("patch/" + name);
		}
		if (hasResource(name)) {
			InputStream stream = openFile(getOutlinePath(name));
			if (stream != null) return stream;
		}
		try {
			// A missing asset throws and falls through to the packed indexes.
			if (getVersion(name) <= localVersion) 
				return assets.open(resolveName(name));
		} catch (Exception e) {
			;
		}
		return openStream(name);
    }
	/**
	 * Resets mode 0 state from the activity, chooses the storage root, creates it together with
	 * its `patch` subdirectory, and reloads all tables.
	 */
	public static void initialize(Activity activity) {
		System.out.println("AdaIO initialize");
		mode = 0;
		assets = activity.getAssets();
		localVersion = 1000;
		useAssetBase = false;
		resourceVersions.clear();
		if (remapTable != null) remapTable.clear();
        
        // The string resource `app_name_en` names the storage subdirectory.
        String appName = activity.getString(activity.getResources().getIdentifier("app_name_en", "string", activity.getPackageName()));
        // Apps targeting below Android M use a folder on shared external storage; others use the
        // app-specific external files directory.
        if (activity.getApplicationInfo().targetSdkVersion < VERSION_CODES.M) {
        	storageRoot = Environment.getExternalStorageDirectory() + "/"+ appName +"/";
        } else {
        	storageRoot = activity.getExternalFilesDir(appName).getAbsolutePath() +"/";
        }
        try {
        	ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        	if (activityInfo != null) {
        		Bundle info = activityInfo.metaData;
        		// Debug meta-data can redirect the storage root to an explicit path or to a folder
        		// under `Download`. Lookup errors keep the earlier choice.
        		if (info != null && info.getInt("runtime.mode") == 0 && info.getBoolean("runtime.standalone.debug")) {
        			String patchPath = info.getString("runtime.standalone.patch.path");
        			if (patchPath == null) {
        				storageRoot = Environment.getExternalStorageDirectory() + "/Download/"+ appName +"/";
        			} else {
        				storageRoot = patchPath.endsWith("/")? patchPath : patchPath + "/";
        			}
        		}
        	}
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
		try {
			File dir = new File(storageRoot);
			if (!dir.exists()) dir.mkdirs();
		} catch (Exception e) {
            e.printStackTrace(System.err);
		}
		try {
			File patch = new File(storageRoot + "patch");
			if (!patch.exists()) patch.mkdirs();
		} catch (Exception e) {
            e.printStackTrace(System.err);
		}
        // Order matters: `loadOutlines` reads the `resource.out` and `update.out` versions and
        // `localVersion`, which `loadVersions` sets.
        loadVersions();
        loadOutlines();
        loadRemap();
    }

	/**
	 * Mode 1 variant with caller-supplied asset base and storage paths. Here `activity` may be
	 * null, in which case the previous `AssetManager` is kept.
	 */
	public static void initializeWithPaths(Activity activity, String assetPath, String path){
	    System.out.println("AdaIO initialize: assetPath:"+ assetPath +", path:"+ path +", has activity:"+ (activity != null? 1 : 0));
	    // The whole reset runs under the object from `GameSurfaceView.getPaintLocker()`, so code
	    // synchronizing on it never sees a half-reset state.
	    synchronized (GameSurfaceView.getPaintLocker()) {
    		if (activity != null) assets = activity.getAssets();
            mode = 1;
            useAssetBase = assetPath != null;
            if (useAssetBase) {
            	// A slash is appended to non-empty paths lacking one, so "data" becomes "data/",
            	// while "" stays "" with the mode still enabled.
            	assetBasePath = assetPath.length() == 0 || assetPath.endsWith("/")? assetPath : assetPath + "/";
            } else {
            	assetBasePath = "";
            }
            localVersion = 1000;
            resourceVersions.clear();
            if (remapTable != null) remapTable.clear();
            // A null path gives an empty root, so storage files resolve against the process
            // working directory.
            if (path == null) {
            	storageRoot = "";
            } else {
            	storageRoot = path.length() == 0 || path.endsWith("/")? path : path + "/";
            }
            try {
    			File dir = new File(storageRoot);
    			if (!dir.exists()) dir.mkdirs();
    		} catch (Exception e) {
                e.printStackTrace(System.err);
    		}
            try {
    			File patch = new File(storageRoot + "patch");
    			if (!patch.exists()) patch.mkdirs();
    		} catch (Exception e) {
                e.printStackTrace(System.err);
    		}
            loadVersions();
            loadOutlines();
            loadRemap();
        }
	}

	/**
	 * Reads the `remap` asset: an int count followed by that many pairs of modified-UTF strings
	 * (original, remapped). Any failure, including a partial read, leaves the table null.
	 */
	public static void loadRemap(){
    	remapTable = null;
    	try {
    	    String remapPath = useAssetBase? assetBasePath + "remap" : "remap";
    		DataInputStream dataInputStream = new DataInputStream(assets.open(remapPath));
    		remapTable = new BoundedMap(10240);
    		int entryCount = dataInputStream.readInt();
    		for (int i = 0; i < entryCount; i ++) {
    			String original = dataInputStream.readUTF();
    			String remapped = dataInputStream.readUTF();
    			remapTable.put(original, remapped);
    		}
    		dataInputStream.close();
    	} catch (Exception e) {
    		remapTable = null;
    	}
    }

    /**
     * For each index, the downloaded copy under `out/<ver>/` is used only when its listed version
     * is newer than `localVersion`; otherwise the asset copy is used. A failure nulls only that
     * index.
     */
    public static void loadOutlines(){

        InputStream inputStream;
        System.out.println("ready to load outlines");
        resourceIndex = null;
        updateIndex = null;
        try {
        	Integer ver = (Integer) resourceVersions.get("resource.out");
        	if (ver != null && ver > localVersion) {
        		String path = "out/"+ ver +"/resource.out";
        		System.out.println(String.format("load Resource:%s version:%s",path, ver.toString()));
        		inputStream = openFile(path);
        	} else {
        		String path = useAssetBase? assetBasePath + "resource.out" : "resource.out";
                System.out.println(String.format("load Resource:%s",path));
        		inputStream = assets.open(path);
        	}
            resourceIndex = new HashIndex(new DataInputStream(new BufferedInputStream(inputStream)));
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
            resourceIndex = null;
        }
        try {
        	Integer ver = (Integer) resourceVersions.get("update.out");
        	if (ver != null && ver > localVersion) {
        		String path = "out/"+ ver +"/update.out";
        		System.out.println(String.format("load Update:%s version:%s", path, ver.toString()));
        		inputStream = openFile(path);
        	} else {
        		String path = useAssetBase? assetBasePath + "update.out" : "update.out";
                System.out.println(String.format("load Update:%s", path));
        		inputStream = assets.open(path);
        	}
            updateIndex = new HashIndex(new DataInputStream(new BufferedInputStream(inputStream)));
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
            updateIndex = null;
        }
    }

    /**
     * `version.json` in storage is an object whose keys are version numbers and whose values are
     * arrays of resource paths. For example, {"1002":["a.png"]} maps "a.png" to 1002. A parse
     * error empties the whole table.
     */
    public static void loadVersions() {
        resourceVersions.clear();
        try {
    		InputStream inputStream = openFile("version.json");
    		JsonObject versions = (JsonObject) JsonValues.parse(new InputStreamReader(inputStream, "UTF-8"));
    		for (Object item : versions.getAttributes().entrySet()) {
    		    Map.Entry entry = (Map.Entry) item;
    		    JsonReader paths = (JsonReader) entry.getValue();
    		    String ver = (String) entry.getKey();
    			// The `version` key is not a number and is skipped, so `new Integer` does not
    			// throw on it.
    			if (ver.equals("version")) continue;
    			Integer verId = new Integer(ver);
    			for (int i = 0, j = paths.size(); i < j; i ++) {
    				String path = paths.get(i).asString();
    				resourceVersions.put(path, verId);
    			}
    		}
    	} catch (Exception e) {
            e.printStackTrace(System.err);
    		resourceVersions.clear();
    	}
        // The asset `version` text is parsed as an integer. On failure `localVersion` keeps its
        // previous value.
        try {
			String verFile = useAssetBase? assetBasePath + "version" : "version";
            InputStream inputStream = assets.open(verFile);
            byte[] verBuffer = new byte[inputStream.available()];
            inputStream.read(verBuffer);
            inputStream.close();
            String ver = new String(verBuffer).trim();
            localVersion = Integer.parseInt(ver);
            System.out.println("localVer:" + localVersion);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

	/**
	 * Checks the same sources as `open`, without reading data. With `checkMemory` true, an index
	 * entry alone is enough; otherwise the downloaded versioned file must also exist.
	 */
	public static boolean isAvailable(String resource, boolean checkMemory) {
		if (patchEnabled && fileExists("patch/"+ resource)) return true;
		if (getVersion(resource) <= localVersion) {
			try {
				InputStream inputStream =assets.open(resolveName(resource));
				inputStream.close();
			    return true;
			} catch (Exception e) {
				;
			}
		}
		return hasResource(resource) && (checkMemory || fileExists(getOutlinePath(resource)));
	}

	/**
	 * Synchronized on the class so concurrent writes do not interleave. Parent directories are
	 * created under the storage root, and errors are printed and swallowed.
	 */
	public synchronized static void writeFile(String file, byte[] buffer) {
		try{
			int pos = file.lastIndexOf("/");
			if(pos>=0){
				String dirPath = file.substring(0, pos);
				File dir = new File(storageRoot+dirPath);
				if(!dir.exists()) dir.mkdirs();
			}
			OutputStream oStream = new FileOutputStream(storageRoot+file);
			oStream.write(buffer);
			oStream.close();
		}
		catch(Exception e){
			e.printStackTrace(System.out);
		}
	}

	// Index of entries sorted by name hash, stored as triples (hash, offset, length), followed by the packed data.
	public static class HashIndex {

		public int[] offsets;
		public byte[] data;

		/**
		 * Layout: an int count n, then 3n ints, then everything remaining as the data block that
		 * the offsets point into.
		 */
		public HashIndex(DataInputStream inputStream) throws IOException {
			offsets = new int[inputStream.readInt() * 3];
			for (int i = 0; i < offsets.length; i ++) {
				offsets[i] = inputStream.readInt();
			}
			data = new byte[inputStream.available()];
			inputStream.readFully(data);
		}
		// Binary search on the hash; returns the position of the entry's offset, or -1.
		public int findEntry(String name) {
			int keyCode = name.hashCode();
			// The triples must be sorted ascending by signed hash, and only the hash is compared.
			// A match at k=2 gives h=6 and returns 7; `offsets[7]` is the start and `offsets[8]`
			// the length.
			int i = 0, j = offsets.length/3 - 1;
			while (i <= j) {
				int k = i +((j - i)>>1);
				int h = k *3;
				int hashCode = offsets[h];
				if (keyCode == hashCode) return h +1;
				if (keyCode > hashCode) i = k +1; else j = k -1;
			}
			return -1;
		}
		/**
		 * The returned stream reads directly from `data` without copying it.
		 */
		public InputStream openEntry(String name) {
			int offset = findEntry(name);
			if (offset >= 0) {
				InputStream ans = new ByteArrayInputStream(data, offsets[offset], offsets[offset+1]);
				return ans;
			}
			return null;
		}
	}
	
};
