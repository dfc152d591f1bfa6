/*
 * Reads a whole asset file into a byte array through the AssetManager, returning null when the
 * asset cannot be opened or read. A shared static date format is also declared here.
 */
package app.http;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

public abstract class AssetReader {
    public static byte[] readAssetBytes(Context context, String filename) {
        byte[] bytes = null;
        AssetManager am = context.getAssets();
        InputStream in = null;
        try {
            in = am.open(filename);
            if (in == null) {
                return bytes;
            }
            BufferedInputStream buffer = null;
            try {
                buffer = new BufferedInputStream(in);
                // The array length comes from available() before any bytes are read, and a single
                // read call fills it.
                int size = buffer.available();
                bytes = new byte[size];
                buffer.read(bytes);
            } catch (IOException ignored) {
                bytes = null;
            } finally {
                if (buffer != null) {
                    try {
                        buffer.close();
                    } catch (Exception ignored) {

                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    //定义一个日期格式
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

}
