/*
 * Routes script function calls to engine services for rendering, input, audio, storage, resources
 * and terrain. invoke switches on the hash code of the called name and reads its arguments by
 * position from the ScriptValue array. Each branch returns either null, meaning no value, or the
 * shared result object, which it fills in place. Names that match no case go to the journal, then
 * to the host handler, and raise EngineException if neither accepts them. Scene loads and finish
 * requests are only recorded by invoke; update carries them out and also restarts the remembered
 * music track.
 */
package app.render;

import app.packet.DesBase64Codec;
import app.Host;
import app.PlatformInfo;
import app.ResourceLoader;
import app.UrlFetcher;
import app.convert.JsonConverter;
import app.engine.Config;
import app.engine.EngineException;
import app.engine.GameLoop;
import app.engine.GestureTracker;
import app.engine.MusicTrack;
import app.engine.RenderState;
import app.engine.ScriptThread;
import app.engine.Shader2;
import app.engine.TableFile;
import app.engine.TextureImage;
import app.render2.Animation2;
import app.render2.Animator2;
import app.render2.Button2;
import app.render2.Composite;
import app.render2.Particle;
import app.render2.TextArea;
import app.render2.TextureRegion;
import app.render2.Texture;
import app.render2.TrailBatch;
import app.script.table.BoundedMap;
import app.script.table.IntList;
import app.script.table.LinkedDeque;
import app.script.table.Matrix4;
import app.script.table.ObjectList;
import app.script.table.SortComparator;
import app.script.table.Vector3;
import app.terrain.Camera;
import app.terrain.RayPicker;
import app.terrain.Terrain;
import java.util.Calendar;
import java.util.Date;

public final class FunctionDispatcher {

    /**
     * Script thread that callBuiltin, hasAsset and the resume, close and pause methods act on. It
     * is null until openScene runs, so those methods need openScene to have been called first.
     * openScene replaces it and suspends the old thread if that thread is still active.
     */
    public ScriptThread currentScene;
    /**
     * Context given to the constructor and returned by getEnvironment. invoke reads readiness,
     * depth, phase and timing from it, and update sends it the deferred script-load, scene-load
     * and finish requests.
     */
    public FileUtil environment;
    /**
     * One comparator shared by all sort requests. Each sort call sets its expression just before
     * sorting, so the comparator always holds the expression of the most recent sort.
     */
    public ExpressionComparer matcher;
    /**
     * Two-slot array that ExpressionComparer fills with the pair being compared before it calls
     * the script. The slots are overwritten on every comparison, so the script sees only the
     * current pair.
     */
    public ScriptValue[] argBuffer;
    public GameLoop platform;
    /**
     * Shared return value for invoke. Branches that produce a value write it into this one object
     * and return it. A caller must read or copy the value before the next invoke call, because
     * that call overwrites it.
     */
    public ScriptValue result;
    /**
     * Reusable list returned by the map-listing functions when their second argument is false. It
     * is cleared at the start of each such call, so an array handed out by an earlier call changes
     * as well.
     */
    public ObjectList emptyList;
    /**
     * Scratch list that collectPoints clears and refills on every call before storing it in
     * result. An array obtained from an earlier collectPoints call is therefore replaced by the
     * next one.
     */
    public ObjectList pathBuffer;
    /**
     * Scratch vector shared by resetOrigin, the matrix scale, translation and angle reads, and
     * renderTile's touch-point mapping. A value taken from it stays valid only until the next of
     * these calls writes it.
     */
    public Vector3 offset;

    /**
     * Camera helper used by the composite functions. They load it with applyTo or applyResource,
     * then read it back with writeTo, either into a fresh value or into a caller's reference.
     */
    public Camera sprites;
    /**
     * Matrix returned by selectTransform. Every call overwrites and returns this same object, so a
     * previously returned transform changes when another one is requested.
     */
    public Matrix4 tempTransform;
    /**
     * Holds the four color components read back by the current-color function. Its elements are
     * written in place on each call, and result is then assigned from it.
     */
    public ScriptValue colorResult;
    /**
     * Scratch matrix for renderTile. It first holds the inverted local transform used to map the
     * touch point, then a saved copy of the layer matrix while the pick runs.
     */
    public Matrix4 workTransform;
    /**
     * Six-slot buffer that copyFloats fills from TextureImage.getRegionBounds. Its length also
     * sets how many entries listResult receives.
     */
    public float[] matrixValues;
    /**
     * List value filled by copyFloats and returned by the region-bounds function. It receives six
     * empty entries the first time, while its type is still 0, and is rewritten in place on later
     * calls.
     */
    public ScriptValue listResult;
    /**
     * Name that getView passes to Terrain.load. A script sets it. While it is null,
     * applyTransformScale returns without drawing.
     */
    public String viewName;
    /**
     * Deferred request code that update consumes. 0 means none, 1 loads a script, 2 loads a scene
     * and 3 finishes. invoke only sets the code; update acts on it and resets it to 0.
     */
    public int pendingAction;
    /**
     * Name used by pendingAction codes 1 and 2. It keeps its last value after update resets the
     * code.
     */
    public String pendingName;
    /**
     * Track id that update keeps playing. It starts as the track playing when the dispatcher is
     * built. It is set whenever a script plays a track and set to 0 when a script stops music,
     * which keeps update from restarting it.
     */
    public int seed = MusicTrack.getCurrentId();

    /**
     * Allocates the scratch buffers and the shared result up front, so invoke reuses them instead
     * of creating new ones per call. currentScene is left null until openScene runs.
     */
    @SuppressWarnings("LeakingThisInConstructor")
    public FunctionDispatcher(GameLoop platform, FileUtil context) {
        this.matcher = new ExpressionComparer();
        this.argBuffer = new ScriptValue[2];
        this.result = new ScriptValue();
        this.emptyList = new ObjectList();
        this.pathBuffer = new ObjectList();
        this.offset = new Vector3();
        this.sprites = new Camera();
        this.tempTransform = new Matrix4();
        this.colorResult = new ScriptValue();
        this.workTransform = new Matrix4();
        this.matrixValues = new float[6];
        this.listResult = new ScriptValue();
        this.platform = platform;
        this.environment = context;
    }

    /**
     * Masks a bit field and shifts it down. shift << bit builds the mask first, because << binds
     * tighter than &, then the masked value is shifted right by bit. Example: source 208
     * (0b11010000), bit 4 and shift 15 give mask 240; 208 & 240 = 208, and 208 >> 4 = 13. The
     * right shift is arithmetic, so a field that reaches bit 31 comes back negative.
     */
    public final int extractBits(int source, int bit, int shift) {
        return (source & shift << bit) >> bit;
    }

    /**
     * Writes offset into the field that starts at bit value and has mask shift. The field is
     * cleared with ~(shift << value), then offset << value is ORed in. Example: source 255, value
     * 4, shift 15 and offset 3 give 255 & ~240 = 15, and 15 | 48 = 63. offset is ORed in unmasked,
     * so callers keep it within shift's width.
     */
    public final int setBits(int source, int value, int shift, int offset) {
        return (source & ~(shift << value)) | (offset << value);
    }

    /**
     * Picks what lies under the first touch point in a scene renderer's own space. The touch point
     * is mapped through the inverse of the current matrix, offset to the origin chosen by i and
     * the overlay size. The pick then runs with the renderer's projection temporarily installed as
     * the layer matrix.
     */
    public final ScriptValue renderTile(SceneRenderer sceneRenderer, int i) {
        this.workTransform.set(RenderState.getMatrix());
        Texture overlay = sceneRenderer.overlay;
        float originX = TextureImage.originOffsetX(i, overlay.getWidth());
        float originY = TextureImage.originOffsetY(i, overlay.getHeight());
        // Translating to the tile origin and then inverting gives a mapping from screen to tile
        // coordinates, which the next steps apply to the first touch point.
        this.workTransform.translate(originX, originY, 0.0f);
        this.workTransform.inverse();
        this.offset.set(GestureTracker.getFirstX(), GestureTracker.getFirstY(), 0.0f);
        this.workTransform.transformPoint(this.offset);
        // The mapped point is truncated toward zero, not rounded. For example, 12.9 becomes 12 and
        // -0.5 becomes 0.
        int x = (int) this.offset.x;
        int y = (int) this.offset.y;
        Matrix4 m = RenderState.getLayerMatrix();
        // workTransform is no longer needed for the touch point, so it now saves the layer matrix.
        // The projection is installed only for the pick and restored right after, so later drawing
        // sees the original layer matrix.
        this.workTransform.set(m);
        m.set(sceneRenderer.projectionMatrix);
        ScriptValue target = RayPicker.pick(sceneRenderer.capacity, x, y);
        m.set(this.workTransform);
        return target;
    }

    /**
     * Runs one script function. Because the switch is on String.hashCode, any two names with the
     * same hash reach the same branch. Arguments are read by position without a count check, so a
     * short array throws ArrayIndexOutOfBoundsException. Object arguments are cast to the expected
     * engine type, and a mismatch throws ClassCastException.
     */
    public ScriptValue invoke(ScriptThread script, String name, ScriptValue[] args) {
        // Script functions are dispatched by the hash code of their name.
        switch (name.hashCode()) {
            case -2126254274:
                RenderState.setIndexOffset(args[0].getInt());
                return null;
            case -2090648763:
                // Takes a substring from a start index and a length, not an end index. Example:
                // "abcdef" with start 1 and length 3 reads indexes 1 to 4 (end excluded) and gives
                // "bcd". A range outside the string throws StringIndexOutOfBoundsException.
                this.result.setString(args[0].getString().substring(args[1].getInt(), args[1].getInt() + args[2].getInt()));
                return this.result;
            case -2078359409:
                this.result.setString(CodecUtil.applyFilter(args[0].getString()));
                return this.result;
            case -2055969700:
                this.result.setObject(new Animation2(args[0].getString(), args[1].getInt()));
                return this.result;
            case -2055444833:
                RenderState.popStencilPass();
                return null;
            case -2055247305:
                CodecUtil.setMode(args[0].getInt());
                return null;
            case -2055247304:
                CodecUtil.setModeWithValue(args[0].getInt(), args[1].getInt());
                return null;
            case -2018908424: {
                TextureRegion region = (TextureRegion) args[0].getObject();
                // args[1] is read both as a string and as an int from the same value. Mirroring
                // and offsets come from the region itself. This form passes zero for the two extra
                // offsets that the five-argument form takes from args[2] and args[3].
                RenderState.emitScaledSprite(region.getTexture(), args[1].getString(), args[1].getInt(), region.mirrored, region.offsetY, region.offsetX, 0.0f, 0.0f, args[2].getInt());
                return null;
            }
            case -2018908422: {
                TextureRegion region = (TextureRegion) args[0].getObject();
                RenderState.emitScaledSprite(region.getTexture(), args[1].getString(), args[1].getInt(), region.mirrored, region.offsetY, region.offsetX, args[2].getDecimal(), args[3].getDecimal(), args[4].getInt());
                return null;
            }
            case -2011758052:
                this.platform.loadResource(args[0].getString(), args[1].getString());
                return null;
            case -2011652200:
                // Converts design coordinates to screen coordinates as value * scale ratio +
                // screen offset. Example: ratio 2 and offset X 10 turn x = 5 into 20. z passes
                // through unscaled, and the resulting vector is written into the array that
                // args[3] refers to.
                this.writeVector(CodecUtil.makeVector(
                        (args[0].getDecimal() * GameLoop.getScaleRatio()) + GameLoop.getOffsetX(),
                        (args[1].getDecimal() * GameLoop.getScaleRatio()) + GameLoop.getOffsetY(),
                        args[2].getDecimal()), args[3].resolveRefer());
                return null;
            case -2008538382:
                // In the Replacement variants, the shorter forms pass -1 for both indexes and null
                // for the pieces they lack. A trailing array argument of type 0 is passed as null
                // rather than read as an array.
                this.result.setObject(new Replacement(args[0].getString(), -1, args[1].getString(), -1, new ScriptValue(args[2]), args[3].getString(), null));
                return this.result;
            case -2008538381:
                this.result.setObject(new Replacement(args[0].getString(), -1, args[1].getString(), -1, new ScriptValue(args[2]), args[3].getString(), args[4].getType() != 0 ? args[4].getArray() : null));
                return this.result;
            case -2008538380:
                this.result.setObject(new Replacement(args[0].getString(), args[1].getInt(), args[2].getString(), args[3].getInt(), new ScriptValue(args[4]), args[5].getString(), null));
                return this.result;
            case -2008538379:
                this.result.setObject(new Replacement(args[0].getString(), args[1].getInt(), args[2].getString(), args[3].getInt(), new ScriptValue(args[4]), args[5].getString(), args[6].getType() != 0 ? args[6].getArray() : null));
                return this.result;
            case -2001811379: {
                // The separator is escaped first, so it splits on literal text rather than on a
                // regex. Java's split drops trailing empty pieces. For example, "a,b,," split on
                // "," gives two elements, a and b.
                String[] sl = args[0].getString().split(this.escapeRegex(args[1].getString()));
                // The list is sized one larger than the number of pieces, and a new list is built
                // on every call. result holds the array.
                ObjectList l = new ObjectList(sl.length + 1);
                for (int i = 0; i < sl.length; ++i) {
                    l.add(new ScriptValue(sl[i]));
                }
                this.result.setArray(l);
                return this.result;
            }
            case -1999996531:
                ((Particle) (Sprite) args[0].getObject()).clearNeedsUpdate();
                return null;
            case -1990370973:
                UrlFetcher.fetchQuietly(args[0].getString());
                return null;
            case -1975392870:
                RenderState.popState();
                return this.result;
            case -1966667478:
                this.result.setDecimal(CodecUtil.readFloatSetting());
                return this.result;
            case -1966667477:
                this.result.setInt(CodecUtil.readIntSetting(args[0].getInt()));
                return this.result;
            case -1966667476:
                this.result.setInt(CodecUtil.readIntRange(args[0].getInt(), args[1].getInt()));
                return this.result;
            case -1934672952: {
                Button2 button = (Button2) args[0].getObject();
                // The button is updated with whether the script may run, then drawn. The int
                // returned by update is what the script gets back. The drawn state already
                // reflects that update.
                int buttonResult = button.update(script.canRun());
                button.draw(0.0f, 0.0f, false);
                this.result.setInt(buttonResult);
                return this.result;
            }
            case -1934672950: {
                Button2 button = (Button2) args[0].getObject();
                int buttonResult = button.update(script.canRun());
                button.draw(args[1].getDecimal(), args[2].getDecimal(), false);
                this.result.setInt(buttonResult);
                return this.result;
            }
            case -1934187245:
                this.result.setBoolean(CodecUtil.compareBlocks(args[0].getArray(), args[1].getArray(), args[2].resolveRefer().getArray()));
                return this.result;
            case -1927375779:
                // Maps a layer to an odd multiple of 100: layer 3 gives (3 * 2 + 1) * 100 = 700.
                // The two-argument form adds a sub-value, so layer 3 with sub-value 5 gives 705.
                // The layer-with-light functions below use layer * 200 instead, which gives 600
                // for layer 3.
                script.setPriority((args[0].getInt() * 2 + 1) * 100);
                RenderState.selectLayer(args[0].getInt(), 0);
                return null;
            case -1927375778:
                script.setPriority((args[0].getInt() * 2 + 1) * 100 + args[1].getInt());
                RenderState.selectLayer(args[0].getInt(), args[1].getInt());
                return null;
            case -1921341406:
                this.environment.reset();
                return null;
            case -1920549941:
                this.result.setObject(new Replacement(args[0].getString(), -1, args[1].getString(), -1, null, null, null));
                return this.result;
            case -1920549940:
                this.result.setObject(new Replacement(args[0].getString(), -1, args[1].getString(), -1, null, null, args[2].getType() != 0 ? args[2].getArray() : null));
                return this.result;
            case -1920549939:
                this.result.setObject(new Replacement(args[0].getString(), args[1].getInt(), args[2].getString(), args[3].getInt(), null, null, null));
                return this.result;
            case -1920549938:
                this.result.setObject(new Replacement(args[0].getString(), args[1].getInt(), args[2].getString(), args[3].getInt(), null, null, args[4].getType() != 0 ? args[4].getArray() : null));
                return this.result;
            case -1905666138:
                MusicTrack.play(args[0].getInt());
                // Recording the id lets update start this track again whenever another track is
                // playing and the environment is ready.
                this.seed = args[0].getInt();
                return null;
            case -1881671485: {
                Sprite spr = (Sprite) args[0].getObject();
                // Without an explicit layer, the sprite's own layerIndex is used. The variant
                // below takes the layer from args[1].
                this.result.setDecimal(spr.getScaledWidth(spr.layerIndex));
                return this.result;
            }
            case -1881671484: {
                Sprite spr = (Sprite) args[0].getObject();
                this.result.setDecimal(spr.getScaledWidth(args[1].getInt()));
                return this.result;
            }
            case -1881657070: {
                Sprite spr = (Sprite) args[0].getObject();
                this.result.setDecimal(spr.getOffsetX(spr.layerIndex));
                return this.result;
            }
            case -1881657069: {
                Sprite spr = (Sprite) args[0].getObject();
                this.result.setDecimal(spr.getOffsetX(args[1].getInt()));
                return this.result;
            }
            case -1870761775:
                RenderState.setScissor(true);
                return null;
            case -1849078587: {
                Vector3 vector3 = ((Animator2) args[0].getObject()).computeOffset();
                // The x, y and z of the animator offset are written straight into elements 0 to 2
                // of args[1], without resolveRefer. args[1] must therefore already be an array
                // with at least three elements.
                args[1].elementAt(0).setDecimal(vector3.x);
                args[1].elementAt(1).setDecimal(vector3.y);
                args[1].elementAt(2).setDecimal(vector3.z);
                return null;
            }
            case -1846236208:
                Button2.releaseActive();
                return null;
            case -1840651903:
                RenderState.scaleMatrix(args[0].getDecimal(), args[1].getDecimal(), 0.0f);
                return null;
            case -1840651902:
                RenderState.scaleMatrix(args[0].getDecimal(), args[1].getDecimal(), args[2].getDecimal());
                return null;
            case -1835329031:
                this.result.setInt(TableFile.lookupRowId(args[0].getInt(), args[1].getInt()));
                return this.result;
            case -1824645678:
                RenderState.setLayerFlag(false);
                return null;
            case -1794594775:
                RenderState.drawWithHandle(args[0].getArray(), true);
                return null;
            case -1759097887:
                RenderState.drawFill(args[0].getDecimal(), args[1].getDecimal(), args[2].getDecimal(), args[3].getDecimal(), true);
                return null;
            case -1753784462:
                RenderState.pushClip(false);
                return null;
            case -1746358411:
                // Converts touch coordinates back to design space as round((x - offset) / scale
                // ratio), the inverse of the design-to-screen mapping. Example: x 110, offset 10
                // and ratio 2 give 50.
                this.result.setInt(Math.round(((float) GestureTracker.getFirstX() - GameLoop.getOffsetX()) / GameLoop.getScaleRatio()));
                return this.result;
            case -1746358410:
                this.result.setInt(Math.round(((float) GestureTracker.getX(args[0].getInt()) - GameLoop.getOffsetX()) / GameLoop.getScaleRatio()));
                return this.result;
            case -1746357450:
                this.result.setInt(Math.round(((float) GestureTracker.getFirstY() - GameLoop.getOffsetY()) / GameLoop.getScaleRatio()));
                return this.result;
            case -1746357449:
                this.result.setInt(Math.round(((float) GestureTracker.getY(args[0].getInt()) - GameLoop.getOffsetY()) / GameLoop.getScaleRatio()));
                return this.result;
            case -1745179558:
                // Casting to char keeps only the low 16 bits. For example, 65 gives "A", and 65601
                // (65536 + 65) also gives "A".
                this.result.setString(String.valueOf((char) args[0].getInt()));
                return this.result;
            case -1740089501:
                ((Button2) args[0].getObject()).setAnimation((Animation2) args[1].getObject());
                return null;
            case -1738638031:
                // Returns the UTF-16 code of the first character, so an empty string throws
                // StringIndexOutOfBoundsException.
                this.result.setInt(args[0].getString().charAt(0));
                return this.result;
            case -1721120299: {
                // Concatenates the text of every list element in order, with no separator. An
                // empty list gives the empty string.
                StringBuffer sb = new StringBuffer();
                ObjectList l2 = args[0].getArray();
                for (int i = 0; i < l2.size(); ++i) {
                    sb.append(l2.get(i));
                }
                this.result.setString(sb.toString());
                return this.result;
            }
            case -1706595569:
                this.platform.getHost().log(args[0].getString(), args[1].getString());
                return null;
            case -1700757820: {
                Sprite spr2 = (Sprite) args[0].getObject();
                // Type 0 clears the replacements by passing null, and other non-object types are
                // used as an array. Type 4 is read with getObject and wrapped in a new one-element
                // list, so a single object and a list of one object behave the same.
                if (args[1].getType() != 4) {
                    spr2.setReplacements(args[1].getType() == 0 ? null : args[1].getArray());
                } else {
                    ScriptValue v = new ScriptValue();
                    v.setObject(args[1].getObject());
                    ObjectList l3 = new ObjectList();
                    l3.add(v);
                    spr2.setReplacements(l3);
                }
                return null;
            }
            case -1694960650:
                RenderState.setMirrored(false);
                return null;
            case -1682924252:
                this.result.setInt(this.platform.getElapsed());
                return this.result;
            case -1667149593:
                this.result.setInt(GestureTracker.claimPending());
                return this.result;
            case -1627343441:
                this.result.setInt(FileUtil.execute(args[0].getString(), args[1], args[2].isBooleanTrue(), this.environment));
                return this.result;
            case -1597173095:
            // Both hash values share this body, so either name returns the host version name, or
            // null when the host has none.
            case -44271616: {
                String version = this.platform.getHost().getVersionName();
                if (version == null) {
                    this.result.setNull();
                } else {
                    this.result.setString(version);
                }
                return this.result;
            }
            case -1590243855:
                Translator.loadFile(args[0].getString());
                return null;
            case -1583035850:
                // The light is drawn only while RenderState allows rendering, and
                // applyTransformScale also does nothing until viewName is set.
                if (RenderState.canRender()) {
                    this.applyTransformScale(args[0].getDecimal());
                }
                return null;
            case -1571300202:
                this.result.setDecimal(this.getView().heightAt(args[0].getDecimal(), args[1].getDecimal()));
                return this.result;
            case -1560965523:
                // Priority here is layer * 200, an even multiple of 100, so layer 2 gives 400. The
                // three-argument form adds a sub-value and also passes it as the layer's second
                // index. Light data comes from the last argument, or null in the one-argument
                // form.
                script.setPriority(args[0].getInt() * 200);
                RenderState.setLayerWithLight(args[0].getInt(), 0, null);
                return null;
            case -1560965522:
                script.setPriority(args[0].getInt() * 200);
                RenderState.setLayerWithLight(args[0].getInt(), 0, args[1]);
                return null;
            case -1560965521:
                script.setPriority(args[0].getInt() * 200 + args[1].getInt());
                RenderState.setLayerWithLight(args[0].getInt(), args[1].getInt(), args[2]);
                return null;
            case -1545521604: {
                Sprite spr3 = (Sprite) args[0].getObject();
                this.result.setBoolean(spr3.isLoaded());
                return this.result;
            }
            case -1538362817:
                RenderState.popStencilLevel();
                return null;
            case -1508212279: {
                Sprite spr4 = (Sprite) args[0].getObject();
                this.result.setString(((Animator2) spr4).getModule().getEventName());
                return this.result;
            }
            case -1478424481:
                this.result.setObject(new Composite(args[0].getString(), args[1].getInt(), true));
                return this.result;
            case -1478424480:
                this.result.setObject(new Composite(args[0].getString(), args[1].getInt(), args[2].isBooleanTrue()));
                return this.result;
            case -1393276954:
                this.result.setObject(new LinkedDeque());
                return this.result;
            case -1393179633: {
                String versionString = this.platform.getHost().getVersionName();
                if (versionString == null) {
                    this.result.setNull();
                } else {
                    // Newlines become the two characters "/n", which the message function further
                    // down turns back into newlines. Only when a version exists does this also
                    // release the active button and clear all gesture tracks.
                    String ver = versionString.replaceAll("\n", "/n");
                    this.result.setString(ver);
                    Button2.releaseActive();
                    GestureTracker.resetAll();
                }
                return this.result;
            }
            case -1378018408:
                this.resetOrigin();
                // resetOrigin chooses the offset: the screen offset normally, or zero while a
                // render stack is pending. The model vector is built from the scaled inputs plus
                // that offset, and z is left unscaled.
                this.writeVector(CodecUtil.makeModelVector(
                        (args[0].getDecimal() * GameLoop.getScaleRatio()) + this.offset.x,
                        (args[1].getDecimal() * GameLoop.getScaleRatio()) + this.offset.y,
                        args[2].getDecimal()), args[3].resolveRefer());
                return null;
            case -1364170889:
                // ceil, floor, round and sqrt all return decimals. ceil(2.1) gives 3.0 and
                // floor(-2.1) gives -3.0.
                this.result.setDecimal((float) Math.ceil(args[0].getDecimal()));
                return this.result;
            case -1353679759:
                RenderState.setScissor(false);
                return null;
            case -1350729770:
                ((Sprite) args[0].getObject()).setEnabled(args[1].isBooleanTrue());
                return null;
            case -1347213753:
                ((Matrix4) args[0].getObject()).getScale(this.offset);
                this.writeVector(this.offset, args[1].resolveRefer());
                return null;
            case -1343506286:
                ((Animator2) (Sprite) args[0].getObject()).addEffect(args[1]);
                return null;
            case -1320569657:
                DataStore.removeEntry(args[0].getString());
                return null;
            case -1253090986:
                // result takes the value returned by copy on the argument, not the argument
                // itself.
                this.result.assign(args[0].copy());
                return this.result;
            case -1233137423:
                this.result.setInt(this.platform.getFrameStatA());
                return this.result;
            case -1233136462:
                this.result.setInt(this.platform.getFrameStatB());
                return this.result;
            case -1233135501:
                this.result.setInt(this.platform.getFrameStatC());
                return this.result;
            case -1223786435: {
                String platformValue = this.lookupPath(args[0].getString());
                if (platformValue != null) {
                    this.result.setString(platformValue);
                } else {
                    this.result.setNull();
                }
                return this.result;
            }
            case -1220648455:
                this.platform.setRenderEnabled(args[0].isBooleanTrue());
                return null;
            case -1182290512:
                RenderState.setColorMultiply(args[0].getDecimal(), args[1].getDecimal(), args[2].getDecimal(), args[3].getDecimal());
                return null;
            case -1163155950:
                this.platform.init();
                return null;
            case -1163155946: {
                String str1 = args[0].getString();
                String str2 = args[1].getString();
                args[2].getString();
                args[3].getString();
                // The two paths are passed with null as the first argument, and the platform is
                // then initialized just as in the plain init function.
                ResourceLoader.initializeWithPaths(null, str1, str2);
                this.platform.init();
                return null;
            }
            case -1142564935:
                ResourceLoader.deleteFile(args[0].getString());
                return null;
            case -1135134037:
                this.result.setObject(new TextArea(args[0].getString(), new ScriptValue(0), 0, args[1].getInt(), args[2].getInt(), args[3].getInt()));
                return this.result;
            case -1135134035:
                this.result.setObject(new TextArea(args[0].getString(), args[1], args[2].getInt(), args[3].getInt(), args[4].getInt(), args[5].getInt()));
                return this.result;
            case -1135134034:
                this.result.setObject(new TextArea(args[0].getString(), args[1].getString(), new ScriptValue(0), 0, args[2].getInt(), args[3].getInt(), args[4].getInt(), args[5].getInt(), args[6].getInt()));
                return this.result;
            case -1135134032:
                this.result.setObject(new TextArea(args[0].getString(), args[1].getString(), args[2], args[3].getInt(), args[4].getInt(), args[5].getInt(), args[6].getInt(), args[7].getInt(), args[8].getInt()));
                return this.result;
            case -1134532119:
                ((LinkedDeque) args[0].getObject()).addFirst(new ScriptValue(args[1]));
                this.result.assign(args[1]);
                return this.result;
            case -1129166098: {
                Button2 button3 = (Button2) args[0].getObject();
                this.result.setObject(button3.getAnimation());
                return this.result;
            }
            case -1108900062:
                TextureImage.selectFormat(args[0].getString());
                ResourceLoader.setAssetDirectory(args[0].getString());
                return null;
            case -1102673619:
                ResourceLoader.loadOutlines();
                return null;
            case -1091333471:
                this.result.setBoolean(CodecUtil.hasEntry(this.platform.getResourceBytes(), args[0].getString()));
                return this.result;
            case -1071332756:
                // The removed element is cast to ScriptValue, which holds because items are only
                // ever added wrapped in ScriptValue.
                this.result.assign((ScriptValue) ((LinkedDeque) args[0].getObject()).removeLast());
                return this.result;
            case -1053291089: {
                Sprite spr5 = (Sprite) args[0].getObject();
                this.result.setBoolean(spr5.paused);
                return this.result;
            }
            case -1004558794:
                this.platform.getHost().setOption(args[0].getString(), args[1].isBooleanTrue());
                return null;
            case -1000652972:
                RenderState.setDepthRange(args[0].getDecimal(), args[1].getDecimal());
                return null;
            case -996236111:
                this.viewName = args[0].getString();
                return null;
            case -991651026:
                this.result.setString(CodecUtil.readResourceText(this.platform.getResourceBytes()));
                return this.result;
            case -986560608:
                this.result.setBoolean(CodecUtil.hasEntryValue(this.platform.getResourceBytes(), args[0].getString()));
                return this.result;
            case -967483636:
                this.result.assign(CodecUtil.readEntry(this.platform.getResourceBytes()));
                return this.result;
            case -964105898:
                this.result.setInt(this.environment.getDepth());
                return this.result;
            case -950088683:
                this.result.setObject(new Particle(args[0].getString()));
                return this.result;
            case -937950537:
                this.result.setString(CodecUtil.normalizeText(args[0].getString()));
                return this.result;
            case -933553187:
                // The third and fourth arguments are multiplied by 1000 before they reach the
                // platform. For example, 3 becomes 3000.
                this.platform.createOverlay(args[0].getString(), args[1].getInt(), args[2].getInt() * 1000, args[3].getInt() * 1000);
                return null;
            case -933553185:
                this.platform.createOverlayFull(args[0].getString(), args[1].getInt(), args[2].getInt() * 1000, args[3].getInt() * 1000, args[4].isBooleanTrue(), args[5].getString());
                return null;
            case -927566816:
                RenderState.applyBlurPass(args[0].getString());
                return null;
            case -907729948:
                this.result.setInt(((LinkedDeque) args[0].getObject()).size());
                return this.result;
            case -903520643:
                ((Sprite) args[0].getObject()).setFrameIndex(args[1].getInt() * 100);
                return null;
            case -897212306:
                RenderState.renderWith(app.engine.Animation2.load(args[0].getString()), args[1].getInt(), null);
                return null;
            case -894746414:
                this.result.setDecimal((float) Math.sqrt(args[0].getDecimal()));
                return this.result;
            case -886136368:
                RenderState.setVerticalRange(args[0].getDecimal(), args[1].getDecimal());
                return null;
            case -868971760:
                this.platform.drawOverlay(this.result);
                return this.result;
            case -863633313:
                this.result.setBoolean(DataStore.save());
                return this.result;
            case -831972148:
                RenderState.setClearColor(args[0].getInt(), args[1].getInt(), args[2].getInt());
                return null;
            case -817699452:
                this.result.setBoolean(FileUtil.isOffline());
                return this.result;
            case -816500179: {
                Sprite spr6 = (Sprite) args[0].getObject();
                this.result.setInt(spr6.getLayerIndex());
                return this.result;
            }
            case -807672899:
                this.result.setInt(args[0].getString().indexOf(args[1].getString(), args[2].getInt()));
                return this.result;
            case -804281613:
                this.result.setInt(CodecUtil.getCounter());
                return this.result;
            case -788613009:
                try {
                    // The loaded bytes are decoded as UTF-8. Any exception from loading or
                    // decoding sets result to null instead of propagating.
                    this.result.setString(new String(CodecUtil.loadBytes(args[0].getString()), "UTF-8"));
                } catch (Exception ex2) {
                    this.result.setNull();
                }
                return this.result;
            case -785566502:
                Button2.setPendingAnimation(args[0].getString(), args[1].getInt());
                return null;
            case -766026562:
                this.result.setDecimal((float) Math.floor(args[0].getDecimal()));
                return this.result;
            case -764115704:
                ((Button2) args[0].getObject()).setPressed(!args[1].isBooleanTrue());
                return null;
            case -754597138:
                RenderState.drawTextOverlay(null);
                return null;
            case -754597137:
                RenderState.drawTextOverlay(args[0].getString());
                return null;
            case -730189122:
                this.result.assign(JsonConverter.parse(args[0].getString()));
                return this.result;
            case -719616053:
                TrailBatch.setTextureName(args[0].getString());
                return null;
            case -693133939:
                this.pendingName = args[0].getString();
                this.pendingAction = 1;
                return null;
            case -692565051:
                // args[0] is the y term and args[1] the x term of atan2, and the angle is returned
                // in degrees. (1, 1) gives 45, and (1, -1) gives 135.
                this.result.setDecimal((float) Math.toDegrees(Math.atan2(args[0].getDecimal(), args[1].getDecimal())));
                return this.result;
            case -663360961:
                this.result.assign(TableFile.loadRow(args[0].getInt(), args[1].getInt(), args[2].isBooleanTrue()));
                return this.result;
            case -663360960:
                this.result.assign(TableFile.loadItem(args[0].getInt(), args[1].getInt(), args[2].getArray(), args[3].isBooleanTrue()));
                return this.result;
            case -627392192:
                this.result.setBoolean(RenderState.isFrameChanged());
                return this.result;
            case -603194355:
                // Mode 0 selects frames. Passing -1 for both values makes collectPoints use the
                // sprite's own layer and frame. The answer arrives through result, either the path
                // list or null.
                this.collectPoints(0, (Sprite) args[0].getObject(), -1, -1);
                return this.result;
            case -603194353:
                this.collectPoints(0, (Sprite) args[0].getObject(), args[1].getInt(), args[2].getInt());
                return this.result;
            case -597710097:
                // Loads the camera from a composite and returns its state in a fresh value. The
                // next form writes into the caller's reference and returns nothing. These use true
                // for the flag; the forms further down use false.
                this.sprites.applyTo((Composite) args[0].getObject(), true);
                this.result.assign(this.sprites.writeTo(new ScriptValue()));
                return this.result;
            case -597710096:
                this.sprites.applyTo((Composite) args[0].getObject(), true);
                this.sprites.writeTo(args[1].resolveRefer());
                return null;
            case -597710095: {
                // The first argument can be a resource name (type 3) or a composite object, in
                // which case the composite's name is used.
                String resId1 = (args[0].getType() == 3 ? args[0].getString() : ((Composite) args[0].getObject()).name);
                this.sprites.applyResource(resId1, args[1].getInt(), args[2].getInt(), true);
                this.result.assign(this.sprites.writeTo(new ScriptValue()));
                return this.result;
            }
            case -591774235:
                ((Sprite) args[0].getObject()).setRenderOrder(args[1].getInt());
                return null;
            case -566007786: {
                this.resetOrigin();
                // The inverse of the mapping above: the origin offset is subtracted and the result
                // divided by the scale ratio. Example: x 110, offset 10 and ratio 2 give 50.
                Vector3 vec1 = CodecUtil.makeVectorPair(args[0].getDecimal(), args[1].getDecimal());
                vec1.x = (vec1.x - this.offset.x) / GameLoop.getScaleRatio();
                vec1.y = (vec1.y - this.offset.y) / GameLoop.getScaleRatio();
                this.writeVector(vec1, args[2].resolveRefer());
                return null;
            }
            case -546811362:
                ((Sprite) args[0].getObject()).setActive(args[1].isBooleanTrue());
                return null;
            case -463879139:
                this.result.setBoolean(this.getView().contains(args[0].getDecimal(), args[1].getDecimal()));
                return this.result;
            case -455417496:
                this.result.setString(args[0].getString().replace(args[1].getString(), args[2].getString()));
                return this.result;
            case -453520786:
                this.writeVector(((Matrix4) args[0].getObject()).getTranslation(this.offset), args[1].resolveRefer());
                return null;
            case -381918848:
                RenderState.drawFill(args[0].getDecimal(), args[1].getDecimal(), args[2].getDecimal(), args[3].getDecimal(), false);
                return null;
            case -371987545:
                ((Matrix4) args[0].getObject()).getEulerAngles(this.offset);
                // The Euler angles arrive in radians and are converted to degrees before they are
                // written into the caller's array.
                this.toDegrees(this.offset);
                this.writeVector(this.offset, args[1].resolveRefer());
                return null;
            case -371755118:
                RenderState.popMatrix();
                return null;
            case -371755117:
                RenderState.pushColor(args[0].getInt(), -1.0f);
                return null;
            case -371755115:
                // The first value is clamped at zero before it is pushed, so a negative value is
                // passed as 0.
                RenderState.pushScaledColor(Math.max(0, args[0].getInt()), args[1].getInt(), args[2].getInt(), -1.0f);
                return null;
            case -358740872:
                // The y-axis flip is applied only while the matrix is not locked. The clip is
                // pushed in both cases.
                if (!RenderState.isLocked()) {
                    RenderState.translateMatrix(1.0f, -1.0f, 1.0f);
                }
                RenderState.pushClip(true);
                return null;
            case -352744685:
                // Reports FileUtil.getMaxIndex() minus one. A max index of 5 returns 4.
                this.result.setInt(FileUtil.getMaxIndex() - 1);
                return this.result;
            case -327193223:
                this.result.setInt(this.environment.getLastTime());
                return this.result;
            case -318620366:
                this.platform.openResources(args[0].getString());
                return null;
            case -317972871:
                ((Animator2) (Sprite) args[0].getObject()).setFrames(args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getDecimal());
                return null;
            case -299064051:
                RenderState.drawRect(args[0].getDecimal(), args[1].getDecimal(), 0.0f, args[2].getDecimal(), args[3].getDecimal(), 0.0f);
                return null;
            case -299064049:
                RenderState.drawRect(args[0].getDecimal(), args[1].getDecimal(), args[2].getDecimal(), args[3].getDecimal(), args[4].getDecimal(), args[5].getDecimal());
                return null;
            case -277064392:
                RenderState.beginStencilPass();
                return null;
            case -264712125:
                ResourceLoader.loadVersions();
                return null;
            case -247726135:
                this.result.setInt(TableFile.getTableRowCount(args[0].getInt()));
                return this.result;
            case -211015951:
                MusicTrack.release(args[0].getInt());
                return null;
            case -210896415:
                this.platform.checkUnsupportedOs();
                return null;
            case -186568267:
                ((TextArea) args[0].getObject()).setData(args[1], args[2].getString(), null);
                return null;
            case -186568266:
                ((TextArea) args[0].getObject()).setData(args[1], args[2].getString(), args[3].getString());
                return null;
            case -185436287:
                this.result.setObject(new Button2(args[0].getString(), args[1].getInt()));
                return this.result;
            case -185436286:
                this.result.setObject(new Button2(args[0].getInt(), args[1].getInt(), args[2].getInt()));
                return this.result;
            case -139670538:
                this.resetOrigin();
                this.writeVector(CodecUtil.makeVector2(
                        (args[0].getDecimal() * GameLoop.getScaleRatio()) + this.offset.x,
                        (args[1].getDecimal() * GameLoop.getScaleRatio()) + this.offset.y), args[2].resolveRefer());
                return null;
            case -136516174:
                this.result.setObject(new TextureRegion(args[0].getString(), args[1].getInt()));
                return this.result;
            case -116586916:
                RenderState.transformMatrix((Matrix4) args[0].getObject());
                return null;
            case -75230933: {
                PlatformInfo pc = this.platform.getPlatformInfo();
                if (pc == null) {
                    this.result.setInt(0);
                } else {
                    // The two run-info functions read slot 1 and slot 0 of the same array. Both
                    // return 0 when the platform provides no PlatformInfo.
                    int[] iArr2 = pc.getRunInfo();
                    this.result.setInt(iArr2[1]);
                }
                return this.result;
            }
            case -75081978: {
                PlatformInfo pc2 = this.platform.getPlatformInfo();
                if (pc2 == null) {
                    this.result.setInt(0);
                } else {
                    int[] iArr3 = pc2.getRunInfo();
                    this.result.setInt(iArr3[0]);
                }
                return this.result;
            }
            case -73412604:
                // The text and its int form both come from args[0]. The short form draws at 0,0,
                // and the longer one takes x and y from args[1] and args[2].
                RenderState.drawFontText(args[0].getString(), args[0].getInt(), 0.0f, 0.0f, args[1].getInt());
                return null;
            case -73412602:
                RenderState.drawFontText(args[0].getString(), args[0].getInt(), args[1].getDecimal(), args[2].getDecimal(), args[3].getInt());
                return null;
            case -73287852:
                this.result.setObject(new Replacement(args[0].getString(), new ScriptValue(args[1]), args[2].getString(), args[3].getString()));
                return this.result;
            case -61787980:
                this.collectPoints(1, (Sprite) args[0].getObject(), -1, -1);
                return this.result;
            case -61787978:
                this.collectPoints(1, (Sprite) args[0].getObject(), args[1].getInt(), args[2].getInt());
                return this.result;
            case -41466732:
                RenderState.setTextParams(args[0].getInt(), args[1].getInt(), 0, args[2].isBooleanTrue(), 2);
                return null;
            case -41466731:
                RenderState.setTextParams(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].isBooleanTrue(), 3);
                return null;
            case -40305075:
                RenderState.rotateMatrix(args[0].getDecimal(), 0.0f, 0.0f, 1.0f);
                return null;
            case -40305072:
                RenderState.rotateMatrix(args[0].getDecimal(), args[1].getDecimal(), args[2].getDecimal(), args[3].getDecimal());
                return null;
            case 1437106:
                // Each terrain query fills the array that its last argument refers to. The count
                // returned by Terrain.fillVertices becomes the script's result.
                this.getView().buildPathTo(args[0].getDecimal(), args[1].getDecimal(), GestureTracker.getFirstX(), GestureTracker.getFirstY());
                this.result.setInt(Terrain.fillVertices(args[2].resolveRefer()));
                return this.result;
            case 1437109:
                this.getView().routeToPoint(args[0].getDecimal(), args[1].getDecimal(), args[2].getDecimal(), args[3].getDecimal(), args[4].isBooleanTrue());
                this.result.setInt(Terrain.fillVertices(args[5].resolveRefer()));
                return this.result;
            case 4208094:
                RenderState.drawLayer(args[0].getInt(), 0);
                RenderState.drawLayerSprite(args[0].getInt(), 0.0f, 0.0f, 0, 0, 0, -1, -1);
                return null;
            case 4208097:
                RenderState.drawLayer(args[0].getInt(), 0);
                RenderState.drawLayerSprite(args[0].getInt(), args[1].getDecimal(), args[2].getDecimal(), args[3].getInt(), 0, 0, -1, -1);
                return null;
            case 38055557:
                this.result.setBoolean(this.platform.handleOverlayEvent(args[0].getInt(), args[1]));
                return this.result;
            case 70773923:
                RenderState.endLayer();
                return null;
            case 81078048: {
                RenderState.captureFrame();
                Sprite spr7 = (Sprite) args[0].getObject();
                // A frame is captured before the sprite is tinted. The result says whether the
                // sprite is loaded. The 1052606391 family below does the same but returns nothing.
                spr7.tint(0.0f, 0.0f, 0.0f);
                this.result.setBoolean(spr7.isLoaded());
                return this.result;
            }
            case 81078050: {
                RenderState.captureFrame();
                Sprite spr8 = (Sprite) args[0].getObject();
                spr8.tint(args[1].getDecimal(), args[2].getDecimal(), 0.0f);
                this.result.setBoolean(spr8.isLoaded());
                return this.result;
            }
            case 81078051: {
                RenderState.captureFrame();
                Sprite spr9 = (Sprite) args[0].getObject();
                spr9.tint(args[1].getDecimal(), args[2].getDecimal(), args[3].getDecimal());
                this.result.setBoolean(spr9.isLoaded());
                return this.result;
            }
            case 94848889:
                // The trig functions take degrees. cos(60) gives 0.5, and sin(30) also gives 0.5.
                this.result.setDecimal((float) Math.cos(Math.toRadians(args[0].getDecimal())));
                return this.result;
            case 97649242:
                this.result.setInt(this.platform.getFps());
                return this.result;
            case 103696816:
                this.result.setString(CodecUtil.encodeText(args[0].getString()));
                return this.result;
            case 106858507:
                this.result.setDecimal((float) Math.pow(args[0].getDecimal(), args[1].getDecimal()));
                return this.result;
            case 109441674:
                this.result.setDecimal((float) Math.sin(Math.toRadians(args[0].getDecimal())));
                return this.result;
            case 110126867:
                this.result.setDecimal((float) Math.tan(Math.toRadians(args[0].getDecimal())));
                return this.result;
            case 123695619:
                RenderState.popClipRect();
                return null;
            case 123695623:
                RenderState.drawClipRect(args[0].getDecimal(), args[1].getDecimal(), args[2].getDecimal(), args[3].getDecimal());
                return null;
            case 142479327:
                DataStore.putEntry(args[0].getString(), args[1]);
                return null;
            case 153060575:
                this.result.setBoolean(DataStore.select(args[0].getString()));
                return this.result;
            case 157235680:
                this.platform.setResourceFlag(args[0].getString(), false);
                return null;
            case 186000466:
                CodecUtil.setFlag(args[0].getInt());
                return null;
            case 188061737: {
                ObjectList l4 = args[0].getArray();
                // Sorts the whole list in place. The comparator is told the script function name,
                // and each comparison calls back into the current scene. That scene must already
                // exist, and the sort depends on how that function answers.
                l4.sort(0, l4.size(), this.matcher.setExpression(args[1].getString()));
                return null;
            }
            case 207089077:
                this.result.setInt(CodecUtil.getIndex());
                return this.result;
            case 209417399:
                app.engine.Sprite.setDrawParams(args[0].getInt(), args[1].getString(), args[2].getInt(), args[3].getDecimal());
                return null;
            case 212506436:
                RenderState.setTextParams(args[0].getInt(), args[1].getInt(), 0, false, 0);
                return null;
            case 212506437:
                RenderState.setTextParams(args[0].getInt(), args[1].getInt(), args[2].getInt(), false, 1);
                return null;
            case 233290482:
                RenderState.setRenderOrder(0);
                return null;
            case 233290483:
                RenderState.setRenderOrder(args[0].getInt());
                return null;
            case 260900758: {
                TextArea file = (TextArea) args[0].getObject();
                this.result.setInt(file.getLineCount());
                return this.result;
            }
            case 263664210:
                ResourceLoader.ensureDirectory(args[0].getString());
                return null;
            case 271926859: {
                Sprite spr10 = (Sprite) args[0].getObject();
                // The stored frame count is in hundredths and is truncated back to whole frames,
                // so 350 gives 3.
                this.result.setInt((int) (spr10.getFrameCount() * 0.01f));
                return this.result;
            }
            case 282739296: {
                BoundedMap map = args[0].getMap();
                // A true flag gives a fresh list that the script can keep. A false flag reuses
                // emptyList, which this call clears, so any array returned earlier with false is
                // emptied and refilled. The 1421467954 case does the same over drawableIterator.
                ObjectList buffer = args[1].isBooleanTrue() ? new ObjectList() : emptyList;
                buffer.clear();
                BoundedMap.DrawableIterator iter = map.iterator();
                while (iter.hasNext()) {
                    buffer.add(iter.next());
                }
                this.result.setArray(buffer);
                return this.result;
            }
            case 346469694:
                this.result.assign((ScriptValue) ((LinkedDeque) args[0].getObject()).removeFirst());
                return this.result;
            case 351795863:
                try {
                    // The string is turned into UTF-8 bytes and passed to encodeBytes. Any
                    // exception sets result to null.
                    this.result.setString(new String(DesBase64Codec.encodeBytes(args[0].getString().getBytes("UTF-8"), false)));
                } catch (Exception ex3) {
                    this.result.setNull();
                }
                return this.result;
            case 357096402:
                this.result.assign(DataStore.getEntry(args[0].getString()));
                return this.result;
            case 359690967:
                this.result.setInt(this.platform.getRunTime());
                return this.result;
            case 376774597:
                RenderState.emitSprite(((TextureRegion) args[0].getObject()).getTexture(), args[1].getDecimal(), args[2].getDecimal(), args[3].getDecimal(), args[4].getDecimal(), args[5].getInt());
                return null;
            case 378902920:
                RenderState.drawWithHandle(args[0].getArray(), false);
                return null;
            case 398655557:
                if (this.getEnvironment().isReady()) {
                    this.result.setInt(GestureTracker.getSelected());
                } else {
                    this.result.setInt(0);
                }
                return this.result;
            case 426410232:
                this.platform.getHost().reset();
                return null;
            case 435400011: {
                // The scaled coordinates are truncated here. The gesture-recording function
                // further down rounds instead, so 10.6 becomes 10 here but 11 there.
                int x = (int) ((args[0].getInt() * GameLoop.getScaleRatio()) + GameLoop.getOffsetX());
                int y = (int) ((args[1].getInt() * GameLoop.getScaleRatio()) + GameLoop.getOffsetY());
                this.getView().pickAt(x, y);
                this.result.setInt(Terrain.fillVertices(args[2].resolveRefer()));
                return this.result;
            }
            case 435400012:
                Terrain.pickTerrain((int) ((args[0].getInt() * GameLoop.getScaleRatio()) + GameLoop.getOffsetX()), (int) ((args[1].getInt() * GameLoop.getScaleRatio()) + GameLoop.getOffsetY()), args[2].getDecimal());
                this.result.setInt(Terrain.fillVertices(args[3].resolveRefer()));
                return this.result;
            case 435400013:
                this.getView().slide(args[0].getDecimal(), args[1].getDecimal(), args[2].getDecimal(), args[3].getDecimal());
                this.result.setInt(Terrain.fillVertices(args[4].resolveRefer()));
                return this.result;
            case 484543176:
                this.result.setBoolean(DataStore.load());
                return this.result;
            case 500790796:
                this.result.setDecimal(app.engine.Sprite.getInstance(RenderState.getFontIndex()).measureText(args[0].getString(), args[0].getInt(), args[1].getInt()));
                return this.result;
            case 553317626:
                this.pendingAction = 3;
                return null;
            case 578089085:
                new Texture(args[0].getString(), args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getInt(), 0);
                return null;
            case 578089086:
                new Texture(args[0].getString(), args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getInt(), args[5].getInt());
                return null;
            case 582929851:
                RenderState.setFogColor(args[0].getDecimal(), args[1].getDecimal(), args[2].getDecimal());
                return null;
            case 620836352:
                try {
                    this.result.setString(new String(CodecUtil.mixBytes(CodecUtil.loadBytes(args[0].getString()), args[1].getString().getBytes("UTF-8")), "UTF-8"));
                } catch (Exception ex4) {
                    this.result.setNull();
                }
                return this.result;
            case 631155827:
                FileUtil.startSession(this.platform, args[0].getString(), args[1].isBooleanTrue(), args[2].isBooleanTrue());
                return null;
            case 631358838:
                ((LinkedDeque) args[0].getObject()).clear();
                return null;
            case 672778114: {
                int x2 = GestureTracker.getFirstX();
                int y2 = GestureTracker.getFirstY();
                // The frame key is divided by 100 before the pick. The 1122 case returns the
                // undivided key, so a key of 305 picks with 3.
                this.result.assign(RayPicker.pick(RenderState.getFrameKey() / 100, x2, y2));
                return this.result;
            }
            case 672778115: {
                int x3 = GestureTracker.getX(args[0].getInt());
                int y3 = GestureTracker.getY(args[0].getInt());
                this.result.assign(RayPicker.pick(RenderState.getFrameKey() / 100, x3, y3));
                return this.result;
            }
            case 672778116:
                this.result.assign(this.renderTile((SceneRenderer) args[0].getObject(), args[1].getInt()));
                return this.result;
            case 677158632:
                CodecUtil.setName(args[0].getString());
                return null;
            case 681844558:
                this.result.setBoolean(this.hasFlag(args[0].getString()));
                return this.result;
            case 715737934:
                // Reports a selection only when the script may run and no button is active.
                // Otherwise it reports 0, so button input is not counted as a scene tap as well.
                if (script.canRun() && Button2.getActive() == null) {
                    this.result.setInt(GestureTracker.getSelected());
                } else {
                    this.result.setInt(0);
                }
                return this.result;
            case 715737935:
                if (script.canRun() && Button2.getActive() == null) {
                    this.result.setInt(GestureTracker.getTrackSlot(args[0].getInt()));
                } else {
                    this.result.setInt(0);
                }
                return this.result;
            case 787344294:
                this.result.setInt(this.platform.getCurrentTime());
                return this.result;
            case 815830021:
                this.result.setBoolean(ResourceLoader.fileExists(args[0].getString()));
                return this.result;
            case 846228218:
                this.platform.setResourceFlag(args[0].getString(), true);
                return null;
            case 849995957:
                this.pendingName = args[0].getString();
                this.pendingAction = 2;
                return null;
            case 867433675:
                Config.setColor(args[0].getInt(), args[1].getInt());
                return null;
            case 881070873:
                Shader2.loadShaderSources(args[0].getInt());
                return null;
            case 927922184: {
                Sprite spr11 = (Sprite) args[0].getObject();
                this.result.setInt((int) (spr11.getFrameIndex() * 0.01f));
                return this.result;
            }
            case 972112772:
                RenderState.clearCurrentState();
                return null;
            case 972112773:
                // Type 4 is read as a Matrix4 descriptor, and any other type is read as a name
                // string.
                if (args[0].getType() == 4) {
                    RenderState.getCurrentState().setFromDescriptor((Matrix4) args[0].getObject());
                } else {
                    RenderState.getCurrentState().setName(args[0].getString());
                }
                return null;
            case 972112774:
                // A string first argument means a name and a version. Otherwise, a string second
                // argument means an index and a texture name. Anything else is passed whole as row
                // data for the given index.
                if (args[0].getType() == 3) {
                    RenderState.getCurrentState().setNameAndVersion(args[0].getString(), args[1].getInt());
                } else if (args[1].getType() == 3) {
                    RenderState.getCurrentState().setTexture(args[0].getInt(), args[1].getString());
                } else {
                    RenderState.getCurrentState().setRowFromValue(args[0].getInt(), args[1]);
                }
                return null;
            case 972112777:
                RenderState.getCurrentState().setRow(args[0].getInt(), args[1].getDecimal(), args[2].getDecimal(),
                        args[3].getDecimal(), args[4].getDecimal());
                return null;
            case 978338455:
                this.result.setBoolean(ResourceLoader.isAvailable(args[0].getString(), true));
                return this.result;
            case 992586870: {
                this.resetOrigin();
                Vector3 vec2 = CodecUtil.makeVectorScaled(args[0].getDecimal(), args[1].getDecimal(), args[2].getDecimal());
                vec2.x = (vec2.x - this.offset.x) / GameLoop.getScaleRatio();
                vec2.y = (vec2.y - this.offset.y) / GameLoop.getScaleRatio();
                this.writeVector(vec2, args[3].resolveRefer());
                return null;
            }
            case 1002926804:
                this.sprites.applyTo((Composite) args[0].getObject(), false);
                this.result.assign(this.sprites.writeTo(new ScriptValue()));
                return this.result;
            case 1002926805:
                this.sprites.applyTo((Composite) args[0].getObject(), false);
                this.sprites.writeTo(args[1].resolveRefer());
                return null;
            case 1002926806: {
                String resId2 = (args[0].getType() == 3 ? args[0].getString() : ((Composite) args[0].getObject()).name);
                this.sprites.applyResource(resId2, args[1].getInt(), args[2].getInt(), false);
                this.result.assign(this.sprites.writeTo(new ScriptValue()));
                return this.result;
            }
            case 1017640786:
                this.result.setInt(RenderState.getFrameKey());
                return this.result;
            case 1052606391:
                RenderState.captureFrame();
                ((Sprite) args[0].getObject()).tint(0.0f, 0.0f, 0.0f);
                return null;
            case 1052606393:
                RenderState.captureFrame();
                ((Sprite) args[0].getObject()).tint(args[1].getDecimal(), args[2].getDecimal(), 0.0f);
                return null;
            case 1052606394:
                RenderState.captureFrame();
                ((Sprite) args[0].getObject()).tint(args[1].getDecimal(), args[2].getDecimal(), args[3].getDecimal());
                return null;
            case 1053982825: {
                TextureRegion tex3 = (TextureRegion) args[0].getObject();
                // Without an explicit region, the TextureRegion's own regionIndex is used. The
                // neighbouring variants let the script choose the region or a draw position.
                RenderState.drawFiltered(tex3.getTexture(), tex3.regionIndex);
                return null;
            }
            case 1053982826:
                RenderState.drawFiltered(((TextureRegion) args[0].getObject()).getTexture(), args[1].getInt());
                return null;
            case 1053982827: {
                TextureRegion tex5 = (TextureRegion) args[0].getObject();
                tex5.getTexture().draw(tex5.regionIndex, args[1].getDecimal(), args[2].getDecimal());
                return null;
            }
            case 1053982828:
                ((TextureRegion) args[0].getObject()).getTexture().draw(args[1].getInt(), args[2].getDecimal(), args[3].getDecimal());
                return null;
            case 1070025884:
                if (script.canRun()) {
                    this.result.setInt(GestureTracker.getActiveIndex());
                } else {
                    this.result.setInt(0);
                }
                return this.result;
            case 1070025885:
                if (script.canRun()) {
                    this.result.setBoolean(GestureTracker.isActive(args[0].getInt()));
                } else {
                    this.result.setBoolean(false);
                }
                return this.result;
            case 1093319302:
                this.result.setString(JsonConverter.filterToString(args[0], null));
                return this.result;
            case 1093319303:
                this.result.setString(JsonConverter.filterToString(args[0], args[1].getString()));
                return this.result;
            case 1097650307:
                ((LinkedDeque) args[0].getObject()).addLast(new ScriptValue(args[1]));
                this.result.assign(args[1]);
                return this.result;
            case 1101712892:
                ((Sprite) args[0].getObject()).clearFrameData();
                return null;
            case 1101712894:
                ((Sprite) args[0].getObject()).initFrame(args[1].getInt(), args[2]);
                return null;
            case 1129963338: {
                Sprite spr12 = (Sprite) args[0].getObject();
                this.result.setArray(((Animation2) spr12).getOffset());
                return this.result;
            }
            case 1153326767: {
                TextureRegion tex7 = (TextureRegion) args[0].getObject();
                // The six bounds values are copied into listResult, and result is assigned from
                // it. The returned list is the same shared object on every call.
                this.copyFloats(tex7.getTexture(), tex7.regionIndex);
                this.result.assign(this.listResult);
                return this.result;
            }
            case 1158881378:
                app.engine.Sprite.createInstance(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getDecimal(), args[5].getDecimal());
                return null;
            case 1176175183:
                MusicTrack.acquire(args[0].getInt(), args[1].getInt());
                return null;
            case 1180984258:
                try {
                    // Exceptions from encoding or writing are caught and ignored, so the script
                    // gets no sign that the write failed.
                    ResourceLoader.writeFile(args[0].getString(), args[1].getString().getBytes("UTF-8"));
                } catch (Exception ex5) {
                }
                return null;
            case 1218259636:
                this.platform.setScreenshotName(args[0].getString());
                return null;
            case 1218276405: {
                TextureRegion tex8 = (TextureRegion) args[0].getObject();
                this.result.setInt((int) tex8.getTexture().getFrameBottom(tex8.regionIndex));
                return this.result;
            }
            case 1218276406:
                this.result.setInt((int) ((TextureRegion) args[0].getObject()).getTexture().getFrameBottom(args[1].getInt()));
                return this.result;
            case 1218290820: {
                TextureRegion tex9 = (TextureRegion) args[0].getObject();
                this.result.setInt((int) tex9.getTexture().getFrameX(tex9.regionIndex));
                return this.result;
            }
            case 1218290821:
                this.result.setInt((int) ((TextureRegion) args[0].getObject()).getTexture().getFrameX(args[1].getInt()));
                return this.result;
            case 1239390427:
                this.result.setInt(this.environment.getPhase());
                return this.result;
            case 1260738035:
                this.result.setInt(this.platform.getOverlayFrame());
                return this.result;
            case 1265734566:
                RenderState.popStateIndex();
                return null;
            case 1270916942: {
                Sprite spr13 = (Sprite) args[0].getObject();
                this.result.setString(spr13.key);
                return this.result;
            }
            case 1272979824:
                RenderState.beginBillboard(args[0].isBooleanTrue(), args[1].isBooleanTrue());
                return null;
            case 1276060119:
                RenderState.createPostCommand(null, args[0].getString());
                return null;
            case 1276060120:
                RenderState.createPostCommand(args[0].getString(), args[1].getString());
                return null;
            case 1336651773:
                this.environment.setOption(args[0].isBooleanTrue());
                return null;
            case 1385468352:
                // Math.round on a float rounds halves upward: 2.5 gives 3.0, and -2.5 gives -2.0.
                // The result is returned as a decimal.
                this.result.setDecimal((float) Math.round(args[0].getDecimal()));
                return this.result;
            case 1388460608:
                this.result.setInt(this.setBits(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt()));
                return this.result;
            case 1391678658:
                RenderState.drawLayer(args[0].getInt(), 0);
                return null;
            case 1391678659:
                RenderState.drawLayer(args[0].getInt(), args[1].getInt());
                return null;
            case 1412580017:
                RenderState.renderBatch(app.engine.Composite.getOrLoad(args[0].getString()), args[1].getInt(), null);
                return null;
            case 1421467954: {
                BoundedMap map2 = args[0].getMap();
                ObjectList buffer2 = args[1].isBooleanTrue() ? new ObjectList() : emptyList;
                buffer2.clear();
                BoundedMap.DrawableIterator iter1 = map2.drawableIterator();
                while (iter1.hasNext()) {
                    buffer2.add(iter1.next());
                }
                this.result.setArray(buffer2);
                return this.result;
            }
            case 1424853332:
                RenderState.drawTexture(args[0].getString(), 0.0f, 0.0f, 0, 0, 0, -1, -1);
                return null;
            case 1424853335:
                RenderState.drawTexture(args[0].getString(), args[1].getDecimal(), args[2].getDecimal(), args[3].getInt(), 0, 0, -1, -1);
                return null;
            case 1424853338: {
                float ratio = GameLoop.getScaleRatio();
                // Only the source rectangle is scaled by the ratio, with truncation. With ratio
                // 1.5, a width of 15 becomes 22. The destination x and y are passed through
                // unscaled.
                int sx = (int) (args[3].getInt() * ratio);
                int sy = (int) (args[4].getInt() * ratio);
                int sw = (int) (args[5].getInt() * ratio);
                int sh = (int) (args[6].getInt() * ratio);
                RenderState.drawTexture(args[0].getString(), args[1].getDecimal(), args[2].getDecimal(), 0, sx, sy, sw, sh);
                return null;
            }
            case 1428011569:
                RenderState.setActiveLabel(args[0].getString());
                return null;
            case 1436411180:
                // Doubles every dollar sign. The regex \$ matches one $, and the replacement \$\$
                // writes two, so "a$b" becomes "a$$b".
                this.result.setString(args[0].getString().replaceAll("\\$", "\\$\\$"));
                return this.result;
            case 1442756237:
                DataStore.delete();
                return null;
            case 1475611892: {
                TextArea tf = (TextArea) args[0].getObject();
                tf.draw(args[1].getInt(), args[2].getInt(), args[3].getDecimal(), args[4].getDecimal());
                return null;
            }
            case 1475640296:
                this.result.setString(FileUtil.formatName(args[0].getInt()));
                return this.result;
            case 1532187899: {
                Animator2 sprite = new Animator2(args[0].getString(), -1, false);
                this.result.setObject(sprite);
                return this.result;
            }
            case 1532187900: {
                Animator2 sprite2 = new Animator2(args[0].getString(), args[1].getInt(), false);
                this.result.setObject(sprite2);
                return this.result;
            }
            case 1532187901: {
                Animator2 sprite3 = new Animator2(args[0].getString(), args[1].getInt(), args[2].isBooleanTrue());
                this.result.setObject(sprite3);
                return this.result;
            }
            case 1534176955:
                CodecUtil.setLevel(args[0].getInt());
                return null;
            case 1550934983:
                RenderState.setCullMode(args[0].getInt());
                return null;
            case 1562633074:
                MusicTrack.setMusicVolume(args[0].getInt());
                return null;
            case 1601973143:
                MusicTrack.stopCurrent();
                this.seed = 0;
                return null;
            case 1613773016:
                try {
                    this.result.setString(DesBase64Codec.encodeBytes(CodecUtil.mixBytes(args[0].getString().getBytes("UTF-8"), args[1].getString().getBytes("UTF-8")), false));
                } catch (Exception ex6) {
                    this.result.setNull();
                }
                return this.result;
            case 1626490461:
                if (this.getEnvironment().isReady()) {
                    // Design coordinates are mapped to the screen and rounded before the event is
                    // recorded. The tracks are then updated straight away. Nothing is recorded
                    // until the environment is ready.
                    int sx2 = Math.round((args[0].getInt() * GameLoop.getScaleRatio()) + GameLoop.getOffsetX());
                    int sy2 = Math.round((args[1].getInt() * GameLoop.getScaleRatio()) + GameLoop.getOffsetY());
                    GestureTracker.recordEvent(0, sx2, sy2, args[2].getInt());
                    GestureTracker.updateTracks();
                }
                return null;
            case 1647024290: {
                Sprite spr14 = (Sprite) args[0].getObject();
                spr14.setLayerIndex(args[1].getInt());
                this.result.setInt((int) (spr14.getFrameCount() * 0.01f));
                return this.result;
            }
            case 1655149287: {
                // The transform name is chosen from RenderState.needsCapture and resolved by
                // selectTransform, which throws EngineException for any name that its switch does
                // not match.
                String type = RenderState.needsCapture() ? "Transform2" : "Transform3";
                this.result.setObject(this.selectTransform(type));
                return this.result;
            }
            case 1655149288:
                this.result.setObject(this.selectTransform(args[0].getString()));
                return this.result;
            case 1655671480: {
                Sprite spr15 = (Sprite) args[0].getObject();
                ((Animator2) spr15).restartFrom(args[1].getInt(), args[2].getInt());
                this.result.setInt((int) (spr15.getFrameCount() * 0.01f));
                return this.result;
            }
            case 1663939676:
                RenderState.setFontIndex(0);
                return null;
            case 1663939677:
                RenderState.setFontIndex(args[0].getInt());
                return null;
            case 1674175823: {
                Sprite spr16 = (Sprite) args[0].getObject();
                this.result.setArray(spr16.replacements);
                return this.result;
            }
            case 1675413508: {
                TextureRegion tex10 = (TextureRegion) args[0].getObject();
                this.result.setBoolean(!tex10.getTexture().isOutlineOnly());
                return this.result;
            }
            case 1676194886:
                RenderState.setBlendMode(args[0].getInt());
                return null;
            case 1681701536:
                MusicTrack.setEffectVolume(args[0].getInt());
                return null;
            case 1704062009:
                this.platform.releaseOverlay();
                return null;
            case 1714749573:
                MusicTrack.stopEffects();
                return null;
            case 1761278761:
                RenderState.drawPoint(args[0].getDecimal(), args[1].getDecimal(), args[2].getInt(), args[3].getInt(), args[4].getInt(), true);
                return null;
            case 1774395399:
                // The argument is a count of seconds. getDateParts turns it into a six-element
                // list: year, month, day, hour, minute and second.
                this.result.setArray(this.getDateParts(args[0].getInt()));
                return this.result;
            case 1828991431: {
                TextureRegion tex11 = new TextureRegion(args[0].getString(), args[1].isBooleanTrue(), args[2].getDecimal(), args[3].getInt());
                this.result.setObject(tex11);
                return this.result;
            }
            case 1836977352:
                RenderState.renderLightPass(args[0].getString(), args[1]);
                return null;
            case 1852888134:
                this.result.assign(RayPicker.getHits());
                return this.result;
            case 1878694584:
                if (this.environment.isReady()) {
                    MusicTrack.playEffect(args[0].getInt());
                }
                return null;
            case 1882134131:
                ResourceLoader.setPatchEnabled(args[0].isBooleanTrue());
                // Turning patching on also clears the ScriptThread cache. Turning it off leaves
                // the cache untouched.
                if (args[0].isBooleanTrue()) {
                    ScriptThread.clearCache();
                }
                return null;
            case 1910893181:
                RenderState.translateMatrix(args[0].getDecimal(), args[1].getDecimal(), 1.0f);
                return null;
            case 1910893182:
                RenderState.translateMatrix(args[0].getDecimal(), args[1].getDecimal(), args[2].getDecimal());
                return null;
            case 1928320780:
                this.result.assign(RenderState.getLight().writeTo(new ScriptValue()));
                return this.result;
            case 1928320781:
                RenderState.getLight().writeTo(args[0].resolveRefer());
                return null;
            case 1928393311: {
                int param = args[0].getInt();
                // A packed value is split into hundreds and remainder, so 305 selects layer 3 with
                // sub-value 5. Integer division keeps the sign, so -305 gives -3 and -5.
                RenderState.setLayer(param / 100, param % 100);
                return null;
            }
            case 1931033070:
                if (this.getEnvironment().isReady()) {
                    GestureTracker.resetAll();
                }
                return null;
            case 1931033071:
                if (this.getEnvironment().isReady()) {
                    GestureTracker.reset(args[0].getInt());
                }
                return null;
            case 1937226257:
                this.platform.raiseFrameDelay(args[0].getInt());
                return null;
            case 1941500487:
                // Both "/N" and "/n" are turned into real newlines before sending, the reverse of
                // the version-name function above.
                this.platform.getHost().sendMessage(args[0].getString().replaceAll("/N|/n", "\n"), args[1].getString(), args[2].getInt(), args[3].getInt());
                return null;
            case 1948522691:
                this.result.setInt(MusicTrack.getCurrentId());
                return this.result;
            case 1949573067:
                this.result.setInt(this.extractBits(args[0].getInt(), args[1].getInt(), args[2].getInt()));
                return this.result;
            case 1953239602:
                RenderState.setLayerFlag(true);
                return null;
            case 1969938922:
                RenderState.drawPoint(args[0].getDecimal(), args[1].getDecimal(), args[2].getInt(), args[3].getInt(), args[4].getInt(), false);
                return null;
            case 1986406942: {
                float[] values = RenderState.currentMatrixColor();
                // The first four values of the current matrix color are copied into colorResult's
                // elements, which result then returns. colorResult must therefore already hold at
                // least four elements.
                for (int i = 0; i < 4; ++i) {
                    this.colorResult.elementAt(i).setDecimal(values[i]);
                }
                this.result.assign(this.colorResult);
                return this.result;
            }
            case 1990482382:
                RenderState.endBillboard();
                return null;
            case 2006572433:
                this.platform.releaseResources();
                return null;
            case 2013521639:
                this.environment.setPriority(100);
                return null;
            case 2013521640:
                this.environment.setPriority(args[0].getInt());
                return null;
            case 2036994156:
                RenderState.endPass();
                return null;
            case 2049129723: {
                Sprite spr17 = (Sprite) args[0].getObject();
                spr17.attachTo(null, args[1].getString());
                return null;
            }
            case 2049129724: {
                Sprite spr18 = (Sprite) args[0].getObject();
                spr18.attachTo(new ScriptValue(args[1]), args[2].getString());
                return null;
            }
            case 2049996991: {
                Sprite spr19 = (Sprite) args[0].getObject();
                ((Animation2) spr19).setOffset(args[1].getType() == 0 ? null : args[1].getArray());
                return null;
            }
            case 2065786573:
                RenderState.popMatrix();
                return null;
            case 2065786574:
                RenderState.pushColor(-1, Math.max(0.0f, args[0].getDecimal()));
                return null;
            case 2068266794: {
                TextArea file2 = (TextArea) args[0].getObject();
                this.result.setInt(file2.getHeight());
                return this.result;
            }
            case 2068281209: {
                TextArea file3 = (TextArea) args[0].getObject();
                this.result.setInt(file3.getWidth());
                return this.result;
            }
            case 2082924630:
                RenderState.setMirrored(true);
                return null;
            case 2136331246:
                this.environment.setVolume(args[0].getInt());
                return null;
            case 2138860629:
                // Pushes a layer and returns the new layer's scissorDepth. The one-argument form
                // passes a null ScriptValue in place of the second argument.
                this.result.setInt(RenderState.pushLayer(args[0].getString(), (ScriptValue) null).scissorDepth);
                return this.result;
            case 2138860630:
                this.result.setInt(RenderState.pushLayer(args[0].getString(), args[1]).scissorDepth);
                return this.result;
            // Unmatched names go first to the platform journal and then to the host. Either of
            // them can fill result. If both decline, EngineException reports the name and its hash
            // code.
            default: {
                Host host = this.platform.getHost();
                if (this.platform.getJournal().accept(script, name, args, this.result)) {
                    return this.result;
                }
                if (!host.invokeHandler(name, args, this.result)) {
                    throw new EngineException("Invalid function :" + name + " hashcode:" + name.hashCode());
                }
                return this.result;
            }
        }
    }

    /**
     * Calls a function in the current scene by name. currentScene is null until openScene runs, so
     * calling this earlier throws NullPointerException.
     */
    public final ScriptValue callBuiltin(String name, ScriptValue[] args) {
        return currentScene.call(name, args);
    }

    public FileUtil getEnvironment() {
        return this.environment;
    }

    /**
     * The seconds are widened to long before being multiplied by 1000, which avoids int overflow.
     * Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE
     * and SECOND. MONTH counts from 0, hence the +1. The default time zone applies, so 0 gives
     * 1970, 1, 1, 0, 0, 0 only in UTC.
     */
    public final ObjectList getDateParts(int seconds) {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date((long) seconds * 1000L);
        calendar.setTime(date);
        ObjectList list = new ObjectList();
        list.add(new ScriptValue(calendar.get(1)));
        list.add(new ScriptValue(calendar.get(2) + 1));
        list.add(new ScriptValue(calendar.get(5)));
        list.add(new ScriptValue(calendar.get(11)));
        list.add(new ScriptValue(calendar.get(12)));
        list.add(new ScriptValue(calendar.get(13)));
        return list;
    }

    /**
     * Draws a light at the transformed matrix's translation column (m03, m13, m23). size is scaled
     * by the length of the matrix's second column. Example: column (0, 2, 0) with size 3 gives 6.
     * Without a viewName, nothing is drawn.
     */
    public void applyTransformScale(float size) {
        if (viewName == null) {
            return;
        } else {
            Matrix4 transform = RenderState.getTransformedMatrix();
            float f = size * (float) Math.sqrt((transform.m01 * transform.m01) + (transform.m11 * transform.m11) + (transform.m21 * transform.m21));
            RenderState.drawLight(this.getView(), transform.m03, transform.m13, transform.m23, f);
        }
    }

    /**
     * Fills result with the frames selected by a sprite, or with null. A negative p1 uses the
     * sprite's layerIndex. A negative p2 uses its stored frameIndex, which is already in
     * hundredths; otherwise p2 is multiplied by 100, so 4 becomes 400. Mode 1 also passes whether
     * p2 was given. A mode other than 0 or 1, or an empty selection, gives null.
     */
    public final void collectPoints(int mode, Sprite pc, int p1, int p2) {
        ObjectList l = this.pathBuffer;
        l.clear();
        final IntList summary;

        switch (mode) {
            case 0:
                summary = pc.selectFrames(p1 < 0 ? pc.layerIndex : p1, p2 < 0 ? pc.frameIndex : p2 * 100);
                break;
            case 1:
                summary = pc.resolveRange(p1 < 0 ? pc.layerIndex : p1, p2 < 0 ? pc.frameIndex : p2 * 100, p2 >= 0);
                break;
            default:
                this.result.setNull();
                return;
        }

        if (summary.size() > 0) {
            CodecUtil.fillList(summary, l);
            this.result.setArray(l);
        } else {
            this.result.setNull();
        }
    }

    /**
     * 57.29578 is 180 / pi, so each component is converted from radians to degrees. pi / 2 becomes
     * 90.
     */
    public final void toDegrees(Vector3 vec) {
        vec.x *= 57.29578f;
        vec.y *= 57.29578f;
        vec.z *= 57.29578f;
    }

    /**
     * Writes x, y and z into elements 0, 1 and 2 of target. target has to be an array value that
     * can hold at least three elements.
     */
    public final void writeVector(Vector3 v, ScriptValue target) {
        target.elementAt(0).setDecimal(v.x);
        target.elementAt(1).setDecimal(v.y);
        target.elementAt(2).setDecimal(v.z);
    }

    /**
     * Reads a region's six bounds into matrixValues. listResult is grown to six entries only while
     * its type is 0, so entries are added just once. Later calls overwrite the existing elements
     * in place.
     */
    public final void copyFloats(TextureImage texture, int offset) {
        texture.getRegionBounds(offset, this.matrixValues);
        int type = this.listResult.getType();
        if (type == 0) {
            for (int i = 0; i < this.matrixValues.length; ++i) {
                this.listResult.append(new ScriptValue());
            }
        }
        for (int i = 0; i < this.matrixValues.length; ++i) {
            this.listResult.elementAt(i).setDecimal(this.matrixValues[i]);
        }
    }

    /**
     * The previous scene is suspended only if it exists and is still active, so a scene that
     * already stopped is not suspended twice. The new thread is created with this dispatcher, and
     * the final argument is true.
     */
    public final void openScene(String path, int type, int value1, int value2) {
        ScriptThread scene;

        scene = this.currentScene;
        if (scene != null) {
            if (scene.isActive()) {
                this.currentScene.suspend();
            }
        }

        this.currentScene = ScriptThread.create(this, type, value1, value2, path, true);
    }

    /**
     * Asks the current scene whether it defines a function with this name. Like callBuiltin, it
     * needs openScene to have run first.
     */
    public final boolean hasAsset(String name) {
        return this.currentScene.hasFunction(name);
    }

    public GameLoop getPlatform() {
        return this.platform;
    }

    /**
     * Puts a backslash before each regex metacharacter in the set, including comma and hyphen. For
     * example, "a.b" becomes "a\.b", so split treats the dot literally.
     */
    public final String escapeRegex(String pc) {
        return pc.replaceAll("([\\\\|\\(\\)\\{\\}\\,\\.\\+\\-\\$\\*\\?\\^\\[\\]])", "\\\\$1");
    }

    /**
     * The origin is the screen offset, except while RenderState has a pending stack, when it is
     * zero because coordinates are then relative. The shared offset vector is returned, so callers
     * read it right away.
     */
    public final Vector3 resetOrigin() {
        if (!RenderState.hasPendingStack()) {
            this.offset.x = GameLoop.getOffsetX();
            this.offset.y = GameLoop.getOffsetY();
        } else {
            this.offset.x = 0.0f;
            this.offset.y = 0.0f;
        }
        return this.offset;
    }

    public final String lookupPath(String key) {
        return this.platform.getPlatformValue(key);
    }

    /**
     * Fills the shared tempTransform according to the name's hash. The cases give the inverse of
     * the current matrix, a plain copy, a copy converted back to design space, or the transformed
     * matrix. Any other name throws EngineException.
     */
    public final Matrix4 selectTransform(String type) {
        // Transform types are matched by the hash code of their name.
        switch (type.hashCode()) {
            case -1046408901:
                this.tempTransform.set(RenderState.getMatrix());
                this.tempTransform.inverse();
                return this.tempTransform;
            case 70083214:
                this.tempTransform.set(RenderState.getMatrix());
                return this.tempTransform;
            case 266395238:
                this.tempTransform.set(RenderState.getMatrix());
                float scale = 1.0f / GameLoop.getScaleRatio();
                this.tempTransform.scaleUnlessOne(scale, scale, 1.0f);
                // The screen offset is subtracted from the translation, and the result is divided
                // by the ratio. Example: ratio 2, offset X 10 and m03 = 30 give (30 - 10) * 0.5 =
                // 10.
                this.tempTransform.m03 -= GameLoop.getOffsetX();
                this.tempTransform.m13 -= GameLoop.getOffsetY();
                this.tempTransform.m03 *= scale;
                this.tempTransform.m13 *= scale;
                return this.tempTransform;
            case 266395239:
                this.tempTransform.set(RenderState.getTransformedMatrix());
                return this.tempTransform;
            default:
                throw new EngineException("Invalid transform type " + type);
        }
    }

    /**
     * Loads the terrain named by viewName on every call, so a change to viewName takes effect at
     * the next terrain query.
     */
    public final Terrain getView() {
        return Terrain.load(this.viewName);
    }

    public final ScriptThread getScene() {
        return this.currentScene;
    }

    /**
     * Forwards the flag check to the platform's extensions flag lookup.
     */
    public final boolean hasFlag(String flag) {
        return this.platform.checkExtensionsFlag(flag);
    }

    /**
     * Resumes only a paused scene. This method, closeScene and pauseScene all expect currentScene
     * to be set.
     */
    public final void resumeScene() {
        if (this.currentScene.isPaused()) {
            this.currentScene.resume();
        }
    }

    /**
     * Suspends only while the scene is active, so a second close has no effect.
     */
    public final void closeScene() {
        if (this.currentScene.isActive()) {
            this.currentScene.suspend();
        }
    }

    /**
     * Pauses only a scene that is not already paused, so pausing twice changes nothing.
     */
    public final void pauseScene() {
        if (!this.currentScene.isPaused()) {
            this.currentScene.pause();
        }
    }

    /**
     * Called each frame. It first restarts the remembered track when a different one is playing,
     * the dispatcher is not offline and the environment is ready. It then carries out at most one
     * deferred request that invoke recorded.
     */
    public void update() {
        // A seed of 0 means music was stopped on purpose, so no restart is attempted.
        if (this.seed != 0) {
            if (MusicTrack.getCurrentId() != this.seed) {
                if (!FileUtil.isOffline() && this.environment.isReady()) {
                    MusicTrack.play(this.seed);
                }
            }
        }

        // Load and finish requests run here rather than inside invoke, so the script that asked
        // for them has returned before the environment changes.
        switch (this.pendingAction) {
            case 1:
                this.environment.loadScript(this.pendingName);
                break;
            case 2:
                this.environment.loadScene(this.pendingName);
                break;
            case 3:
                this.environment.finish();
                break;
        }

        // After any request, the code is cleared so it runs only once. The active button and all
        // gesture tracks are also reset, so input from the old scene does not carry over.
        if (this.pendingAction != 0) {
            this.pendingAction = 0;
            Button2.releaseActive();
            GestureTracker.resetAll();
        }
    }

    /**
     * Adapts a script function to SortComparator: compare(a, b) passes a and b as the two
     * arguments. It returns whether the script's answer is boolean true. The elements must be
     * ScriptValue, or the cast throws ClassCastException.
     */
    public class ExpressionComparer implements SortComparator {

        /**
         * Name of the script function that compare calls. It is set by setExpression before each
         * sort.
         */
        public String expression;

        public ExpressionComparer() {
        }

        /**
         * Returns this, so the same comparer can be passed straight to sort after its expression
         * is set.
         */
        public ExpressionComparer setExpression(String expr) {
            this.expression = expr;
            return this;
        }

        @Override
        public boolean compare(Object a, Object b) {
            // Both arguments are placed in the dispatcher's shared argBuffer, and the scene
            // function is called with it. A result that is not boolean true counts as false.
            FunctionDispatcher.this.argBuffer[0] = (ScriptValue) a;
            FunctionDispatcher.this.argBuffer[1] = (ScriptValue) b;
            return FunctionDispatcher.this.callBuiltin(this.expression, FunctionDispatcher.this.argBuffer).isBooleanTrue();
        }
    }
}
