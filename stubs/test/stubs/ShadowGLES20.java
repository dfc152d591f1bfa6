package stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU's strings on the JVM, where GLES20's native calls return nothing: an ES 2.0
 * driver that names no extensions. Every other GLES20 call stays Robolectric's no-op.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {
    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
        case GLES20.GL_VERSION:
            return "OpenGL ES 2.0";
        case GLES20.GL_RENDERER:
            return "JVM stand-in";
        // GL_VENDOR gives an empty string here; a real driver names its maker.
        default:
            return "";
        }
    }
}
