/*
 * Tracks pending render state for an OpenGL ES 2.0 context and issues only the GL calls a draw
 * needs. Setters record matrices, color, shader arguments, viewport and blend, cull and depth
 * modes, and mark them pending. drawArrays and drawElements call applyPendingState, which uploads
 * pending uniforms to the current program's locations, issues state changes and clears the pending
 * marks. compileProgram caches each linked program's uniform locations in programCache. useProgram
 * copies those locations into this context and marks every uniform pending, so the new program
 * gets the full state at its next draw. Model matrices can be pushed onto a static pool shared by
 * all instances, and viewports onto a per-instance int stack.
 */
package app;

import android.opengl.GLES20;
import android.opengl.GLES30;

import app.script.table.Matrix4;
import app.script.table.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * This class is a thin wrapper around the OpenGL context used to render.
 * It keeps pending render state and only issues the GL calls needed before a draw.
 */
public final class GlContext {

  /**
   * Render stats: <br>
   * stats[0] = number of draw calls <br>
   * stats[1] = number of triangles <br>
   */
  static public int[] drawStats = new int[2];

  /**
   * Reusable key that useProgram and deleteProgram retarget with withProgramId, so lookups
   * allocate no key. It must never be stored in programCache, because retargeting it would change
   * a stored key's hash.
   */
  public ProgramKey lookupKey = new ProgramKey(0);
  /**
   * Saved model matrices for pushModelMatrix and popModelMatrix. The pool and matrixPoolSize are
   * static, so every GlContext shares them, and pushes beyond 64 are dropped without notice.
   */
  static public Matrix4[] matrixPool = new Matrix4[64];

  static {
    // Fills the pool up front, so pushes copy into existing matrices instead of allocating.
    for (int i = 0; i < matrixPool.length; i++) {
      matrixPool[i] = new Matrix4();
    }
  }

  /**
   * Number of pool slots in use. The next push writes slot matrixPoolSize and a pop reads the slot
   * below it.
   */
  static public int matrixPoolSize = 0;
  /**
   * Set true by any constructor whose extension string names GL_ARB_vertex_array_object; nothing
   * here resets it to false.
   */
  public static boolean hasVertexArrayObjects = false;

  /**
   * Uniform locations per linked program, filled by compileProgram and read by useProgram.
   * Programs linked by other means have no entry.
   */
  public HashMap<ProgramKey, ProgramUniforms> programCache = new HashMap<ProgramKey, ProgramUniforms>();

  /**
   * w and h give the initial viewport size in pixels. The GL context must be current, since this
   * queries the extension string and calls glViewport.
   */
  public GlContext(int w, int h) {
    // A plain substring search, so any extension name that contains this text also matches.
    if (getGlString(GLES20.GL_EXTENSIONS).indexOf("GL_ARB_vertex_array_object") >= 0) {
      hasVertexArrayObjects = true;
    }
    // Fills the four uni_Mat matrices. setMatrix and setMatrixValue write into these instances
    // rather than replacing them.
    for (int i = 0; i < matrices.length; i++) {
      matrices[i] = new Matrix4();
    }
    // Calls glViewport directly and records only width and height; viewportX and viewportY keep
    // their default of 0.
    setViewport(w, h);
  }

  /**
   * Caches all uniform locations for each program
   */
  public static class ProgramUniforms {

    /**
     * Queries every location once after linking. glGetUniformLocation yields -1 for a uniform the
     * program lacks or the compiler dropped, and the later >= 0 checks treat that as absent.
     */
    public ProgramUniforms(int program) {
      // Names must match the shader declarations exactly; a misspelt name yields -1 and that
      // matrix is never uploaded.
      projViewModelLoc = GLES20.glGetUniformLocation(program, "uni_MatrixProjectionViewModel");
      projViewLoc = GLES20.glGetUniformLocation(program, "uni_MatrixProjectionView");
      invViewModelLoc = GLES20.glGetUniformLocation(program, "uni_MatrixIViewModel");
      viewModelLoc = GLES20.glGetUniformLocation(program, "uni_MatrixViewModel");
      projectionLoc = GLES20.glGetUniformLocation(program, "uni_MatrixProjection");
      modelLoc = GLES20.glGetUniformLocation(program, "uni_MatrixModel");
      colorLoc = GLES20.glGetUniformLocation(program, "uni_Color");
      // Slot i of each array lines up with the uni_TextureN, uni_ArgN or uni_MatN name of the same
      // index.
      for (int i = 0; i < textureLocs.length; i++) {
        textureLocs[i] = GLES20.glGetUniformLocation(program, textureUniformNames[i]);
      }
      for (int i = 0; i < argLocs.length; i++) {
        argLocs[i] = GLES20.glGetUniformLocation(program, argUniformNames[i]);
      }
      for (int i = 0; i < matLocs.length; i++) {
        matLocs[i] = GLES20.glGetUniformLocation(program, matUniformNames[i]);
      }
    }

    /**
     * Copies this program's locations into the context fields that applyPendingState reads; it
     * sends nothing to GL itself.
     */
    public void apply(GlContext glc) {
      setProjViewModelLoc(glc, projViewModelLoc);
      setViewLoc(glc, projViewLoc);
      setInvViewModelLoc(glc, invViewModelLoc);
      setViewModelLoc(glc, viewModelLoc);
      setProjectionLoc(glc, projectionLoc);
      setModelLoc(glc, modelLoc);
      setColorLoc(glc, colorLoc);
      for (int i = 0; i < textureLocs.length; i++) {
        getTextureLocs(glc)[i] = textureLocs[i];
      }
      for (int i = 0; i < argLocs.length; i++) {
        getArgLocs(glc)[i] = argLocs[i];
      }
      for (int i = 0; i < matLocs.length; i++) {
        getMatLocs(glc)[i] = matLocs[i];
      }
    }

    /**
     * Cached location per matrix uniform, -1 when the shader does not declare it.
     */
    public int projViewModelLoc;
    public int projViewLoc;
    public int invViewModelLoc;
    public int viewModelLoc;
    public int projectionLoc;
    public int modelLoc;
    public int colorLoc;

    public int[] textureLocs = new int[8];
    public int[] argLocs = new int[6];
    public int[] matLocs = new int[4];
  }

  /**
   * Map key wrapping a program id. It hashes to the id itself, so program 7 hashes to 7.
   */
  public static class ProgramKey {
    public ProgramKey(int programId) {
      this.programId = programId;
    }

    /**
     * Mutates and returns this same key, which lets lookupKey be retargeted for each map lookup.
     */
    public ProgramKey withProgramId(int programId) {
      this.programId = programId;
      return this;
    }

    @Override
    public int hashCode() {
      return programId;
    }

    @Override
    public boolean equals(Object o) {
      // Casts without a type check, so it is only meant to be compared with other ProgramKey
      // objects, as programCache does.
      ProgramKey other = (ProgramKey) o;
      return other.programId == this.programId;
    }

    public int programId;
  }

  /**
   * Holds uni_Texture0 through uni_Texture7; the index is also the texture unit that useProgram
   * binds each sampler to.
   */
  public static final String[] textureUniformNames = new String[8];

  static {
    for (int i = 0; i < 8; i++) {
      textureUniformNames[i] = "uni_Texture" + i;
    }
  }

  public static final String[] argUniformNames = new String[6];

  static {
    for (int i = 0; i < 6; i++) {
      argUniformNames[i] = "uni_Arg" + i;
    }
  }

  public static final String[] matUniformNames = new String[4];

  static {
    for (int i = 0; i < 4; i++) {
      matUniformNames[i] = "uni_Mat" + i;
    }
  }

  /**
   * Locations for the current program, copied in by ProgramUniforms.apply. hasTextureLoc,
   * hasArgLoc and hasMatLoc test these, so their answers change with each useProgram.
   */
  public int[] textureLocs = new int[8];
  public int[] argLocs = new int[6];
  public int[] matLocs = new int[4];

  /**
   * Static accessors used by ProgramUniforms.apply. The getters return the live arrays, so writes
   * through them change this context.
   */
  static public int[] getTextureLocs(GlContext g) {
    return g.textureLocs;
  }

  static public int[] getArgLocs(GlContext g) {
    return g.argLocs;
  }

  static public int[] getMatLocs(GlContext g) {
    return g.matLocs;
  }

  /**
   * Each of these setters stores v in the matching field of g and returns v.
   */
  static public int setProjViewModelLoc(GlContext g, int v) {
    return g.projViewModelLoc = v;
  }

  static public int setViewLoc(GlContext g, int v) {
    return g.projViewLoc = v;
  }

  static public int setInvViewModelLoc(GlContext g, int v) {
    return g.invViewModelLoc = v;
  }

  static public int setViewModelLoc(GlContext g, int v) {
    return g.viewModelLoc = v;
  }

  static public int setProjectionLoc(GlContext g, int v) {
    return g.projectionLoc = v;
  }

  static public int setModelLoc(GlContext g, int v) {
    return g.modelLoc = v;

  }

  static public int setColorLoc(GlContext g, int v) {
    return g.colorLoc = v;
  }

  /**
   * Locations of the built-in matrix and color uniforms in the current program; -1 makes
   * applyPendingState skip that upload.
   */
  public int projViewModelLoc;
  public int projViewLoc;
  public int invViewModelLoc;
  public int viewModelLoc;
  public int projectionLoc;
  public int modelLoc;
  public int colorLoc;

  /**
   * -1 until the first useProgram; applyPendingState does nothing while this is 0 or below.
   */
  public int currentProgram = -1;
  /**
   * Framebuffer last bound through bindFramebuffer; 0 is the default framebuffer.
   */
  public int currentFramebuffer = 0;
  /**
   * Texture last bound through bindTexture, whatever its target and texture unit.
   */
  public int currentTexture = 0;

  /**
   * A false flag means the value waits for upload at the next applyPendingState, and true means it
   * has been sent. Every setter writes false and applyPendingState writes true.
   */
  public boolean matricesDirty;
  public boolean colorDirty;

  public Matrix4 projectionMatrix = new Matrix4();
  public Matrix4 viewMatrix = new Matrix4();
  public Matrix4 modelMatrix = new Matrix4();
  /**
   * Scratch array that every matrix upload fills before glUniformMatrix4fv.
   */
  public float[] matrixBuffer = new float[16];

  /**
   * set viewport in pixels.
   */
  public int viewportX;
  /**
   * Requested viewport. applyPendingState sends it only when it differs from the applied copy
   * below.
   */
  public int viewportY;
  public int viewportW;
  public int viewportH;
  /**
   * Same convention as matricesDirty: false means a viewport change waits for applyPendingState.
   */
  public boolean viewportDirty;
  /**
   * Viewport last sent by applyPendingState; comparing against it skips repeated glViewport calls
   * with the same rectangle.
   */
  public int appliedViewportX;
  public int appliedViewportY;
  public int appliedViewportW;
  public int appliedViewportH;

  /**
   * Pending marks for uni_Arg0..5 and uni_Mat0..3; false marks a slot for upload, as with
   * matricesDirty.
   */
  public boolean[] argDirty = new boolean[6];
  public boolean[] matDirty = new boolean[4];
  /**
   * Each argument is a vec4, so each row holds the four floats that glUniform4fv uploads.
   */
  public float[][] argValues = new float[6][4];
  public Matrix4[] matrices = new Matrix4[4];
  /**
   * Value of uni_Color; colorBuffer below is the separate copy that getColor hands out.
   */
  public float[] colorValue = new float[4];
  public float[] colorBuffer = new float[4];

  /*
   * see setBlendState()
   */
  public int[] blendState = new int[5];
  /**
   * Five-slot layout shared by blendState, cullState and depthState. [0] is 1 when a change waits.
   * [1] is 1 to enable the capability, -1 to disable it, 0 to leave it. [2] is 1 when the mode's
   * function must be sent. [3] is the requested mode and [4] the mode last applied.
   */
  public int[] cullState = new int[5];

  public int[] depthState = new int[5];

  /**
   * tmpMatrix2 is overwritten by every apply method, so its content is only valid until the next
   * upload.
   */
  public Matrix4 tmpMatrix1 = new Matrix4();
  public Matrix4 tmpMatrix2 = new Matrix4();

  /**
   * Viewport stack of four ints per entry (x, y, w, h), so it holds eight nested pushViewport
   * calls. A ninth throws ArrayIndexOutOfBoundsException, as does popViewport on an empty stack.
   */
  public int[] matrixStack = new int[32];
  public int matrixStackPos = 0;

  /**
   * @return true if arg exists in the compiled shader
   */
  public boolean hasArgLoc(int arg) {
    // arg ranges over 0..5; other values throw ArrayIndexOutOfBoundsException.
    return argLocs[arg] >= 0;
  }

  /**
   * @return true if mat exists in the compiled shader
   */
  public boolean hasMatLoc(int mat) {
    return matLocs[mat] >= 0;
  }

  /**
   * Marks slot which (0 to 3) pending, to be sent to uni_Mat<which> at the next draw.
   */
  public void setMatrix(int which, Matrix4 m) {
    matrices[which].set(m);
    matDirty[which] = false;
  }

  /**
   * Changes one column of slot which and marks the whole matrix pending.
   */
  public void setMatrixValue(int which, int col, float x, float y, float z, float w) {
    matrices[which].setColumn(col, x, y, z, w);
    matDirty[which] = false;
  }

  /**
   * @return true if tex parameter exists in the compiled shader
   */
  public boolean hasTextureLoc(int texParam) {
    return textureLocs[texParam] >= 0;
  }

  /**
   * viewport is defined in pixels
   */
  public void setViewport(int w, int h) {
    // Sends the viewport at once, outside the pending path. appliedViewport* is left untouched, so
    // the next applyPendingState compares against its own last record.
    GLES20.glViewport(0, 0, w, h);
    this.viewportW = w;
    this.viewportH = h;
  }

  /**
   * Only sets the rectangle; GL applies it only while GL_SCISSOR_TEST is enabled, which
   * enableIfDisabled can do.
   */
  public void setScissor(int x, int y, int w, int h) {
    GLES20.glScissor(x, y, w, h);
  }

  /**
   * Marks all built-in matrix uniforms pending, since each of them may depend on the projection.
   */
  public void setProjectionMatrix(Matrix4 m) {
    projectionMatrix.set(m);
    matricesDirty = false;
  }

  public void setOrtho(float near, float far) {
    // A 2D pixel projection over the current viewport size, with y = 0 at the top and y =
    // viewportH at the bottom.
    projectionMatrix.setOrtho(0, viewportW, viewportH, 0, near, far, true);
    // View, inverse view and model all restart from identity, so later model setters work in plain
    // pixel coordinates.
    viewMatrix.setIdentity();
    tmpMatrix1.setIdentity();
    modelMatrix.set(viewMatrix);
    matricesDirty = false;
  }

  /**
   * modelMatrix is left as it was, so resetModelToView is needed to start the model from the new
   * view.
   */
  public void setViewMatrix(Matrix4 m) {
    viewMatrix.set(m);
    viewMatrix.inverse(tmpMatrix1);
    matricesDirty = false;
  }

  /**
   * Every upload treats m as the combined view-model matrix, not as the model part alone.
   */
  public void setModelMatrix(Matrix4 m) {
    modelMatrix.set(m);
    matricesDirty = false;
  }

  public void resetModelToView() {
    modelMatrix.set(viewMatrix);
    matricesDirty = false;
  }

  /**
   * These getters return the live matrices; changing them directly does not mark anything pending.
   */
  public Matrix4 getProjectionMatrix() {
    return projectionMatrix;
  }

  public Matrix4 getViewMatrix() {
    return viewMatrix;
  }

  public Matrix4 getModelMatrix() {
    return modelMatrix;
  }

  /**
   * Modifies modelMatrix in place. Surrounding the call with pushModelMatrix and popModelMatrix
   * keeps the change local.
   */
  public void setTranslation(float x, float y, float z) {
    modelMatrix.translate(x, y, z);
    matricesDirty = false;
  }

  public void setRotation(float angle, float rx, float ry, float rz) {
    modelMatrix.rotate(angle, rx, ry, rz);
    matricesDirty = false;
  }

  public void setScale(float x, float y, float z) {
    modelMatrix.scaleUnlessOne(x, y, z);
    matricesDirty = false;
  }

  /**
   * rgba needs at least four entries. The values are read now, so the caller may reuse the array.
   */
  public void setColor(float[] rgba) {
    for (int i = 0; i < 4; i++) {
      colorValue[i] = rgba[i];
    }
    colorDirty = false;
  }

  /**
   * Returns the shared colorBuffer, which the next getColor call overwrites; copy it to keep a
   * value.
   */
  public float[] getColor() {
    for (int i = 0; i < 4; i++) {
      colorBuffer[i] = colorValue[i];
    }
    return colorBuffer;
  }

  /**
   * Changes only the alpha channel of uni_Color and keeps the RGB set last.
   */
  public void setAlpha(float a) {
    colorValue[3] = a;
    colorDirty = false;
  }

  /**
   * Saves modelMatrix in the static pool. When all 64 slots are used the save is skipped, and the
   * matching pop then restores an older matrix.
   */
  public void pushModelMatrix() {
    if (matrixPoolSize < matrixPool.length) {
      matrixPool[matrixPoolSize++].set(modelMatrix);
    }
  }

  /**
   * With an empty pool this does nothing, and modelMatrix keeps its value.
   */
  public void popModelMatrix() {
    if (matrixPoolSize > 0) {
      modelMatrix.set(matrixPool[--matrixPoolSize]);
      matricesDirty = false;
    }
  }

  /**
   * Saves the current viewport on matrixStack and makes x, y, w, h pending; GL sees the new
   * viewport only at the next draw.
   */
  public void pushViewport(int x, int y, int w, int h) {
    matrixStack[matrixStackPos++] = viewportX;
    matrixStack[matrixStackPos++] = viewportY;
    matrixStack[matrixStackPos++] = viewportW;
    matrixStack[matrixStackPos++] = viewportH;
    viewportX = x;
    viewportY = y;
    viewportW = w;
    viewportH = h;
    viewportDirty = false;
  }

  /**
   * Restores in the reverse of the push order, height first and x last.
   */
  public void popViewport() {
    viewportH = matrixStack[--matrixStackPos];
    viewportW = matrixStack[--matrixStackPos];
    viewportY = matrixStack[--matrixStackPos];
    viewportX = matrixStack[--matrixStackPos];
    viewportDirty = false;
  }

  /*
   * enables cap only if glGetBooleanv reports it as disabled
   */
  public void enableIfDisabled(int cap) {
    // Reads the current GL state into the static boolBuffer, a round trip to the driver on each
    // call.
    GLES20.glGetBooleanv(cap, boolBuffer, 0);
    if (!boolBuffer[0]) {
      GLES20.glEnable(cap);
    }
  }

  /*
   * disables cap only if glGetBooleanv reports it as enabled
   */
  public void disableIfEnabled(int cap) {
    GLES20.glGetBooleanv(cap, boolBuffer, 0);
    if (boolBuffer[0]) {
      GLES20.glDisable(cap);
    }
  }

  /*
   * draw only where the stencil matches stencilRef, keeping the stencil unchanged
   */
  public void beginStencilWrite(int stencilRef, int stencilLimit) {
    // stencilLimit is the mask ANDed with both stencilRef and the stored value before comparing.
    // GL_STENCIL_TEST is not enabled here, so this only takes effect between beginStencilTest and
    // disableStencilTest. It also re-enables the color writes that beginStencilTest turned off.
    GLES20.glStencilFunc(GLES20.GL_EQUAL, stencilRef, stencilLimit);
    GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
    GLES20.glColorMask(true, true, true, true);
  }

  /*
   * write stencilRef into the stencil buffer without touching the color buffer
   */
  public void beginStencilTest(int stencilFunc, int stencilRef, int stencilLimit) {
    // stencilFunc is a GL comparison such as GL_ALWAYS; GL_REPLACE on depth pass writes stencilRef
    // wherever a fragment passes both tests.
    GLES20.glStencilFunc(stencilFunc, stencilRef, stencilLimit);
    GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_REPLACE);
    GLES20.glEnable(GLES20.GL_STENCIL_TEST);
    GLES20.glColorMask(false, false, false, false);
  }

  /**
   * Leaves the stencil function, operations and color mask as last set.
   */
  public void disableStencilTest() {
    GLES20.glDisable(GLES20.GL_STENCIL_TEST);
  }

  /**
   * Uploads the inverse of modelMatrix, which holds the view-model product, to
   * uni_MatrixIViewModel.
   */
  public final void applyInvViewModelUniform() {
    tmpMatrix2.set(modelMatrix);
    tmpMatrix2.inverse();
    tmpMatrix2.copyTo(matrixBuffer, 0, true);
    GLES20.glUniformMatrix4fv(invViewModelLoc, 1, false, matrixBuffer, 0);
  }

  public final void applyModelUniform() {
    // tmpMatrix1 holds the inverse view that setViewMatrix and setOrtho write, so nothing else may
    // use it as scratch. modelMatrix holds the view-model product, because
    // resetModelToView and setOrtho start it from viewMatrix.
    tmpMatrix1.multiply(modelMatrix, tmpMatrix2);
    tmpMatrix2.copyTo(matrixBuffer, 0, true);
    GLES20.glUniformMatrix4fv(modelLoc, 1, false, matrixBuffer, 0);
  }

  public final void applyProjectionUniform() {
    projectionMatrix.copyTo(matrixBuffer, 0, true);
    GLES20.glUniformMatrix4fv(projectionLoc, 1, false, matrixBuffer, 0);
  }

  /**
   * Projection combined with the view alone, without the model part.
   */
  public final void applyProjectionViewUniform() {
    projectionMatrix.multiply(viewMatrix, tmpMatrix2);
    tmpMatrix2.copyTo(matrixBuffer, 0, true);
    GLES20.glUniformMatrix4fv(projViewLoc, 1, false, matrixBuffer, 0);
  }

  /**
   * modelMatrix already holds view and model, so combining it with the projection gives the full
   * projection-view-model matrix.
   */
  public final void applyProjViewModelUniform() {
    projectionMatrix.multiply(modelMatrix, tmpMatrix2);
    tmpMatrix2.copyTo(matrixBuffer, 0, true);
    GLES20.glUniformMatrix4fv(projViewModelLoc, 1, false, matrixBuffer, 0);
  }

  /**
   * modelMatrix already is the view-model matrix, so it is sent without any product.
   */
  public final void applyViewModelUniform() {
    modelMatrix.copyTo(matrixBuffer, 0, true);
    GLES20.glUniformMatrix4fv(viewModelLoc, 1, false, matrixBuffer, 0);
  }

  /**
   * apply viewport, matrices, color, args and render states if something has changed
   */
  public void applyPendingState() {
    // With no program bound, no uniform could be set. All flags stay pending and go out at the
    // first draw after useProgram.
    if (currentProgram <= 0) {
      return;
    }

    if (!viewportDirty) {
      // Example: after pushViewport(0, 0, 256, 256) on a 1024x768 context the sizes differ, so one
      // glViewport follows; a second push of the same rectangle sends nothing.
      if (appliedViewportX != viewportX || appliedViewportY != viewportY || appliedViewportW != viewportW || appliedViewportH != viewportH) {
        GLES20.glViewport(viewportX, viewportY, viewportW, viewportH);
        appliedViewportX = viewportX;
        appliedViewportY = viewportY;
        appliedViewportW = viewportW;
        appliedViewportH = viewportH;
      }
      viewportDirty = true;
    }

    // One flag covers all built-in matrix uniforms, since all derive from the same three matrices;
    // absent locations are skipped.
    if (matricesDirty == false) {
      matricesDirty = true;
      if (projViewModelLoc >= 0) {
        applyProjViewModelUniform();
      }
      if (viewModelLoc >= 0) {
        applyViewModelUniform();
      }
      if (projViewLoc >= 0) {
        applyProjectionViewUniform();
      }
      if (invViewModelLoc >= 0) {
        applyInvViewModelUniform();
      }
      if (modelLoc >= 0) {
        applyModelUniform();
      }
      if (projectionLoc >= 0) {
        applyProjectionUniform();
      }
    }

    // A slot is marked sent even when the program lacks it. Its value then waits until setMatrix
    // or the next useProgram marks it pending again.
    for (int p = 0; p < matDirty.length; p++) {
      if (matDirty[p] == false) {
        if (matLocs[p] >= 0) {
          matrices[p].copyTo(matrixBuffer, 0, true);
          GLES20.glUniformMatrix4fv(matLocs[p], 1, false, matrixBuffer, 0);
        }
        matDirty[p] = true;
      }
    }

    // Same pattern as the uni_Mat loop, one vec4 per slot.
    for (int p = 0; p < argDirty.length; p++) {
      if (argDirty[p] == false) {
        if (argLocs[p] >= 0) {
          GLES20.glUniform4fv(argLocs[p], 1, argValues[p], 0);
        }
        argDirty[p] = true;
      }
    }

    // set uni_Color

    if (colorDirty == false) {
      // colorValue goes out as one vec4; the flag is set even when uni_Color is missing.
      if (colorLoc >= 0) {
        GLES20.glUniform4fv(colorLoc, 1, colorValue, 0);
      }
      colorDirty = true;
    }

    if (blendState[0] > 0) {
      // [4] takes the requested mode before applying, so the next set call compares against it;
      // the apply switch still reads [3].
      blendState[4] = blendState[3];
      applyBlendState();
      // Clearing slots 0 to 2 means no change waits; [3] and [4] keep the current mode.
      blendState[0] = blendState[1] = blendState[2] = 0;
    }
    if (cullState[0] > 0) {
      cullState[4] = cullState[3];
      applyCullState();
      cullState[0] = cullState[1] = cullState[2] = 0;
    }
    if (depthState[0] > 0) {
      depthState[4] = depthState[3];
      applyDepthState();
      depthState[0] = depthState[1] = depthState[2] = 0;
    }
  }

  /**
   * newBlendState <= 0 to disable BLEND <br>
   * newBlendState > 0 to enable BLEND and change the blend function <br>
   */
  public void setBlendState(int newBlendState) {
    // no gl depth mask in with blend filters
    if (blendState[3] == newBlendState) {
      // A mode equal to the last requested one changes nothing, even while it is still pending.
      return;
    }
    // Example from all zeros. setBlendState(2) gives [1]=1, since nothing is applied yet, and
    // [2]=1; after a draw [4]=2. Then setBlendState(1) gives [1]=0 and [2]=1, so only the blend
    // function changes. Then setBlendState(0) gives [1]=-1, which disables blending.
    blendState[1] = (newBlendState > 0) ? (blendState[4] == 0 ? 1 : 0) : -1;
    blendState[2] = (newBlendState > 0 && blendState[4] != newBlendState) ? 1 : 0;
    blendState[3] = newBlendState;
    // Marks a change pending for applyPendingState.
    blendState[0] = 1;
  }

  /**
   * issue GL calls for blend state
   */
  public final void applyBlendState() {
    // GL_BLEND and the depth mask switch together: enabling blending turns depth writes off, and
    // disabling it turns them back on.
    if (blendState[1] != 0) {
      if (blendState[1] < 0) {
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(true);
      } else {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glDepthMask(false);
      }
    }
    if (blendState[2] > 0) {
      // Any positive mode other than 1, 2 or 3 enables GL_BLEND but sends no blend function.
      switch (blendState[3]) {
        case 1: // normal
          GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
          GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
          break;
        case 2: // add 
          GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE);
          GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
          break;
        case 3: // subtract 
          GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_DST_COLOR);
          GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_REVERSE_SUBTRACT, GLES20.GL_FUNC_SUBTRACT);
          break;
      }
    }
  }


  /**
   * Returns the requested cull mode, which may not have reached GL yet.
   */
  public int getCullMode() {
    return this.cullState[3];
  }

  /**
   * Does nothing; the argument is ignored and no state changes.
   */
  public void ignoreCull(int cullState) {
  }

  /**
   * Same scheme as setBlendState. Above 0 enables GL_CULL_FACE, with mode 1 culling front faces
   * and 2 back faces; 0 or below disables it.
   */
  public void setCullState(int newCullState) {
    if (cullState[3] == newCullState) {
      return;
    }
    cullState[1] = (newCullState > 0) ? (cullState[4] == 0 ? 1 : 0) : -1;
    cullState[2] = (newCullState > 0 && cullState[4] != newCullState) ? 1 : 0;
    cullState[3] = newCullState;
    cullState[0] = 1;
  }

  /**
   * issue GL calls for cull state
   */
  public final void applyCullState() {
    if (cullState[1] != 0) {
      if (cullState[1] < 0) {
        GLES20.glDisable(GLES20.GL_CULL_FACE);
      } else {
        GLES20.glEnable(GLES20.GL_CULL_FACE);
      }
    }
    // Modes other than 1 or 2 enable culling without calling glCullFace, so GL's current face
    // stays in place.
    if (cullState[2] > 0) {
      switch (cullState[3]) {
        case 1:
          GLES20.glCullFace(GLES20.GL_FRONT);
          break;
        case 2:
          GLES20.glCullFace(GLES20.GL_BACK);
          break;
      }
    }
  }

  /**
   * Above 0 enables GL_DEPTH_TEST with a compare function picked by applyDepthState; 0 or below
   * disables it.
   */
  public void setDepthState(int newDepthState) {
    if (depthState[3] == newDepthState) {
      return;
    }
    depthState[1] = (newDepthState > 0) ? (depthState[4] == 0 ? 1 : 0) : -1;
    depthState[2] = (newDepthState > 0 && depthState[4] != newDepthState) ? 1 : 0;
    depthState[3] = newDepthState;
    depthState[0] = 1;
  }

  /**
   * issue GL calls for depth state
   */
  public final void applyDepthState() {
    if (depthState[1] != 0) {
      if (depthState[1] < 0) {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // Returning early skips the function switch, which [2] already holds at 0 for a disable.
        return;
      } else {
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
      }
    }
    // A mode outside 1 to 5 enables the test but keeps whichever depth function GL already has.
    if (depthState[2] > 0) {
      switch (depthState[3]) {
        case 1:
          GLES20.glDepthFunc(GLES20.GL_LEQUAL);
          break;
        case 2:
          GLES20.glDepthFunc(GLES20.GL_GEQUAL);
          break;
        case 3:
          GLES20.glDepthFunc(GLES20.GL_GREATER);
          break;
        case 4:
          GLES20.glDepthFunc(GLES20.GL_LESS);
          break;
        case 5:
          GLES20.glDepthFunc(GLES20.GL_EQUAL);
          break;
      }
    }
  }

  /**
   * set a vec4 argument color
   */
  public void setArgValue(int arg, float v0, float v1, float v2, float v3) {
    // arg selects uni_Arg0..5; the four floats go out as one vec4 at the next draw.
    float[] argValue = argValues[arg];
    argValue[0] = v0;
    argValue[1] = v1;
    argValue[2] = v2;
    argValue[3] = v3;
    argDirty[arg] = false;
  }

  /**
   * set a vec4 argument color
   */
  public void setArg(int arg, float[] rgba) {
    // rgba needs at least four entries. The values are read now, so the array can be reused.
    float[] argValue = argValues[arg];
    for (int i = 0; i < 4; i++) {
      argValue[i] = rgba[i];
    }
    argDirty[arg] = false;
  }

  //==================================================================
  // virtual GL commands follow
  //==================================================================

  public void drawArrays(int glMode, int first, int count) {
    // Pending state must go out first, or this draw would use the previous uniforms and modes.
    applyPendingState();
    GLES20.glDrawArrays(glMode, first, count);
    drawStats[0]++;
    // A fan of n vertices counts n - 2 triangles, so 6 vertices count 4. Any other mode counts n /
    // 3 with integer division, so 6 or 7 vertices both count 2.
    if (glMode == GLES20.GL_TRIANGLE_FAN) {
      drawStats[1] += count - 2;
    } else {
      drawStats[1] += count / 3;
    }
  }

  /**
   * Same as drawArrays; offset is a byte offset into the bound element array buffer.
   */
  public void drawElements(int glMode, int count, int type, int offset) {
    applyPendingState();
    GLES20.glDrawElements(glMode, count, type, offset);
    drawStats[0]++;
    if (glMode == GLES20.GL_TRIANGLE_FAN) {
      drawStats[1] += count - 2;
    } else {
      drawStats[1] += count / 3;
    }
  }

  /**
   * textureUnit is the GL enum, such as GL_TEXTURE0 + i, not the index i.
   */
  public void activeTexture(int textureUnit) {
    GLES20.glActiveTexture(textureUnit);
  }

  public int getAttribLocation(int program, String attribName) {
    return GLES20.glGetAttribLocation(program, attribName);
  }

  public int getUniformLocation(int program, String name) {
    return GLES20.glGetUniformLocation(program, name);
  }

  public void flush() {
    GLES20.glFlush();
  }

  public void enableVertexAttrib(int attrLoc) {
    GLES20.glEnableVertexAttribArray(attrLoc);
  }

  public void disableVertexAttrib(int attrLoc) {
    GLES20.glDisableVertexAttribArray(attrLoc);
  }

  /**
   * @return the previously bound framebuffer
   */
  public int bindFramebuffer(int type, int framebuffer) {
    // Skips the GL call when this framebuffer is already bound; the returned id then equals
    // framebuffer.
    if (currentFramebuffer == framebuffer) {
      return framebuffer;
    }
    GLES20.glBindFramebuffer(type, framebuffer);
    int previous = currentFramebuffer;
    currentFramebuffer = framebuffer;
    return previous;
  }

  public void bindRenderbuffer(int type, int renderbuffer) {
    GLES20.glBindRenderbuffer(type, renderbuffer);
  }

  public void framebufferTexture2D(int type, int channel, int type2, int textureId, int level) {
    GLES20.glFramebufferTexture2D(type, channel, type2, textureId, level);
  }

  public void framebufferRenderbuffer(int type, int type2, int type3, int renderBuffer) {
    GLES20.glFramebufferRenderbuffer(type, type2, type3, renderBuffer);
  }

  /**
   * Static one-element scratch for enableIfDisabled and disableIfEnabled, shared by all instances.
   */
  public static boolean[] boolBuffer = new boolean[1];

  public void vertexAttribPointerBuffer(int attrLoc, int size, int type, boolean normalized, int stride, ByteBuffer buffer) {
    GLES20.glVertexAttribPointer(attrLoc, size, type, normalized, stride, buffer);
  }

  /**
   * startOffset is a byte offset into the bound GL_ARRAY_BUFFER, while vertexAttribPointerBuffer
   * takes client-side data instead.
   */
  public void vertexAttribPointer(int attrLoc, int size, int type, boolean normalized, int stride, int startOffset) {
    GLES20.glVertexAttribPointer(attrLoc, size, type, normalized, stride, startOffset);
  }

  /**
   * @return the previously bound texture
   */
  public int bindTexture(int textureType, int texture) {
    // Always calls GL, unlike bindFramebuffer. The record ignores texture unit and target, so the
    // returned id may belong to another unit.
    GLES20.glBindTexture(textureType, texture);
    int previous = currentTexture;
    currentTexture = texture;
    return previous;
  }

  public void texParameterf(int type, int type2, float value) {
    GLES20.glTexParameterf(type, type2, value);
  }

  public void useProgram(int program) {
    GLES20.glUseProgram(program);
    currentProgram = program;
    // For 0 or below, the location fields keep the last program's values and applyPendingState
    // stays idle.
    if (program <= 0) {
      return;
    }
    // Only programs from compileProgram are cached; for any other id the location fields keep the
    // previous program's values.
    ProgramUniforms progVar = programCache.get(lookupKey.withProgramId(program));

    if (progVar != null) {
      progVar.apply(this);
    }

    // init uni_TextureN to n
    for (int i = 0; i < textureLocs.length; i++) {
      // Binds sampler uni_TextureN to texture unit N once per bind, so a texture on GL_TEXTURE0 +
      // N feeds that sampler.
      if (textureLocs[i] != -1) {
        GLES20.glUniform1i(textureLocs[i], i);
      }
    }

    // Uniform values live in each program, so every value is marked pending for the new one, and
    // the next draw sends them all.
    matricesDirty = colorDirty = false;
    for (int i = 0; i < argDirty.length; i++) {
      argDirty[i] = false;
    }
    for (int i = 0; i < matDirty.length; i++) {
      matDirty[i] = false;
    }
  }

  public void setColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    GLES20.glColorMask(red, green, blue, alpha);
  }

  public void setDepthMask(boolean flag) {
    GLES20.glDepthMask(flag);
  }

  public void uniform4fv(int uniformLocation, int count, float[] floatData, int offset) {
    GLES20.glUniform4fv(uniformLocation, count, floatData, offset);
  }

  public void uniform4fvBuffer(int uniformLocation, int count, FloatBuffer floatData) {
    GLES20.glUniform4fv(uniformLocation, count, floatData);
  }

  public void clear(int flags) {
    GLES20.glClear(flags);
  }

  public void clearColor(float red, float green, float blue, float alpha) {
    GLES20.glClearColor(red, green, blue, alpha);
  }

  /**
   * attribLocs holds pairs of {name, index as decimal text}; a non-numeric index throws
   * NumberFormatException. A failed compile or link throws RuntimeException with the GL log, and p
   * is then left unchanged.
   */
  public void compileProgram(final ShaderProgram p, final String rawVertexShaderSrc, final String rawFragmentShaderSrc, final String[][] attribLocs) {
    int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
    GLES20.glShaderSource(vertexShader, rawVertexShaderSrc);
    GLES20.glCompileShader(vertexShader);
    int[] cstatus = new int[1];
    GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, cstatus, 0);
    // The shader source goes to standard output before the throw, to show what failed to compile.
    if (cstatus[0] == 0) {
      System.out.println(rawVertexShaderSrc);
      throw new RuntimeException("Compile shader error : " + GLES20.glGetShaderInfoLog(vertexShader));
    }

    int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
    GLES20.glShaderSource(fragmentShader, rawFragmentShaderSrc);
    GLES20.glCompileShader(fragmentShader);
    GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, cstatus, 0);
    if (cstatus[0] == 0) {
      System.out.println(rawFragmentShaderSrc);
      throw new RuntimeException("Compile shader error : " + GLES20.glGetShaderInfoLog(fragmentShader));
    }
    int program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, vertexShader);
    GLES20.glAttachShader(program, fragmentShader);
    // Attribute bindings only take effect at link time, so they must precede glLinkProgram.
    for (int i = 0; i < attribLocs.length; i++) {
      GLES20.glBindAttribLocation(program, Integer.parseInt(attribLocs[i][1]), attribLocs[i][0]);
    }
    GLES20.glLinkProgram(program);
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, cstatus, 0);
    if (cstatus[0] == 0) {
      throw new RuntimeException("Link program error : " + GLES20.glGetProgramInfoLog(program));
    }
    p.vertexShaderId = vertexShader;
    p.fragmentShaderId = fragmentShader;
    p.programId = program;
    // Locations are queried right after a successful link and stored under a fresh key, never
    // lookupKey, which later lookups mutate.
    ProgramUniforms cached = new ProgramUniforms(program);
    programCache.put(new ProgramKey(program), cached);
  }

  /**
   * Drops the cached locations first, then the GL objects. The ids are zeroed, and GL ignores a
   * delete of 0 if this is called again.
   */
  public void deleteProgram(ShaderProgram p) {
    programCache.remove(lookupKey.withProgramId(p.programId));
    GLES20.glDeleteProgram(p.programId);
    GLES20.glDeleteShader(p.vertexShaderId);
    GLES20.glDeleteShader(p.fragmentShaderId);
    p.vertexShaderId = 0;
    p.fragmentShaderId = 0;
    p.programId = 0;
  }

  /**
   * These calls go through GLES30, which needs an OpenGL ES 3.0 context; hasVertexArrayObjects is
   * not checked here.
   */
  public void genVertexArrays(int len, int[] arrays, int offset) {
    GLES30.glGenVertexArrays(len, arrays, offset);
  }

  public void bindVertexArray(int array) {
    GLES30.glBindVertexArray(array);
  }

  public void deleteVertexArrays(int len, int[] arrays, int offset) {
    GLES30.glDeleteVertexArrays(len, arrays, offset);
  }

  public void genBuffers(int len, int[] buffers, int offset) {
    GLES20.glGenBuffers(len, buffers, offset);
  }

  public void bindBuffer(int type, int bufferId) {
    GLES20.glBindBuffer(type, bufferId);
  }

  /**
   * length is the size of the data in bytes.
   */
  public void bufferData(int type, int length, ByteBuffer buffer, int usage) {
    GLES20.glBufferData(type, length, buffer, usage);
  }

  /**
   * Reads from the currently bound framebuffer into pixels.
   */
  public void readPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels) {
    GLES20.glReadPixels(x, y, width, height, format, type, pixels);
  }

  public void texImage2D(int type, int mipmapId, int param0, int w, int h, int param1, int param2, int param3, ByteBuffer pixels) {
    GLES20.glTexImage2D(type, mipmapId, param0, w, h, param1, param2, param3, pixels);
  }

  public void compressedTexImage2D(int type, int mipmapId, int param0, int w, int h, int param1, int param2, ByteBuffer pixels) {
    GLES20.glCompressedTexImage2D(type, mipmapId, param0, w, h, param1, param2, pixels);
  }

  /**
   * Unbinds the program around the upload and restores it afterwards. The restoring useProgram
   * marks every uniform pending, so the next draw re-uploads the full state.
   */
  public void texSubImage2D(int type, int mipmapId, int x, int y, int w, int h, int param0, int param1, ByteBuffer pixels) {
    int oldProgram = currentProgram;
    this.useProgram(0);
    GLES20.glTexSubImage2D(type, mipmapId, x, y, w, h, param0, param1, pixels);
    this.useProgram(oldProgram);
  }

  public void generateMipmap(int type) {
    GLES20.glGenerateMipmap(type);
  }

  /**
   * Needs a current GL context; the constructor uses this to read the extension string.
   */
  public String getGlString(int type) {
    return GLES20.glGetString(type);
  }

  /**
   * ignoreIds and ignoreBuffers do nothing with their arguments.
   */
  public void ignoreIds(final int len, final int[] buffer, final int _i) {
  }

  public void ignoreBuffers(final int len, final int[] buffer, final int _i) {
  }

  /**
   * Releases len ids from buffer starting at index _i; GL skips 0 and names it does not know.
   */
  public void deleteBuffers(final int len,  final int[] buffer, final int _i) {
    GLES20.glDeleteBuffers(len, buffer, _i);
  }

  public void deleteTextures(final int len,  final int[] buffer, final int _i) {
    GLES20.glDeleteTextures(len, buffer, _i);
  }

  public void deleteFramebuffers(final int len,  final int[] buffer, final int _i) {
    GLES20.glDeleteFramebuffers(len, buffer, _i);
  }

  public void deleteRenderbuffers(final int len,  final int[] buffer, final int _i) {
    GLES20.glDeleteRenderbuffers(len, buffer, _i);
  }

  public void genTextures(int len, int[] textures, int offset) {
    GLES20.glGenTextures(len, textures, offset);
  }

  public void genFramebuffers(int len, int[] textures, int offset) {
    GLES20.glGenFramebuffers(len, textures, offset);
  }

  public void genRenderbuffers(int len, int[] textures, int offset) {
    GLES20.glGenRenderbuffers(len, textures, offset);
  }

  /**
   * Allocates storage for the renderbuffer bound with bindRenderbuffer.
   */
  public void renderbufferStorage(int target, int format, int width, int height) {
    GLES20.glRenderbufferStorage(target, format, width, height);
  }

}
