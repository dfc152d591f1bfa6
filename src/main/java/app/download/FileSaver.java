/*
 * Creates directories and writes UTF-8 text files relative to KibiApplication.storagePath.
 */
package app.download;

import com.belvivo.kibistore.KibiApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.support.log.ResourceUtil;

/**
 * Writes text files under the hub's storage path.
 */
public abstract class FileSaver {

    /**
     * Makes the directory and its parents when missing; false when it can't be had.
     */
    public static boolean ensureDirectory(String path) {
        File dir = new File(path);
        // An existing regular file at path makes mkdirs fail, so this gives false.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean writeString(String relativePath, String text) {
        File file = new File(ResourceUtil.joinPath(KibiApplication.storagePath, relativePath));
        // The result is not checked: a parent that couldn't be made shows up as an IOException
        // below and yields false.
        file.getParentFile().mkdirs();
        // FileOutputStream truncates an existing file, so the text replaces its content; a null
        // text throws, and nothing catches it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
