/*
 * Keeps text files in the app's external files directory in Base64 form. writeExternalFile encodes
 * before writing and readExternalFile decodes after reading, so a file must be written and read
 * through this pair. loadOrCreate builds on both to hold JSON content, writing a default on first
 * use. Each method needs KibiApplication.appState.context to be set; while it is null, reads give
 * null and writes give false.
 */
package app.support.log;

import android.content.Context;
import android.util.Base64;

import com.belvivo.kibistore.KibiApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jsvalue.JsonReader;
import jsvalue.JsonValues;

public abstract class ExternalFileStore {
    public static String readExternalFile(String fileName) {
        Context context = KibiApplication.appState.context;
        if (context == null) {
            return null;
        }
        File externalFilesDir = context.getExternalFilesDir("");
        String path = externalFilesDir.getAbsolutePath();
        File targetFile = new File(path + "/" + fileName);
        if (!targetFile.exists()) {
            return null;
        }
        StringBuilder content = new StringBuilder();
        try (FileInputStream fis = new FileInputStream(targetFile)) {
            int ch;
            // Each byte becomes one char. Base64 output is plain ASCII, so this rebuilds the
            // encoded text exactly.
            while ((ch = fis.read()) != -1) {
                content.append((char) ch);
            }
        } catch (IOException e) {
            // A read error keeps whatever was read so far, and that partial text is still decoded
            // below.
            e.printStackTrace();
        }
        // Base64解码
        byte[] b = Base64.decode(content.toString(), Base64.DEFAULT);
        // The bytes are decoded with the platform default charset, which is the same one getBytes
        // uses in writeExternalFile.
        return new  String(b);
    }

    public static void saveDefault(String fileName, JsonReader defaultContent)
    {
        // The default is stored in its toString form, which loadOrCreate later parses back with
        // JsonValues.parse.
        writeExternalFile(fileName, defaultContent.toString());
    }

    /**
     * A missing file is written with the default, and that same instance is returned; a failed
     * write is ignored. The cast fails if the stored content does not parse to a JsonReader.
     */
    public static JsonReader loadOrCreate(String fileName, JsonReader defaultContent) {
        String content = readExternalFile(fileName);
        if (content == null) {
            // 文件不存在，保存默认内容并返回
            saveDefault(fileName, defaultContent);
            return defaultContent;
        } else {
            // 文件存在，解析内容
            return (JsonReader) JsonValues.parse(content);

        }
    }

    public static boolean writeExternalFile(String fileName, String content) {
        Context context = KibiApplication.appState.context;
        if (context == null) {
            return false;
        }
        File externalFilesDir = context.getExternalFilesDir("");
        String path = externalFilesDir.getAbsolutePath();
        // The file name is appended after a slash. A name with subfolders needs those folders to
        // exist, otherwise opening the stream fails and false is returned.
        File targetFile = new File(path + "/" + fileName);

        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
            // 转换为Base64字节数组
            byte[] base64Bytes = Base64.encode(content.getBytes(), Base64.DEFAULT);
            // 写入文件
            fos.write(base64Bytes);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
