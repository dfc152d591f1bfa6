/*
 * Builds GLSL programs from a script table and compiles them on demand, one per shader name and
 * flag combination. loadShaderSources reads the table into shaderSources, parseShaderDefs turns
 * those rows into ShaderEntry objects in shaderRegistry, and compileShader assembles the source
 * text and compiles it through GlContext. A shader can name a base shader; loadProgramSource walks
 * that chain and splices the shader's own text into the base text. clearShaders deletes every
 * compiled program and empties the registry, so the definitions must be parsed again before the
 * next compile.
 */
package app.engine;

import app.GlContext;
import app.ResourceLoader;
import app.render.EffectState;
import app.render.ScriptValue;
import app.render.SceneRenderer;
import app.script.table.BoundedMap;
import app.script.table.IntKey;
import app.script.table.ObjectList;
import app.script.table.ShaderProgram;
import render.SpriteRenderer;

import java.io.DataInputStream;

public abstract class Shader2 {
    public static boolean enabled;
    public static boolean debugMode;
    /**
     * Keys are shader names; values are ShaderEntry objects, which parseShaderDefs creates and
     * compileShader and loadProgramSource look up.
     */
    public static BoundedMap shaderRegistry = new BoundedMap(); //Dictionary<String, ShaderEntry>
    /**
     * Holds -1 after clearShaders; other values are set only through setCurrentShader.
     */
    public static int currentShader = -1;
    public static SpriteRenderer renderer;
    /**
     * Indexed by table row minus one; loadShaderSources fills it and parseShaderDefs reads it.
     */
    public static String[][] shaderSources; //rows of the shader table, five strings per shader


    //---------------------------------------------
    //Config
    //---------------------------------------------
    public static boolean isEnabled() {
        return Shader2.enabled;
    }

    public static void setEnabled(boolean value) {
        Shader2.enabled = value;
    }

    public static boolean isDebugMode() {
        return Shader2.debugMode;
    }

    public static void setDebugMode(boolean value) {
        Shader2.debugMode = value;
    }


    //---------------------------------------------
    //Script functions
    //---------------------------------------------
    public static void parseShaderDefs(int id) {
        // The id is 1-based, so id 1 reads shaderSources[0]; each group of five strings is name,
        // base name, vertex stem, fragment stem and flag spec.
        String[] file = Shader2.shaderSources[id - 1];
        for (int i = 0; i < file.length; i += 5) {
            //binary flag mask, optionally followed by ';' and comma-separated defines
            String[] conditions = file[i + 4].split(";");
            // The mask is read in base 2, so "01000010" yields 66; a spec without a ';' adds no
            // extra defines.
            int flags = Integer.parseInt(conditions[0], 2);
            String keyData = file[i + 1];
            String defines = "";
            if (conditions.length > 1) {
                String[] defs = conditions[1].split(",");
                for (int j = 0; j < defs.length; j++) {
                    // A spec such as "10;A,B" yields "#define A \r\n#define B \r\n", which is
                    // stored with the entry and later placed before the GS_ defines.
                    defines += "#define " + defs[j] + " \r\n";
                }
            }
            // The stems get ".vs" and ".fs" appended, so a stem of "-" becomes "-.vs" and "-.fs",
            // which loadProgramSource treats as having no file of its own.
            Shader2.registerShader(file[i], keyData, file[i + 2] + ".vs", file[i + 3] + ".fs", flags, defines);
        }
    }

    public static void registerShader(String name, String base, String fileVert, String fileFrag, int flags, String defines) {
        // This program has no GL id yet; it is stored as variant 0 and serves as the path template
        // for every other variant.
        ShaderProgram mainProgram = new ShaderProgram(fileVert, fileFrag);
        ShaderEntry entry = new ShaderEntry(mainProgram, name, base, flags, defines);
        Shader2.shaderRegistry.put(name, entry);
    }

    public static int compileShader(GlContext gl, String nameProgram, int flags) {
        ShaderEntry entry = (ShaderEntry) Shader2.shaderRegistry.get(nameProgram);
        if (entry == null) {
            throw new EngineException("Don't defined shader " + nameProgram);
        }
        // Requested bits the entry does not allow are dropped: asking for 0b11000000 from an entry
        // with flags 0b01000010 gives 0b01000000, so variants are keyed only by allowed bits.
        flags &= entry.flags;

        // A missing variant is created from variant 0's file paths and stored before compiling, so
        // the cache check below also covers programs made on this call.
        ShaderProgram program = entry.getVariant(flags);
        if (program == null) {
            ShaderProgram main = entry.getVariant(0);
            program = new ShaderProgram(main.vertexPath, main.fragmentPath);
            entry.setVariant(flags, program);
        }
        // A nonzero id means this variant was compiled earlier, so the cached program is returned
        // without reading files again.
        if (program.programId != 0) {
            return program.programId;
        }
        
        
        // sources[0] and sources[1] are the vertex and fragment texts and sources[2] the extra
        // defines, with base-shader defines appended after the shader's own.
        String[] sources = Shader2.loadProgramSource(entry.sourceName, nameProgram);
        StringBuffer defs = new StringBuffer(sources[2]);
        // Each bit from 128 down to 2 adds one GS_ define; bit 1 adds none.
        if ((flags & (int) 128) > 0) {
            defs.append("#define GS_SKELETON \r\n");
        }
        if ((flags & (int) 64) > 0) {
            defs.append("#define GS_DFOG \r\n");
        }
        if ((flags & (int) 32) > 0) {
            defs.append("#define GS_HFOG \r\n");
        }
        if ((flags & (int) 16) > 0) {
            defs.append("#define GS_MASK \r\n");
        }
        if ((flags & (int) 8) > 0) {
            defs.append("#define GS_SOFT \r\n");
        }
        if ((flags & (int) 4) > 0) {
            defs.append("#define GS_SHADOW \r\n");
        }
        if ((flags & (int) 2) > 0) {
            defs.append("#define GS_GRAY \r\n");
        }
        // The white mode and OS values are read at compile time and are not part of the variant
        // key, so an already compiled variant keeps what was read then.
        if (GameLoop.whiteMode) {
            defs.append("#define GS_WHITE \r\n");
        }
        
int os = Config.getInt("OS");
defs.append("#define GS_OS " + os + "\r\n");
        
        
        // The same define block goes before both stages, followed by a blank line.
        String vs = (defs.toString() + "\r\n") + sources[0];
        String fs = (defs.toString() + "\r\n") + sources[1];

        try {
        gl.compileProgram(program, vs, fs, SpriteRenderer.attributeNames);
        } catch (Exception e) {
e.printStackTrace(System.out);
            // The failing variant is reported by name and binary flags, for example "name:1000000"
            // for flags 64.
            String b = nameProgram + ":" + Integer.toBinaryString(flags);
            throw new EngineException("Create shader error " + b, e);
        }

        return program.programId;
    }
    
    
    //---------------------------------------------
    //Filesystem
    //---------------------------------------------
    public static String applyIncludes (String shadren, String shaddefs) {
        // Pieces between the dashed separator lines alternate name and body; text before the first
        // separator is ignored.
        String[] files = shaddefs.split("//--------------------------------------------");
        for (int i = 1; i < files.length; i+=2) {
            String name = files[i].trim();
            // Each occurrence of the name in the base text is kept and followed by a line break
            // and its body, so the name acts as an insertion point.
            shadren = shadren.replace(name, name + "\r\n" + files[i+1]);
        }
        return shadren;
    }

    public static String readTextFile(String path) {
        try {
            DataInputStream in = new DataInputStream(ResourceLoader.open(path));
            // The buffer is sized from available(), so the whole file is read only if available()
            // reports the full stream length.
            byte[] data = new byte[in.available()];
            in.readFully(data);
            in.close();
            String text = new String(data, "utf-8");
            return text;
        } catch (Exception e) {
            throw new RuntimeException("Don't load file " + path);
        }
    }

    public static void loadShaderSources(int id) {
        // One entry per table row; a failing row stops loading, and the message gives its 0-based
        // index.
        Shader2.shaderSources = new String[TableFile.getTableRowCount(id)][];
        for (int i = 0; i < Shader2.shaderSources.length; i++) {
            try {
                ObjectList row = new ObjectList();
                // Table rows are 1-based here, so array slot i comes from row i + 1.
                TableFile.getTable(id).loadRowItems(i + 1, row, false);
                // Column 1 of a row holds the list of strings that parseShaderDefs reads in groups
                // of five.
                ObjectList files = ((ScriptValue)row.get(1)).getArray();
                String[] file = new String[files.size()];
                for (int j = 0; j < files.size(); j++) {
                    ScriptValue shad = (ScriptValue) files.get(j);
                    file[j] = shad.toString();
                }
                Shader2.shaderSources[i] = file;
            } catch (Exception e) {
e.printStackTrace(System.out);
                throw new EngineException("Can't parse " + i, e);
            }
        }
    }




    //---------------------------------------------
    //Render
    //---------------------------------------------
    public static SpriteRenderer getRenderer() {
        return Shader2.renderer;
    }

    public static void setRenderer(SpriteRenderer value) {
        Shader2.renderer = value;
        value.resetAll();
    }

    public static void clearShaders(GlContext gl) {
        // Every variant with a GL id is deleted before the registry is cleared, so no compiled
        // program stays reachable afterward.
        BoundedMap.DrawableIterator it = Shader2.shaderRegistry.valueIterator();
        while(it.hasNext()) {
            ShaderEntry entry = (ShaderEntry)it.next();
            entry.flushVariants(gl);
        }
        Shader2.shaderRegistry.clear();
        Shader2.renderer = null;
        Shader2.currentShader = -1;
    }
    
    public static int getCurrentShader() {
        return Shader2.currentShader;
    }

    public static void setCurrentShader(int index) {
        Shader2.currentShader = index;
    }

    public static String[] loadProgramSource(String baseName, String shaderName) {
        // Called recursively with each entry's base name, so the text of the whole base chain is
        // assembled from the root down.
        ShaderEntry entryUp = (ShaderEntry) Shader2.shaderRegistry.get(baseName);

        String[] baseFiles = null;
        String[] up = null;
        if (entryUp != null) {
            up = Shader2.loadProgramSource(entryUp.sourceName, entryUp.name);
            // A base is used only when it supplies both stages; otherwise this shader's text
            // stands alone and the base's defines are not appended.
            if (up[0] != null && up[1] != null) {
                baseFiles = up;
            }
        }
        
        ShaderEntry entry = (ShaderEntry)Shader2.shaderRegistry.get(shaderName);
        String[] data = { null, null, entry.extraDefines };

        ShaderProgram main = entry.getVariant(0);

        // "-.vs" and "-.fs" mean the shader has no file for that stage and leaves it null.
        if (!main.vertexPath.equals("-.vs")) {
            data[0] = Shader2.readTextFile(main.vertexPath);
        }
        if (!main.fragmentPath.equals("-.fs")) {
            data[1] = Shader2.readTextFile(main.fragmentPath);
        }
        

        if (baseFiles != null) {
            for (int i = 0; i < 2; i++) {
                if (data[i] != null) {
                    // When both exist, this shader's text is read as named blocks spliced into the
                    // base text; when it has none, the base text is used unchanged.
                    data[i] = Shader2.applyIncludes(baseFiles[i], data[i]);
                } else {
                    data[i] = baseFiles[i];
                }
            }
            data[2] += baseFiles[2];
        }

        return data;
    }




    //---------------------------------------------
    //Runtime
    //---------------------------------------------
    public static EffectState getContext() {
        return Shader2.context;
    }

    public static void setContext(EffectState value) {
        Shader2.context = value;
    }

    public static SceneRenderer getRenderView() {
        return Shader2.renderView;
    }

    public static void setRenderView(SceneRenderer value) {
        Shader2.renderView = value;
    }





    //---------------------------------------------
    //Other classes
    //---------------------------------------------
    public static EffectState context;
    public static SceneRenderer renderView;


    public static class ShaderEntry {
        /**
         * Lookups set this one shared key to the wanted variant, while stored variants each get
         * their own IntKey.
         */
        public static IntKey defaultKey;
        static {
            defaultKey = new IntKey(0);
        }

        /**
         * Maps flag combinations to ShaderProgram objects; key 0 is always the template program
         * given to the constructor.
         */
        public BoundedMap variants;
        public String name;
        public String sourceName;
        public int flags;
        public String extraDefines;

        public ShaderEntry(ShaderProgram main, String name, String sourceName, int flags, String extraDefs) {
            this.variants = new BoundedMap(64);
            this.variants.put(new IntKey(0), main);
            this.name = name;
            this.sourceName = sourceName;
            this.flags = flags;
            this.extraDefines = extraDefs;
        }

        public ShaderProgram getVariant(int variant) {
            return (ShaderProgram) this.variants.get(ShaderEntry.defaultKey.setValue(variant));
        }

        public void setVariant(int variant, ShaderProgram program) {
            this.variants.put(new IntKey(variant), program);
        }

        public void flushVariants(GlContext gl) {
            // Only programs with a nonzero id are passed to deleteProgram; variants never compiled
            // are skipped.
            BoundedMap.DrawableIterator it = this.variants.valueIterator();
            while(it.hasNext()) {
                ShaderProgram pv = (ShaderProgram)it.next();
                if (pv.programId != 0) {
                    gl.deleteProgram(pv);
                }
            }
        }
    }
}
