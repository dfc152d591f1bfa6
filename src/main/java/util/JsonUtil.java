/*
 * Converts Gson trees into the script runtime's values and gathers small file and process helpers.
 * parseJson and loadJsonFile turn text into a JsonElement and hand it to jsonObjectToValue or
 * jsonArrayToValue, which recurse through nested objects and arrays and pass leaves to
 * jsonPrimitiveToValue. The other methods decompress gzip data into a temporary resource, launch a
 * file opener on Windows through a built command line, and produce random identifiers.
 */
package util;

import app.ResourceLoader;
import app.render.ScriptValue;
import app.script.table.BoundedMap;
import app.script.table.ObjectList;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public abstract class JsonUtil {

    /**
     * Each entry becomes a string-keyed map entry; exactly one of the four kind checks matches a
     * Gson element, so each entry is put once.
     */
    public static ScriptValue jsonObjectToValue(JsonObject rec){
        Iterator ei = rec.entrySet().iterator();
        BoundedMap map = new BoundedMap();

        while (ei.hasNext()) {
            Map.Entry entry = (Map.Entry) ei.next();
            ScriptValue key = new ScriptValue((String) entry.getKey());
            JsonElement val = (JsonElement) entry.getValue();
            if (val.isJsonObject()) {
                ScriptValue j2map = jsonObjectToValue(val.getAsJsonObject());
                map.put(key, j2map);

            }
            if (val.isJsonArray()) {
                JsonArray eachJsonElem = val.getAsJsonArray();
                ScriptValue j2arr = jsonArrayToValue(eachJsonElem);
                map.put(key, j2arr);
            }
            if (val.isJsonNull()) {
                ScriptValue j2Null = new ScriptValue();
                map.put(key, j2Null);
            }
            if (val.isJsonPrimitive()) {
                ScriptValue j2Primitive = jsonPrimitiveToValue(val.getAsJsonPrimitive());
                map.put(key, j2Primitive);
            }
        }
        return new ScriptValue(map);
    }

    /**
     * Same dispatch as jsonObjectToValue, keeping array order; JSON nulls become empty values
     * rather than being skipped.
     */
    public static ScriptValue jsonArrayToValue(JsonArray arr) {
        ObjectList list = new ObjectList();
        for (int i = 0; i < arr.size(); i++) {
            JsonElement val = arr.get(i);
            if (val.isJsonObject()) {
                ScriptValue j2map = jsonObjectToValue(val.getAsJsonObject());
                list.add(j2map);

            }
            if (val.isJsonArray()) {
                JsonArray eachJsonElem = val.getAsJsonArray();
                ScriptValue j2arr = jsonArrayToValue(eachJsonElem);
                list.add(j2arr);
            }
            if (val.isJsonNull()) {
                ScriptValue j2Null = new ScriptValue();
                list.add(j2Null);
            }
            if (val.isJsonPrimitive()) {
                ScriptValue j2Primitive = jsonPrimitiveToValue(val.getAsJsonPrimitive());
                list.add(j2Primitive);
            }
        }

        return new ScriptValue(list);
    }

    public static ScriptValue jsonPrimitiveToValue(JsonPrimitive prim){
        if(prim.isBoolean()){
            return new ScriptValue(prim.getAsBoolean());
        }
        if(prim.isNumber()){
            double dou = prim.getAsDouble() ;
            // Whole numbers strictly inside the int range become ints, whole numbers at or past
            // either limit stay doubles, and fractions become floats. Example: 3.0 gives int 3,
            // 3e10 and 2147483647 give doubles, and 2.5 gives float 2.5.
            if(Math.floor(dou) == dou){
                if(dou >= Integer.MAX_VALUE || dou <= Integer.MIN_VALUE){
                    return new ScriptValue(dou);
                }else{
                    int in = (int)dou;
                    return new ScriptValue(in);
                }
            }else{
                // Narrowing to float keeps about seven significant digits, so a value such as
                // 0.1234567891 comes back rounded.
                float fl = (float)dou;
                return new ScriptValue(fl);
            }
        }
        if(prim.isString()){
            return new ScriptValue(prim.getAsString());
        }
        return new ScriptValue();
    }

    public static byte[] gunzip(byte[] gzip) {
        // Null or empty input gives null; otherwise a decompression error is printed and whatever
        // was decompressed before it is returned.
        if (gzip == null || gzip.length == 0) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayInputStream bais = new ByteArrayInputStream(gzip);
        try {
            GZIPInputStream gin = new GZIPInputStream(bais);
            int size = -1;
            byte[] b = new byte[256];
            // read returns -1 at the end of the stream, and chunks of up to 256 bytes are appended
            // until then.
            while ((size = gin.read(b)) >= 0) {
                baos.write(b, 0, size);
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return baos.toByteArray();
    }

    public static String writeGzipTemp(byte[] gzipBytes, String path) {
        final String TEMP_FILE_NAME = "temporary.gzip";
        try {
            // The temporary name is fixed, so each call replaces the previous file; the returned
            // name refers to the decompressed bytes, and null means an exception was caught.
            ResourceLoader.deleteFile(TEMP_FILE_NAME);
            byte[] buf = gunzip(gzipBytes);
            ResourceLoader.writeFile(TEMP_FILE_NAME, buf);
            return TEMP_FILE_NAME;
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return null;
    }

    public static boolean openFile(String fileName) {
        if (isWindows()) {
            // On other systems nothing is launched and false is returned.
            return startProcess("cmd", " /c start %s ", fileName);
        } else return false;
    }

    public static boolean startProcess(String cmd, String param, String path) {
        String[] command = buildCommand(cmd, param, path);
        boolean running = false;
        try {
            Process pro = Runtime.getRuntime().exec(command);
            if (pro == null) return false;
            try {
                // throws while the process is still running
                pro.exitValue();
            } catch (IllegalThreadStateException e) {
                // True only if the process had not exited when checked; one that had already
                // finished, with any exit code, or a launch error gives false.
                running = true;
            }
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
        return running;
    }

    public static boolean isWindows() {
        String osName = System.getProperty("os.name");
        // Case-insensitive substring match on the os.name system property.
        return osName.toLowerCase().contains("win");
    }

    public static String[] buildCommand(String cmd, String param, String path) {

        List<String> command = new ArrayList<String>();
        //cmd
        command.add(cmd);

        //parameters
        if (param != null){
            // Each space-separated piece is passed through String.format with path, so %s takes
            // the path, and then trimmed. Trace for " /c start %s ": split gives an empty piece,
            // /c, start and %s (the trailing empty piece is dropped), so the command is cmd, an
            // empty argument, /c, start and the file name.
            String[] args = param.split(" ");
            for (String arg : args)
                command.add(String.format(arg, path).trim());
        }

        return command.toArray(new String[command.size()]);
    }

    public static String randomId(){
        // A random UUID's 36-character text minus its four dashes, giving 32 hex digits.
        return UUID.randomUUID().toString().replace("-","");
    }


    public static ScriptValue parseJson(String content) {
        JsonElement value = null;
        try {
            Gson jm = new Gson();
            value = (JsonElement) jm.fromJson(content, JsonElement.class);
            // Gson gives null for empty input, which is passed on as null rather than as an empty
            // value.
            if(value == null) return null;
            if (value.isJsonArray()) {
                JsonArray arr = value.getAsJsonArray();
                return jsonArrayToValue(arr);
            }
            // Any top-level value that is not an array is read as an object; a bare primitive
            // makes this throw, and like any parse error it ends with the empty value below.
            JsonObject jsonobj = value.getAsJsonObject();
            return  jsonObjectToValue(jsonobj);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return new ScriptValue();
    }


    public static ScriptValue loadJsonFile(String filename) {
        InputStream is = null;
        try {

            is = ResourceLoader.open(filename);
            byte[] buf = new byte[is.available()];
            is.read(buf);
            String text = new String(buf, "UTF-8");
            // A read failure gives null, while malformed JSON gives parseJson's empty value; the
            // stream is closed in both cases.
            return util.JsonUtil.parseJson(text);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
            }
        }
        return null;
    }
}
