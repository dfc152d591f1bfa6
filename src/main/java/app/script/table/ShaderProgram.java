/*
 * Holds the two source paths from construction; the three id fields are plain public fields,
 * filled in by whatever compiles the program.
 */
package app.script.table;

/**
 * A shader variant: the paths of its vertex and fragment sources and, once compiled, its GL ids (0 until then).
 */
public class ShaderProgram {
    public String vertexPath;
    public String fragmentPath;
    public int programId;
    public int vertexShaderId;
    public int fragmentShaderId;

    public ShaderProgram(String vertexPath, String fragmentPath) {
        this.vertexPath = vertexPath;
        this.fragmentPath = fragmentPath;
    }
}
