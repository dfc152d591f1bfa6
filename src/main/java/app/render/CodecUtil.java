/*
 * Static helpers for the engine and its scripts, grouped by concern and sharing a few mutable
 * statics. frameCounter, flag, level and name are plain globals set by their setters; update
 * advances the counter each frame, and initialize resets both the counter and the opened-file log.
 * All random helpers draw from the single DeviceInfo generator, so the seed that setMode sets
 * governs every later draw. Screen and world conversions read matrices from RenderState and the
 * screen size from GameLoop, using its elements 2 and 3 as width and height.
 */
package app.render;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import app.ResourceLoader;
import app.convert.JsonConverter;
import app.engine.GameLoop;
import app.engine.RenderState;
import app.packet.PacketReader;
import app.script.table.IntList;
import app.script.table.Matrix4;
import app.script.table.ObjectList;
import app.script.table.Vector3;
import app.script.table.Vector4;
import app.terrain.Camera;
import util.BadWordFilter;
import util.DeviceInfo;

/**
 * The engine's helpers: file names of numbered resources, number text, the scripts' random numbers (the generator of util.DeviceInfo), screen and world
 * points, camera-facing matrices, the text of HTTP replies, and the notes of which files were opened.
 * decode and mixBytes stand for the engine's cipher of script files and keyed data, which is not known here: they
 * leave the bytes as they are (the shipped files are plain).
 */
public abstract class CodecUtil {
    /** Each opened resource and how it was opened: "full", "outline", or a track kind. */
    public static final Map<String, String> openedFiles = new LinkedHashMap<>();
    /**
     * Counts update calls since initialize; as an int it wraps after 2^31 frames.
     */
    public static int frameCounter;
    public static int flag;
    public static int level;
    public static String name = "";

    public static void initialize() {
        frameCounter = 0;
        openedFiles.clear();
    }

    public static void release() {
        openedFiles.clear();
    }

    /**
     * Once a frame.
     */
    public static void update() {
        frameCounter++;
    }

    public static int getCounter() {
        return frameCounter;
    }

    public static void setFlag(int value) {
        flag = value;
    }

    public static int getIndex() {
        return flag;
    }

    public static void setName(String value) {
        name = value;
    }

    public static void setLevel(int value) {
        level = value;
    }

    // ---- numbered resources: id 12 with ".we" is "0012.we"

    public static String toFileName(int id, String extension) {
        // %04d pads with zeros to four characters, sign included: -5 gives "-005", and 12345 keeps
        // all five digits.
        return String.format("%04d%s", id, extension);
    }

    // ---- notes of opened files

    public static synchronized void writeValue(String file, String how) {
        // A file opened again keeps its first place in the map's order but takes the new mode.
        openedFiles.put(file, how);
    }

    public static void touchFile(String file) {
        writeValue(file, "full");
    }

    public static void markOutline(String file) {
        writeValue(file, "outline");
    }

    /**
     * Milliseconds since midnight, for log lines.
     */
    public static int getTimeMillis() {
        // The remainder of epoch ms divided by one day, so midnight here is UTC; the result stays
        // below 86,400,000 and fits an int.
        return (int) (System.currentTimeMillis() % 86_400_000L);
    }

    // ---- numbers as text

    public static int digitCount(int value) {
        // The minus sign counts: -42 gives 3.
        return String.valueOf(value).length();
    }

    /**
     * {count, sign slot, digits of |value|}: 42 gives {2, 0, '4', '2'}.
     */
    public static char[] intToChars(int value) {
        // Widening to long before abs keeps Integer.MIN_VALUE positive, giving all ten of its
        // digits.
        String digits = String.valueOf(Math.abs((long) value));
        char[] out = new char[digits.length() + 2];
        // The count is stored as a char code, not a digit character: 42 stores char 2.
        out[0] = (char) digits.length();
        digits.getChars(0, digits.length(), out, 2);
        return out;
    }

    /**
     * {count, the characters of value}: -5 gives {2, '-', '5'}.
     */
    public static char[] charsOf(int value) {
        String text = String.valueOf(value);
        char[] out = new char[text.length() + 1];
        out[0] = (char) text.length();
        text.getChars(0, text.length(), out, 1);
        return out;
    }

    /**
     * The int in text[from, to); -1 when it is not a number.
     */
    public static int parseCode(String text, int from, int to) {
        try {
            // The end is clamped to the text and spaces are trimmed: ("ab 42x", 2, 5) reads " 42"
            // and gives 42. A bad range or a non-number gives -1, as does the text "-1" itself.
            return Integer.parseInt(text.substring(from, Math.min(to, text.length())).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * A number value with digits decimals (none for 0); other values as their text.
     */
    public static String formatValue(ScriptValue value, int digits) {
        int type = value.getType();
        if (type == ScriptValue.TYPE_DECIMAL || type == ScriptValue.TYPE_BIGGER || type == ScriptValue.TYPE_SHORT) {
            double d = DoubleValue.toDouble(value);
            // digits 2 turns 3.14159 into "3.14"; digits 0 rounds half up, so 2.5 gives "3" and
            // -2.5 gives "-2".
            return digits <= 0 ? String.valueOf(Math.round(d)) : String.format("%." + digits + "f", d);
        }
        return value.toString();
    }

    public static int asInt(ScriptValue value) {
        // String values are parsed as double and truncated toward zero, so " 7.9 " gives 7 and
        // "-7.9" gives -7; non-numeric text throws NumberFormatException.
        return value.getType() == ScriptValue.TYPE_STRING ? (int) Double.parseDouble(value.getString().trim()) : value.getInt();
    }

    public static float asFloat(ScriptValue value) {
        return value.getType() == ScriptValue.TYPE_STRING ? Float.parseFloat(value.getString().trim()) : value.getDecimal();
    }

    public static void fillList(IntList values, ObjectList out) {
        // Appends to out without clearing it first.
        for (int i = 0; i < values.size(); i++) out.add(new ScriptValue(values.get(i)));
    }

    /**
     * out gets the elements of a that b lacks; true when a and b hold the same elements.
     */
    public static boolean compareBlocks(ObjectList a, ObjectList b, ObjectList out) {
        out.clear();
        for (int i = 0; i < a.size(); i++) if (!b.contains(a.get(i))) out.add(new ScriptValue((ScriptValue) a.get(i)));
        // The size check also catches extras in b: a [1, 2] and b [1, 2, 3] leave out empty but
        // return false.
        return out.isEmpty() && a.size() == b.size();
    }

    // ---- the scripts' random numbers

    public static void setMode(int seed) {
        DeviceInfo.getInstance().setSeed(seed);
    }

    /**
     * Seeds and then skips the first skip numbers.
     */
    public static void setModeWithValue(int seed, int skip) {
        setMode(seed);
        // Discards skip draws of nextInt(2) after seeding, moving the generator forward before
        // scripts read from it.
        for (int i = 0; i < skip; i++) DeviceInfo.getInstance().nextInt(2);
    }

    /**
     * In [0, 1).
     */
    public static float readFloatSetting() {
        return DeviceInfo.getInstance().nextDouble();
    }

    /**
     * In [0, n).
     */
    public static int readIntSetting(int n) {
        return DeviceInfo.getInstance().nextInt(n);
    }

    public static int randomRange(int n) {
        return readIntSetting(n);
    }

    /**
     * In [from, to].
     */
    public static int readIntRange(int from, int to) {
        return DeviceInfo.getInstance().nextIntInRange(from, to);
    }

    // ---- text

    /**
     * Masks the words of the bad-word lists.
     */
    public static String applyFilter(String text) {
        return BadWordFilter.censor(text);
    }

    public static String normalizeText(String text) {
        return text.trim();
    }

    public static String encodeText(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Escapes what may not stand in a URL query; '&' and '=' keep separating its fields.
     */
    public static String encodeQuery(String query) {
        // Form-encodes the query, then restores the separators: "a b&c=d" encodes to "a+b%26c%3Dd"
        // and comes back as "a+b&c=d". A literal '%' has already become %25, so it can't be
        // mistaken for either code.
        return encodeText(query).replace("%26", "&").replace("%3D", "=");
    }

    // ---- files and bytes

    public static byte[] loadBytes(String file) throws java.io.IOException {
        try (InputStream in = ResourceLoader.openFile(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // Reads until read reports no more bytes; the stream is closed even if reading throws.
            for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
            return out.toByteArray();
        }
    }

    public static boolean saveBytes(byte[] data, String path) {
        // Only a null array gives false.
        if (data == null) return false;
        ResourceLoader.writeFile(path, data);
        return true;
    }

    /**
     * A value in the tagged binary form of the network messages.
     */
    public static ScriptValue decodeValue(byte[] data) throws java.io.IOException {
        PacketReader reader = new PacketReader(data.length);
        reader.fill(data, 0, data.length);
        return reader.readValue(new ScriptValue());
    }

    /**
     * Stand-in for the cipher of encoded script files: the bytes stay as they are.
     */
    public static void decode(byte[] data, byte[] key) {
    }

    /**
     * Stand-in for the keyed transform of script data: the bytes come back as they are.
     */
    public static byte[] mixBytes(byte[] data, byte[] key) {
        return data;
    }

    // ---- the JSON of an HTTP reply (GameLoop.getResourceBytes)

    public static String readResourceText(byte[] body) {
        // Null stays null; otherwise the bytes are read as UTF-8.
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    public static ScriptValue readEntry(byte[] body) {
        ScriptValue value = body == null ? null : JsonConverter.parseBytes(body, "UTF-8");
        // Never null, so callers need no check: a null body or a null parse result becomes a new
        // ScriptValue().
        return value == null ? new ScriptValue() : value;
    }

    public static boolean hasEntry(byte[] body, String key) {
        ScriptValue value = readEntry(body);
        // False for any JSON that is not an object, such as an array, whatever it contains.
        return value.getType() == ScriptValue.TYPE_MAP && value.getMap().containsKey(new ScriptValue(key));
    }

    public static boolean hasEntryValue(byte[] body, String key) {
        ScriptValue value = readEntry(body);
        // Unlike hasEntry, this counts a key whose value has TYPE_NULL as absent.
        return value.getType() == ScriptValue.TYPE_MAP && value.getMapValue(new ScriptValue(key)) != null
                && value.getMapValue(new ScriptValue(key)).getType() != ScriptValue.TYPE_NULL;
    }

    // ---- points between the screen and the world

    /**
     * The world point under the screen point (x, y) at depth z (-1 near .. 1 far) of the current layer.
     */
    public static Vector3 makeVector(float x, float y, float z) {
        // Uses the inverse of the view-projection, so a point computed by makeVectorScaled maps
        // back to the same world point at the same depth.
        return unproject(RenderState.getViewProjection(), x, y, z);
    }

    /**
     * As makeVector, in the space of the current model matrix.
     */
    public static Vector3 makeModelVector(float x, float y, float z) {
        return unproject(RenderState.getMatrix(), x, y, z);
    }

    public static Vector3 makeVector2(float x, float y) {
        return makeVector(x, y, 0);
    }

    /**
     * The screen point of the world point (x, y, 0).
     */
    public static Vector3 makeVectorPair(float x, float y) {
        return makeVectorScaled(x, y, 0);
    }

    /**
     * The screen point of the world point (x, y, z); z of the result is its depth.
     */
    public static Vector3 makeVectorScaled(float x, float y, float z) {
        Vector4 v = RenderState.getViewProjection().transform(new Vector4().set(x, y, z, 1)).homogenize();
        int[] screen = GameLoop.getScreenSize();
        // Converts normalized coordinates back to pixels with y flipped, since screen y grows
        // downward: x 0.5 on an 800-wide screen gives 600, and y 1 gives 0.
        return new Vector3((v.x + 1) / 2 * screen[2], (1 - v.y) / 2 * screen[3], v.z);
    }

    static Vector3 unproject(Matrix4 m, float x, float y, float z) {
        int[] screen = GameLoop.getScreenSize();
        // Converts pixels to normalized coordinates: on an 800 by 600 screen, x 400 gives 0, x 0
        // gives -1, and y 0 gives 1 at the top.
        float nx = x / screen[2] * 2 - 1, ny = 1 - y / screen[3] * 2;
        // The inverse is recomputed on every call; homogenize divides by w to undo the projection.
        Vector4 v = m.inverse(new Matrix4()).transform(new Vector4().set(nx, ny, z, 1)).homogenize();
        return new Vector3(v.x, v.y, v.z);
    }

    /**
     * Turns the rotation of m to face the camera, keeping its scale and translation. With lockY the object only
     * turns about the vertical axis; keepScale keeps the lengths of m's axes.
     */
    public static void applyBillboard(Camera camera, Matrix4 m, boolean lockY, boolean keepScale) {
        Vector3 scale = keepScale ? m.getScale(new Vector3()) : new Vector3(1, 1, 1);
        // Points from the target to the camera, so the matrix's z axis ends up facing the viewer.
        Vector3 forward = new Vector3().set(camera.position).sub(camera.target);
        Vector3 up = lockY ? new Vector3(0, 1, 0) : new Vector3().set(camera.up);
        // Flattening forward keeps the object upright when it turns only about y.
        if (lockY) forward.y = 0;
        forward.normalize();
        Vector3 right = new Vector3().set(up).cross(forward).normalize();
        // up is rebuilt from forward and right so the three axes stay perpendicular to one
        // another, even when camera.up was tilted against forward.
        up = new Vector3().set(forward).cross(right).normalize();
        m.setColumn(0, right.x * scale.x, right.y * scale.x, right.z * scale.x, 0);
        m.setColumn(1, up.x * scale.y, up.y * scale.y, up.z * scale.y, 0);
        // Only the first three columns change, so the translation in column 3 stays as it was.
        m.setColumn(2, forward.x * scale.z, forward.y * scale.z, forward.z * scale.z, 0);
    }
}
