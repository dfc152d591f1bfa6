/*
 * A persistent key/value store kept in one file under app storage. The whole map is
 * Java-serialized, gzipped, Base64-encoded and written to storage directory/folderName/fileName.
 * Every get, put or remove reloads the map from disk through loadMap and writes it back through
 * saveMap, so nothing is cached and each change rewrites the whole file. deserialize resolves only
 * a fixed list of map, string and boxed primitive classes. Plain helpers for reading and writing
 * arbitrary text files sit alongside.
 */
package app.sdk;

import android.os.Environment;
import android.util.Base64;

import app.game.DebugLog;
import app.game.SdkBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class RecordStore {
    /**
     * 保存文件记录的文件夹名
     */
    public static String folderName = "notes";
    /**
     * 保存文件记录的文件名
     */
    public static String fileName = "data.txt";

    /**
     * 记录文件: 存储目录/文件夹名/文件名
     */
    public static File getDataFile() {
        // With the defaults, the path ends in "notes/data.txt" under the directory from
        // getStorageDir.
        String parentFolderPath = getStorageDir() + File.separator + folderName;
        //文件路径
        String filePath = parentFolderPath + File.separator + fileName;
        // ensureFile creates missing folders and an empty file, and returns null if either step
        // fails.
        return ensureFile(filePath);
    }

    /**
     * 获取文件路径
     */
    public static File getFile(String filePath) {
        return ensureFile(filePath);
    }

    /**
     * Unlike ensureFile, this creates no parent folders and returns the File object even when
     * creation failed.
     */
    public static File createFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * 确保文件夹和文件存在,不存在就创建
     */
    public static File ensureFile(String filePath) {
        File file = new File(filePath);
        File parentFolder = file.getParentFile();
        // getParentFile is null for a bare file name, and then no folder is created.
        if (parentFolder != null && !parentFolder.exists()) {
            if (!parentFolder.mkdirs()) {
                DebugLog.info("\u521b\u5efa\u76ee\u5f55\u5931\u8d25: " + parentFolder.getAbsolutePath());
                return null;
            }
        }
        try {
            // The existence test comes first, so a file that already exists counts as success.
            if (!file.exists() && !file.createNewFile()) {
                DebugLog.info("\u521b\u5efa\u6587\u4ef6\u5931\u8d25: " + file.getAbsolutePath());
                return null;
            }
        } catch (IOException e) {
            DebugLog.info("\u521b\u5efa\u6587\u4ef6\u65f6\u53d1\u751f\u9519\u8bef:" + e);
            return null;
        }
        return file;
    }

    /**
     * 删除记录
     */
    public static void removeRecord(String name) {
        Map map = loadMap();
        // The file is rewritten only when the key was actually present.
        if (map.containsKey(name)) {
            map.remove(name);
            saveMap(map);
        }
    }

    /**
     * 获取存储目录
     **/
    public static String getStorageDir() {
        // Requires SdkBridge.currentActivity to be set. Apps targeting below 23 use the shared
        // external storage root; others use the app's own external files directory.
        int sdkVersion = SdkBridge.currentActivity.getApplicationInfo().targetSdkVersion;
        // 获取存储路径
        String path;
        if (sdkVersion < 23) {
            path = Environment.getExternalStorageDirectory().getPath();
        } else {
            path = SdkBridge.currentActivity.getExternalFilesDir(null).getPath();
        }
        return path;
    }

    /**
     * 配置 保存文件的文件夹 和 保存记录的文件
     *
     * @param folderName 保存文件的文件夹
     * @param fileName   保存记录的文件
     */
    public static void configure(String folderName, String fileName) {
        RecordStore.folderName = folderName;
        RecordStore.fileName = fileName;
    }

    /**
     * 把任意对象 压缩后序列化为 String
     */
    public static String serialize(Object object) {
        // The 64 KB size only sets the initial buffer; the stream grows as needed.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(65536);
             GZIPOutputStream gzipOut = new GZIPOutputStream(bos);
             ObjectOutputStream oos = new ObjectOutputStream(gzipOut)) {
            oos.writeObject(object);
            // Closing here finishes the gzip trailer before the bytes are read, so the Base64 text
            // holds a complete stream; the later automatic close does nothing more.
            oos.close();
            byte[] byteArray = bos.toByteArray();
            // DEFAULT adds line breaks to the Base64 text, and deserialize decodes with the same
            // flag.
            return new String(Base64.encode(byteArray, Base64.DEFAULT), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 读取全部记录
     */
    public static String readData() {
        return readFile(getDataFile());
    }

    /**
     * 读取 文件内容
     */
    public static String readFile(File file) {
        if (file == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            // 直接定义缓冲区
            byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
            // 将缓冲区转化为字符串
            sb.append(new String(buffer, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static String readPath(String path) {
        return readFile(getFile(path));
    }

    /**
     * 通过键读取记录
     */
    public static String getRecord(String key) {
        // A missing key gives null; stored values are cast to String.
        return (String) loadMap().get(key);
    }

    public static String readText(String path) {
        return readPath(path);
    }

    /**
     * 加载所有记录
     */
    public static Map getRecords() {
        return loadMap();
    }

    /**
     * 加载所有记录
     */
    public static Map loadMap() {
        Map recordMap;
        String jsonData = readData();
        try {
            // A fresh empty file gives an empty map. Any decode failure, including a class that is
            // not allowed, also gives an empty map, and the next save then replaces the old
            // contents.
            if (jsonData.isEmpty()) {
                recordMap = new HashMap();
            } else {
                recordMap = (Map) deserialize(jsonData);
            }
        } catch (Exception e) {
            recordMap = new HashMap();
        }
        return recordMap;
    }

    /**
     * 保存记录
     */
    public static void saveData(String recordData) {
        DebugLog.info("saveFileRecord: " + recordData);
        // The raw string replaces the serialized map, so loadMap will read whatever this text
        // decodes to.
        writeData(recordData);
    }

    /**
     * 保存记录
     */
    public static void putRecord(String name, String record) {
        DebugLog.info("saveFileRecord: " + record);
        Map recordMap = loadMap();
        recordMap.put(name, record);
        saveMap(recordMap);
    }


    public static void saveMap(Map recordMap) {
        // A null map is ignored and leaves the file unchanged.
        if (recordMap == null) {
            return;
        }
        DebugLog.info("\u5b58\u50a8\u8bb0\u5f55: " + recordMap);
        // 存储
        String jsonData = serialize(recordMap);
        writeData(jsonData);
    }

    /**
     * 反序列化 压缩后序列化的字符串
     *
     * @param data 压缩后序列化的数据
     * @return 反序列化得到的对象
     */
    public static Object deserialize(String data) {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(data.getBytes(), Base64.DEFAULT));
             GZIPInputStream gzipIn = new GZIPInputStream(bis);
             ObjectInputStream ois = new ObjectInputStream(gzipIn) {
                 @Override
                 protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                     // resolveClass runs for every class descriptor in the stream. A name outside
                     // the list aborts with InvalidClassException, which surfaces as
                     // RuntimeException, and loadMap turns that into an empty map.
                     if (!isRecordClass(desc.getName())) {
                         throw new InvalidClassException(desc.getName(), "unexpected class in record data");
                     }
                     return super.resolveClass(desc);
                 }
             }) {
            return ois.readObject(); // 反序列化数据
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 记录数据中允许出现的类型
     */
    private static boolean isRecordClass(String className) {
        // Names must match exactly: "[Ljava.lang.String;" is the String array name, and other
        // Number types such as BigDecimal are rejected.
        String[] allowed = {
                "java.util.HashMap", "java.util.LinkedHashMap", "java.util.Hashtable",
                "java.lang.String", "[Ljava.lang.String;", "java.lang.Number",
                "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte",
                "java.lang.Double", "java.lang.Float", "java.lang.Boolean", "java.lang.Character"
        };
        for (String name : allowed) {
            if (name.equals(className)) {
                return true;
            }
        }
        return false;
    }

    public static void writeData(String jsonData) {
        File dataFile = getDataFile();
        // If the data file cannot be created, nothing is written and no error is raised.
        if (dataFile == null) {
            return;
        }
        // FileOutputStream truncates, so each write replaces the whole file.
        try (FileOutputStream fos = new FileOutputStream(dataFile)) {
            fos.write(jsonData.getBytes());
        } catch (IOException e) {
            DebugLog.info("\u5199\u5165\u6587\u4ef6\u65f6\u53d1\u751f\u9519\u8bef:" + e);
        }
    }

    /**
     * 写入内容到指定的的文件
     */
    public static boolean writeFile(String content, String dstPath) {
        try {
            // No parent folders are created; if one is missing, opening the stream throws and
            // false is returned. Content uses the platform default charset and replaces any
            // existing content.
            File dstFile = createFile(dstPath);
            if (dstFile == null) {
                return false;
            }

            FileOutputStream outStream = new FileOutputStream(dstFile);
            outStream.write(content.getBytes());
            outStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
