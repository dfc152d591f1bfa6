/*
 * Reads bundled assets, and files under KibiApplication.storagePath, as bytes or text, and can
 * parse that text into Gson JsonElement or Attributes trees. getByPath and setByPath walk those
 * trees by a path of keys. Each asset and file reader builds its path as resRoot and fileName
 * joined by a slash, and returns null for a blank file name or a read that yields nothing. Small
 * helpers join paths, merge maps, estimate text width and parse colors.
 */
package app.support.log;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;

import com.belvivo.kibistore.KibiApplication;

import json.Attributes;
import json.JsonArray;
import json.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Map;

import com.google.gson.JsonElement;

public abstract class ResourceUtil {
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String joinPath(String a, String b)
    {
        // At most one slash is trimmed from each side before one is put between them, so
        // joinPath("a/", "/b") gives "a/b" but "a//" and "b" give "a//b". A null part throws
        // NullPointerException.
        if (a.endsWith("/")) {
            a = a.substring(0, a.length() - 1);
        }
        if (b.startsWith("/")) {
            b = b.substring(1);
        }
        a = a + "/";
        return a + b;
    }

    public static void mergeMissingKeys(Attributes a, Attributes b)
    {
        if (a == null) {
            return;
        }
        // Copies each entry of a whose key b lacks, so b's existing values win: merging a
        // {x:1,y:2} into b {x:9} leaves b as {x:9,y:2}. A null a does nothing, but b must not be
        // null.
        for (Map.Entry<String, Object> entry1 : a.entrySet())
        {
            if (!b.containsKey(entry1.getKey())) {
                b.put(entry1.getKey(), entry1.getValue());
            }
        }
    }

    public static byte[] readAssetBytes(Context context, String filePath) {
        byte[] buffer = null;
        InputStream in = null;
        BufferedInputStream bin = null;
        AssetManager am = context.getAssets();
        try {
            in = am.open(filePath);
        } catch (IOException e) {
            // A missing asset prints the stack trace and gives null.
            e.printStackTrace();
            return null;
        }
        if(in == null){
            return null;
        }
        try {
            bin = new BufferedInputStream(in);
            // The buffer is sized from available() and filled with a single read call.
            int size = bin.available();
            buffer = new byte[size];
            bin.read(buffer);
            return buffer;
        }catch(IOException e){
            // a failed read yields null without logging
            return null;
        }finally{
            if(bin != null){
                try{
                    bin.close();
                }catch(Exception e){
                    // closing quietly
                }
            }
        }
    }

    /**
     * Keys are parsed as int indexes at JsonArray levels. A non-numeric key there throws
     * NumberFormatException. The walk stops at the first non-container and returns that value, not
     * null.
     */
    public static Object getByPath(Object current, JsonArray path)
    {
        // Each path element is read as a String, so a non-String element throws
        // ClassCastException. For {a:[{b:7}]} and path ["a","0","b"], the walk takes key a, then
        // index 0, then key b, and returns 7. A missing key gives null, which then stops the walk.
        for (String key : (Iterable<String>) (Iterable<?>) path) {
            if (current instanceof JsonArray) {
                current = ((JsonArray) current).get(Integer.parseInt(key));
            } else if (current instanceof Attributes) {
                current = ((Attributes) current).get(key);
            } else {
                break;
            }
        }
        return current;
    }

    public static JsonElement readAssetParsed(Context context, String resRoot, String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            return null;
        }
        String filePath = resRoot + "/" + fileName;
        byte[] buf = readAssetBytes(context, filePath);
        if (buf == null) {
            return null;
        }
        // Bytes are decoded with the platform default charset, and malformed JSON makes
        // parseString throw.
        return com.google.gson.JsonParser.parseString(new String(buf));
    }

    public static Attributes readAssetJsonObject(Context context, String resRoot, String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            return null;
        }
        String filePath = resRoot + "/" + fileName;
        byte[] buf = readAssetBytes(context, filePath);
        if (buf == null) {
            return null;
        }
        // Same lookup as readAssetParsed, but the text is parsed into an Attributes tree.
        return JsonParser.parseAttributes(new String(buf));
    }

    public static String readAssetText(Context context, String resRoot, String fileName) {
        if (fileName == null || fileName.trim().equals("")){
            return null;
        }
        String filePath = resRoot + "/" + fileName;
        byte[] buf = readAssetBytes(context, filePath);
        if (buf == null) {
            return null;
        } else {
            return new String(buf);
        }
    }

    public static int measureTextWidth(String text, int textSize) {
        int w = 0;
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            // Characters below 0x7f count as textSize times 0.6 rounded up, and all others count
            // as the full size. "ab中" at size 10 gives 6 + 6 + 10 = 22, and a character stored as
            // a surrogate pair counts twice.
            if (ch < 0x7f) {
                w += Math.ceil(textSize * 0.6);
            }
            else {
                w += textSize;
            }
        }
        return w;
    }

    public static int parseColor(String hexColor) {
        if (hexColor == null) {
            hexColor = "#000000";
        }
        // Every "0x" and "#" is removed and a single "#" is put back, so "0xFF0000", "#FF0000" and
        // "FF0000" parse alike. Null becomes black, and text Color.parseColor rejects throws
        // IllegalArgumentException.
        hexColor = hexColor.replace("0x", "");
        hexColor = hexColor.replace("#", "");
        int color = Color.parseColor("#" + hexColor);
        return color;
    }

    /**
     *
     * @return file content
     */
    public static String readFileText(String fileRelativePath) {
        // The path is relative to KibiApplication.storagePath; a missing file gives null.
        String filePath = joinPath(KibiApplication.storagePath, fileRelativePath);
        File file = new File(filePath);
        StringBuilder sb = new StringBuilder();
        if (!file.exists()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String tempString;
            while ((tempString = reader.readLine()) != null) {
                // Every line, the last one included, gets a trailing \n, so "a\r\nb" reads back as
                // "a\nb\n".
                sb.append(tempString);
                sb.append("\n");
            }
        } catch (IOException e) {
            // A read error is printed and the text read so far is returned.
            e.printStackTrace();
        }

        String ret = sb.toString();
        return ret;
    }

    public static JsonElement readFileParsed(String resRoot, String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            return null;
        }
        // readFileText adds storagePath in front, so resRoot "cfg" with "a.json" reads
        // storagePath/cfg/a.json.
        String filePath = resRoot + "/" + fileName;
        String t = readFileText(filePath);
        if (t == null) {
            return null;
        }
        return com.google.gson.JsonParser.parseString(t);
    }

    public static Attributes readFileJsonObject(String resRoot, String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            return null;
        }
        String filePath = resRoot + "/" + fileName;
        String t = readFileText(filePath);
        if (t == null) {
            return null;
        }
        return JsonParser.parseAttributes(t);
    }

    /**
     * Missing intermediate levels are created: Attributes when the next key is a String, otherwise JsonArray.
     * An Integer index at or beyond the current size throws, because lists are never grown here.
     */
    public static void setByPath(Object current, JsonArray path, Object value) {
        int i = 0;
        // Every key except the last one chooses the container to descend into; the last key is
        // applied separately below.
        for (i = 0; i < path.size() - 1; ++i) {
            Object key = path.get(i);
            if (key instanceof String) {
                // A String key needs current to be Attributes, otherwise the cast throws
                // ClassCastException.
                Object found = ((Attributes) current).get((String) key);
                if (found == null) {
                    Object next = path.get(i + 1);
                    if (next instanceof String) {
                        found = new Attributes();
                    } else {
                        found = new JsonArray();
                    }
                    ((Attributes) current).put((String) key, found);
                }
                current = found;
            }
            else if (key instanceof Integer) {
                Object found = ((JsonArray)current).get((int)key);
                if (found != null) {
                    current = found;
                }
                else {
                    if (((JsonArray)current).size() <= (int)key) {
                        throw  new RuntimeException("setChild error "+path);
                    }
                    Object next = path.get(i + 1);
                    if (next instanceof String) {
                        found = new Attributes();
                    } else {
                        found = new JsonArray();
                    }
                    ((JsonArray)current).set((int)key, found);
                    current = found;
                }

            }
            else {
                // A key that is neither String nor Integer ends the descent early, and the last
                // key is then applied to the container reached so far.
                break;
            }
        }
        // On {} with path ["a","b"] and value 5, "a" is missing and the next key is a String, so a
        // new Attributes goes under "a" and b is set in it, giving {a:{b:5}}.
        Object key = path.get(path.size() - 1);
        // A final key that is neither String nor Integer sets nothing.
        if (key instanceof String)
        {
            ((Attributes) current).put((String) key, value);
        }
        else if (key instanceof Integer)
        {
            if (((JsonArray)current).size() <= (int)key) {
                throw  new RuntimeException("setChild error "+path);
            }
            ((JsonArray)current).set((int)key,value);
        }
    }
}
