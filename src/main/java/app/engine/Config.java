/*
 * Keeps engine-wide settings in static fields and a 100-entry color palette, and connects them to
 * script globals through ScriptThread. loadSettings copies named globals such as "RealScreenW" and
 * "OS" into the fields, so it must run after those globals are defined. The typed getters fall
 * back to false, 0 or null when a global is missing. The typed setters write a value into the one
 * static settings object and then pass it to ScriptThread.defineGlobal under the given name.
 */
package app.engine;

import app.render.Color2;
import app.render.ScriptValue;

public abstract class Config {
    public static int screenWidth; //RealScreenW
    public static int screenHeight; //RealScreenH
    public static String resourceUrl;
    public static boolean debugEnabled;
    public static int framesPerSecond;
    public static int osType;
    public static int maxTextureSize;
    public static Color2[] palette;
    public static ScriptValue settings;

    static {
         // Slot 0 starts as 0, slot 1 as 0xFFFFFF and the rest as 0, so every index from 0 to 99
         // holds a Color2 before any getColor or setColor call.
         Config.palette = new Color2[100];
        Config.palette[0] = new Color2(0);
        Config.palette[1] = new Color2(0xFFFFFF);
        int i = 2;
        while (i < Config.palette.length) {
            Config.palette[i] = new Color2(0);
            i++;
        }
        Config.settings = new ScriptValue();
    }

    public static ScriptValue findSetting(String name) {
        return ScriptThread.findGlobal(name);
    }

    /**
     * Valid indexes run from 0 to 99; an index outside that range fails on the array access before
     * the null check is reached.
     */
    public static Color2 getColor(int index) {
        Color2 color = Config.palette[index];
        if (color == null) {
            throw new EngineException("Invalid color index " + index);
        }
        return color;
    }

    public static void loadSettings() {
        Config.screenWidth = Config.getInt("RealScreenW");
        Config.screenHeight = Config.getInt("RealScreenH");
        Config.resourceUrl = Config.getString("ResourceURL");
        Config.debugEnabled = Config.getBool("Debug");
        Config.framesPerSecond = Config.getInt("FramesPerSecond");
        Config.osType = Config.getInt("OS");
        Config.maxTextureSize = GameLoop.restartCount;
    }

    /**
     * Updates the Color2 already in the slot instead of replacing it, so an object returned
     * earlier by getColor for this index is the one that changes.
     */
    public static void setColor(int index, int color) {
        Color2 c = Config.palette[index];
        if (c == null) {
            throw new EngineException("Invalid color index " + index);
        }
        c.setColor(color);
    }

    public static void setFloat(String name, float number) {
        // The settings object is filled first and only then handed to defineGlobal; every typed
        // setter keeps that order.
        Config.settings.setDecimal(number);
        ScriptThread.defineGlobal(name, Config.settings);
    }

    public static void setInt(String name, int number) {
        Config.settings.setInt(number);
        ScriptThread.defineGlobal(name, Config.settings);
    }

    public static void setValue(String name, ScriptValue value) {
        ScriptThread.defineGlobal(name, value);
    }

    public static void setString(String name, String value) {
        Config.settings.setString(value);
        ScriptThread.defineGlobal(name, Config.settings);
    }

    public static void setBool(String name, boolean value) {
        Config.settings.setBoolean(value);
        ScriptThread.defineGlobal(name, Config.settings);
    }

    public static boolean getBool(String name) {
        ScriptValue result = ScriptThread.findGlobal(name);
        if (result != null) {
            return result.isBooleanTrue();
        }
        return false;
    }

    public static int getInt(String name) {
        ScriptValue result = ScriptThread.findGlobal(name);
        if (result != null) {
            return result.getInt();
        }
        return 0;
    }

    public static String getString(String name) {
        ScriptValue result = ScriptThread.findGlobal(name);
        if (result != null) {
            return result.getString();
        }
        return null;
    }
}
