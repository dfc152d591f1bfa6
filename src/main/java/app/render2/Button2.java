package app.render2;

import app.engine.Config;
import app.engine.EngineException;
import app.engine.GameLoop;
import app.engine.GestureTracker;
import app.engine.RenderState;
import app.engine.TextureImage;
import app.script.table.IntList;
import app.script.table.Matrix4;
import app.script.table.Vector3;
import app.terrain.Ray;
import app.terrain.RayPicker;

import java.util.Arrays;

/**
 * Touch button with an optional animation showing its state.
 *
 * <p>States: 0 idle, 1 touch started inside, 2 touch held inside,
 * 3 released (reported once), 4 while {@link #setPressed(boolean)} is set.
 */
public final class Button2
{
    /** Draws hit-area overlays when set; read from the "Touch" config entry */
    public static boolean touchEnabled;
    /** Animation path used by buttons created from dimensions */
    public static String pendingAnimation;
    /** Frame map type used together with the pending animation */
    public static int pendingFrame;
    /** Button currently tracking a touch */
    public static Button2 activeButton;
    /** Gestures are reset on the next update after a release */
    public static boolean releasePending;
    /**
     * These are scratch objects shared by all buttons. Each hit test overwrites them, so their
     * values are only meaningful during a single test.
     */
    public static Vector3 hitCornerA = new Vector3();
    public static Vector3 hitCornerB = new Vector3();
    public static Vector3 hitCornerC = new Vector3();
    public static Vector3 hitCornerD = new Vector3();
    public static Ray hitTester = new Ray();
    public static Vector3 touchPoint = new Vector3();
    public static Matrix4 touchTransform = new Matrix4();

    public Animation2 animation;
    public Matrix4 transform;
    public int[] bounds;
    public float[] tint;
    public boolean transformed;
    public int state;
    public boolean pressed;
    public boolean shiftHitArea;
    public int currentFrame;
    public boolean firstFrame;
    public int[] stateFrames;
    public boolean ready;

    /**
     * Processes global touch update.
     *
     * <p>Reads the overlay flag, resets gestures after a release, and resets the
     * active button once no touch is selected.
     */
    public static void updateTouch()
    {
        // The flag is re-read on every update, so the overlay setting applies from the next draw.
        touchEnabled = Config.getBool("Touch");

        // The flag is set when setState turns a held touch into a release. Gestures are reset one
        // update later, after the release has had a chance to be reported.
        if(releasePending)
        {
            GestureTracker.resetAll();
            releasePending = false;
        }

        // Once no touch is selected, the tracking button is returned to idle. If it was in state 1
        // or 2, setState reports this as a release (3).
        if(GestureTracker.getSelected() == 0 && activeButton != null)
        {
            activeButton.setState(0);
            activeButton = null;
            GestureTracker.resetAll();
        }
    }

    /**
     * Sets the animation used by buttons created from dimensions.
     *
     * @param path animation resource path
     * @param type frame map type
     */
    public static void setPendingAnimation(String path, int type)
    {
        pendingAnimation = path;
        pendingFrame = type;
    }

    /**
     * Resets the currently active button and clears the reference.
     */
    public static void releaseActive()
    {
        if(activeButton != null)
        {
            activeButton.reset();
        }

        activeButton = null;
    }

    /**
     * Returns currently active button reference.
     *
     * @return active button or null if none
     */
    public static Button2 getActive()
    {
        return activeButton;
    }

    /**
     * Creates Button whose area is read from animation data.
     *
     * <p>Loads the animation at layer 0, reads the area from its keyframe data,
     * and builds the frame map.
     *
     * @param path animation resource path
     * @param type frame map type selector
     * @throws EngineException if the animation defines no area
     */
    public Button2(String path, int type)
    {
        this.transform = new Matrix4();
        this.bounds = new int[4];
        this.tint = new float[4];
        this.state = 0;
        this.firstFrame = true;

        // Passing -1 skips loading in the constructor; layer 0 is then set explicitly so that its
        // keyframe data can be read.
        this.animation = new Animation2(path, -1);
        this.animation.setLayerIndex(0);

        IntList offsets = this.animation.selectFrames(0, 0);

        // Entry 0 is skipped, and entries 1 to 4 become x, y, width and height. For example, [k,
        // 10, 20, 64, 32] gives bounds {10, 20, 64, 32}.
        if(offsets.size() < 5)
        {
            throw new EngineException("Area is undefined " + path);
        }

        for(int i = 1; i < 5; i++)
        {
            this.bounds[i - 1] = offsets.get(i);
        }

        buildFrameMap(type);
    }

    /**
     * Creates Button from explicit dimensions.
     *
     * <p>Uses the pending animation if one is set.
     *
     * @param width button width
     * @param height button height
     * @param origin origin passed to {@link TextureImage} for the offsets
     */
    public Button2(int width, int height, int origin)
    {
        this.transform = new Matrix4();
        this.bounds = new int[4];
        this.tint = new float[4];
        this.state = 0;
        this.firstFrame = true;

        this.bounds[0] = (int)TextureImage.originOffsetX(origin, width);
        this.bounds[1] = (int)TextureImage.originOffsetY(origin, height);
        this.bounds[2] = width;
        this.bounds[3] = height;

        if(pendingAnimation != null)
        {
            this.animation = new Animation2(pendingAnimation, -1);
            this.animation.setLayerIndex(0);
            buildFrameMap(pendingFrame);
        }
        else
        {
            // Without a pending animation the type 4 map is used; applyFrame only records the
            // layer and never touches an animation.
            buildFrameMap(4);
        }
    }

    /**
     * Draws the button.
     *
     * <p>Records the current matrix and clip rectangle for hit testing, draws
     * the animation and, if enabled, the hit-area overlay.
     *
     * @param scaleX X value applied to the matrix; none if both values are zero
     * @param scaleY Y value applied to the matrix; none if both values are zero
     * @param previewMode shifts the hit area so that its lower edge lies at zero
     */
    public void draw(float scaleX, float scaleY, boolean previewMode)
    {
        // A release that has not yet been consumed is dropped once the button is drawn again.
        if(this.state == 3)
        {
            this.state = 0;
        }

        // When both values are 0, no extra pass is opened. endLayer below is called only in the
        // same case, so passes stay paired.
        boolean scaled = scaleX != 0 || scaleY != 0;

        if(scaled)
        {
            RenderState.endPass();
            RenderState.scaleMatrix(scaleX, scaleY, 0);
        }

        // Hit tests use the matrix and lock state captured by the most recent draw, and update
        // does nothing until a draw has set ready.
        this.transform.set(RenderState.getMatrix());
        this.transformed = RenderState.isLocked();
        this.shiftHitArea = previewMode;
        this.ready = true;

        if(this.transformed)
        {
            // The clip rectangle is stored as x, y, width and height and is read back by
            // hitTestTransformed.
            RenderState.readClipRects(this.tint);
        }

        if(this.animation != null)
        {
            this.animation.drawFrame(this.animation.layerIndex, this.animation.frameIndex, 0, 0);
        }

        if(touchEnabled)
        {
            drawDebug();
        }

        if(scaled)
        {
            RenderState.endLayer();
        }
    }

    public final void setState(int value)
    {
        // Moving from 1 or 2 to 0 passes through 3, so consumeState reports the release exactly
        // once.
        if(value == 0 && (this.state == 1 || this.state == 2))
        {
            applyFrame(3);
            this.state = 3;
            releasePending = true;
        }
        else
        {
            applyFrame(value);
            this.state = value;
        }
    }

    /**
     * Associates animation with button state machine.
     *
     * <p>Sets layer 0 and frame 0 for initial rendering.
     *
     * @param animation animation object
     */
    public void setAnimation(Animation2 animation)
    {
        this.animation = animation;
        this.animation.setLayerIndex(0);
        this.animation.setFrameIndex(0);
    }

    /**
     * Tests the first touch against the button area.
     *
     * @param algorithmic widens the area by 24 units on each side
     * @return true on a hit
     */
    public final boolean hitTest(boolean algorithmic)
    {
        float x = GestureTracker.getFirstX();
        float y = GestureTracker.getFirstY();

        if(this.transformed)
        {
            return hitTestTransformed(algorithmic, x, y);
        }

        return hitTestRaw(algorithmic, x, y);
    }

    public final boolean hitTestTransformed(boolean algorithmic, float x, float y)
    {
        // The clip rectangle only rejects touches in strict tests, and only when it has a positive
        // width and height.
        if(!algorithmic && this.tint[2] > 0 && this.tint[3] > 0)
        {
            if(x < this.tint[0] || x > this.tint[0] + this.tint[2] ||
               y < this.tint[1] || y > this.tint[1] + this.tint[3])
            {
                return false;
            }
        }

        // With no rotation or shear terms, each axis is inverted on its own. For example, m00 = 2,
        // m03 = 100 and x = 140 give localX = 70 - 50 = 20.
        boolean simpleTransform = this.transform.m01 == 0 && this.transform.m10 == 0 &&
                                  this.transform.m12 == 0 && this.transform.m21 == 0;

        float localX, localY;

        if(simpleTransform)
        {
            localX = x / this.transform.m00 - this.transform.m03 / this.transform.m00;
            localY = y / this.transform.m11 - this.transform.m13 / this.transform.m11;
        }
        else
        {
            // In the general case the full inverse is computed in the shared scratch matrix.
            Button2.touchTransform.set(this.transform);
            Button2.touchTransform.inverse();
            Button2.touchTransform.transformPoint(Button2.touchPoint.set(x, y, 0));
            localX = Button2.touchPoint.x;
            localY = Button2.touchPoint.y;
        }

        // Widening adds 24 units on each side. For bounds x = 0 and width 64, the test accepts
        // points strictly between -24 and 88.
        int offsetX = algorithmic ? 24 : 0;
        int offsetY = algorithmic ? 24 : 0;

        return localX > this.bounds[0] - offsetX &&
               localX < this.bounds[0] + this.bounds[2] + offsetX &&
               localY > this.bounds[1] - offsetY &&
               localY < this.bounds[1] + this.bounds[3] + offsetY;
    }

    public final void applyFrame(int state)
    {
        // The state (0 to 4) indexes the layer map. An unchanged layer returns early, because
        // setLayerIndex would reset the frame index.
        int target = this.stateFrames[state];

        if(this.currentFrame == target)
        {
            return;
        }

        this.currentFrame = target;

        if(this.animation == null)
        {
            return;
        }

        this.animation.setLayerIndex(target);

        // returning to idle shows the last frame of the idle layer
        if(state == 0 && !this.firstFrame)
        {
            // frameCount is in hundredths, so 1100 passes 1099, which lies inside the last frame
            // step.
            this.animation.setFrameIndex(this.animation.frameCount - 1);
        }

        // This is cleared after the first layer change, so only later returns to idle jump to the
        // last frame.
        this.firstFrame = false;
    }

    /**
     * Sets button pressed state externally.
     *
     * <p>Updates press flag and transitions state. Clears active button if match.
     *
     * @param value pressed state
     */
    public void setPressed(boolean value)
    {
        // Repeated calls with the same value do nothing, so the state is not applied twice.
        if(this.pressed == value)
        {
            return;
        }

        this.pressed = value;

        int state = this.pressed ? 4 : 0;
        setState(state);

        // An external press or release ends any touch tracking by this button.
        if(activeButton == this)
        {
            activeButton = null;
        }
    }

    public final boolean hitTestRaw(boolean algorithmic, float x, float y)
    {
        // The ray runs from the screen point through the layer matrix and the matrix captured at
        // the last draw.
        Button2.hitTester.setupFromScreen(
            RenderState.getLayerMatrix(),
            this.transform,
            GameLoop.getScreenSize(),
            x, y);

        int offsetX = algorithmic ? 24 : 0;
        int offsetY = algorithmic ? 24 : 0;

        // Y is negated. The corners run A top-left, B bottom-left, C bottom-right and D top-right,
        // from -bounds[1] down to -(bounds[1] + bounds[3]).
        Button2.hitCornerA.set(this.bounds[0] - offsetX, -this.bounds[1] + offsetY, 0);
        Button2.hitCornerB.set(this.bounds[0] - offsetX, -this.bounds[1] - this.bounds[3] - offsetY, 0);
        Button2.hitCornerC.set(this.bounds[0] + this.bounds[2] + offsetX, -this.bounds[1] - this.bounds[3] - offsetY, 0);
        Button2.hitCornerD.set(this.bounds[0] + this.bounds[2] + offsetX, -this.bounds[1] + offsetY, 0);

        if(this.shiftHitArea)
        {
            // Every corner is shifted by B's Y value so that the lower edge lies at 0. B is
            // updated last because the other corners read its original value.
            Button2.hitCornerA.y -= Button2.hitCornerB.y;
            Button2.hitCornerC.y -= Button2.hitCornerB.y;
            Button2.hitCornerD.y -= Button2.hitCornerB.y;
            Button2.hitCornerB.y -= Button2.hitCornerB.y;
        }

        // The quad is tested as the two triangles ABC and ACD.
        boolean hit = Button2.hitTester.intersectTriangle(Button2.hitCornerA, Button2.hitCornerB, Button2.hitCornerC, null);

        if(hit)
        {
            return true;
        }

        return Button2.hitTester.intersectTriangle(Button2.hitCornerA, Button2.hitCornerC, Button2.hitCornerD, null);
    }

    /**
     * Main update loop.
     *
     * <p>Returns to the idle frame once the animation finished, starts tracking
     * a touch that begins inside the button, and follows a tracked touch.
     *
     * @param dragActive whether touches are processed
     * @return current state; a release (3) is reported once
     */
    public int update(boolean dragActive)
    {
        // isLoaded advances the animation, but only when an animation exists; the frame-count test
        // runs only when it reports no completion. An idle button then re-applies the idle layer.
        if(this.animation == null || this.animation.isLoaded() || this.animation.frameCount == 1)
        {
            if(this.state == 0)
            {
                applyFrame(0);
            }
        }

        if(!this.ready)
        {
            return 0;
        }

        // When the button is pressed, another button is active, or touches are off, this button
        // only reports its state unless it is the active one.
        if(this.pressed || activeButton != null || !dragActive)
        {
            if(activeButton != this)
            {
                return consumeState();
            }

            if(!dragActive || this.state == 3)
            {
                return consumeState();
            }

            if(GestureTracker.getSelected() == 2)
            {
                if(this.state == 1 || this.state == 2)
                {
                    if(!hitTest(true))
                    {
                        // The state is cleared before setState(0), so leaving the area cancels the
                        // touch without reporting a release.
                        this.state = 0;
                        setState(0);
                    }
                    else
                    {
                        this.state = 2;
                    }
                }
                else if(hitTest(true))
                {
                    this.state = 1;
                    setState(this.state);
                }
            }

            return consumeState();
        }

        // Tracking starts only when a selection-1 touch hits the strict area. Later moves use the
        // widened area.
        if(GestureTracker.getSelected() == 1 && hitTest(false))
        {
            setState(1);
            activeButton = this;
            RayPicker.clear();
        }

        return consumeState();
    }

    /**
     * Fills the button area with a color showing how large it is on screen.
     */
    public final void drawDebug()
    {
        Vector3 scale = RenderState.getTransformedMatrix().getScale();
        // The on-screen size, less 48, is counted in 24-unit steps and capped at 3. For example,
        // scale 2 with width 64 gives 3 steps and with height 32 gives 0, so the level is 0 (red).
        float temp = scale.x * this.bounds[2] - 48;
        int horizSteps = Math.max((int)temp / 24, 0);
        temp = scale.y * this.bounds[3] - 48;
        int vertSteps = Math.max((int)temp / 24, 0);
        int level = Math.min(Math.min(3, horizSteps), Math.min(3, vertSteps));

        switch(level)
        {
            case 0:
                RenderState.pushScaledColor(255, 0, 0, 0.5f);
                break;
            case 1:
                RenderState.pushScaledColor(0, 255, 0, 0.5f);
                break;
            case 2:
                RenderState.pushScaledColor(0, 0, 255, 0.5f);
                break;
            default:
                RenderState.pushScaledColor(255, 255, 255, 0.5f);
                break;
        }

        RenderState.drawFill(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], true);
        RenderState.popMatrix();
    }

    /**
     * Builds the map from state to animation layer.
     *
     * @param type frame map type (1 to 4)
     */
    public final void buildFrameMap(int type)
    {
        // Each array maps states 0 to 4 to layers. Types outside 1 to 4 leave stateFrames
        // unchanged, which is null on a new button.
        switch(type)
        {
            case 1:
                this.stateFrames = new int[] { 0, 0, 0, 0, 0 };
                break;
            case 2:
                this.stateFrames = new int[] { 0, 1, 0, 0, 0 };
                break;
            case 3:
                this.stateFrames = new int[] { 0, 1, 0, 2, 0 };
                break;
            case 4:
                this.stateFrames = new int[] { 0, 1, 0, 2, 3 };
                break;
            default:
                break;
        }
    }

    /**
     * Retrieves animation object for visual feedback.
     *
     * @return animation or null for state-only button
     */
    public Animation2 getAnimation()
    {
        return this.animation;
    }

    /**
     * A release is returned once, after which the state drops to 0.
     */
    public final int consumeState()
    {
        int result = this.state;

        if(result == 3)
        {
            this.state = 0;
        }

        return result;
    }

    /**
     * Resets button to default state.
     *
     * <p>Returns to state 0, clears active button reference.
     */
    public void reset()
    {
        applyFrame(0);
        this.state = 0;

        if(activeButton == this)
        {
            activeButton = null;
        }
    }

    /**
     * Returns string representation with bounds.
     *
     * @return debug string with area array
     */
    @Override
    public String toString()
    {
        return "Button " + Arrays.toString(this.bounds);
    }

}
