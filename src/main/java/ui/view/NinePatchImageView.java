/*
 * Custom view that draws a bitmap stretched over a 3x3 grid, then shows only a left-hand fraction
 * of the result. onDraw maps nine source cells of the bitmap to matching cells of the view,
 * composes them into an offscreen buffer sized to the view, and copies the first percent of its
 * width to the screen. The buffer is rebuilt on size changes and attach, the rectangle arrays are
 * reallocated on attach, and everything is released on detach, so a bitmap must be set again after
 * reattaching.
 */
package ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

public class NinePatchImageView extends View {
    public Bitmap bitmap;
    /**
     * Offscreen bitmap, the size of the view, that the grid is composed into through canvas before
     * being cropped onto the screen.
     */
    public Bitmap buffer;
    public Canvas canvas;
    public RectF[] dstRects = new RectF[9];
    /**
     * Visible fraction of the width; 1.0 shows all of it.
     */
    public float percent = 1.0F;
    public Paint paint;
    public Rect[] srcRects = new Rect[9];

    public NinePatchImageView(Context context) {
        super(context);
        initPaint();
    }

    // Splits the view into a 3x3 grid whose side columns are as wide as the view is high
    public final void computeDstRects() {
        int i = getWidth();
        int j = getHeight();
        // Row height as a float: a 600x90 view gives columns at 0, 90, 510 and 600 and rows of 30,
        // so the middle column stretches while corner cells stay 90x30.
        float f1 = j / 3.0F;
        float f2 = i - j;
        float f3 = i;
        float[] columns = new float[4];
        columns[0] = 0.0F;
        columns[1] = j;
        columns[2] = f2;
        columns[3] = f3;
        for (int n = 0; n < 9; n++) {
            int row = n / 3;
            int col = n % 3;
            // Cell n is row n / 3, column n % 3, the same order computeSrcRects uses, so
            // srcRects[n] lands in dstRects[n].
            this.dstRects[n].set(columns[col], row * f1, columns[col + 1], (row + 1) * f1);
        }
    }

    // Splits the bitmap into a 3x3 grid whose side columns are as wide as the bitmap is high
    public final void computeSrcRects() {
        int[] columns = new int[4];
        columns[0] = 0;
        int i = this.bitmap.getWidth();
        int j = this.bitmap.getHeight();
        // Integer division: a 200x50 bitmap gives rows 0 to 16, 16 to 32 and 32 to 48, so its
        // bottom two pixel rows are not drawn.
        int k = j / 3;
        columns[1] = j;
        columns[2] = (i - j);
        columns[3] = i;
        for (int n = 0; n < 9; n++) {
            int row = n / 3;
            int col = n % 3;
            this.srcRects[n].set(columns[col], row * k, columns[col + 1], (row + 1) * k);
        }
    }

    /**
     * Creates the 18 rectangles on construction and on each attach; the compute methods only reset
     * them in place.
     */
    public final void initPaint() {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.paint = new Paint(1);
        int i = 0;
        while (true) {
            if (i >= 9) {
                return;
            }
            this.srcRects[i] = new Rect();
            this.dstRects[i] = new RectF();
            i++;
        }
    }

    /**
     * Sets the fraction without requesting a redraw, unlike setPercent.
     */
    public void initPercent(float percent) {
        this.percent = percent;
        Log.i("Nined", "initPercent:" + percent);
    }

    public float getPercent() {
        return this.percent;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detach sets these arrays to null, so they are rebuilt here before onDraw can use them.
        this.srcRects = new Rect[9];
        this.dstRects = new RectF[9];
        initPaint();
        // Before the first layout the size is zero and no buffer is made; onSizeChanged creates it
        // then.
        if (getWidth() > 0 && getHeight() > 0) {
            this.buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            this.canvas = new Canvas(this.buffer);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // From here onDraw returns early until setImageBitmap supplies a bitmap again.
        this.bitmap = null;
        this.paint = null;
        this.srcRects = null;
        this.dstRects = null;
        this.canvas = null;
        this.buffer = null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.bitmap == null) {
            return;
        }
        // Cells are recomputed on every draw, so changes in bitmap or view size are picked up
        // without extra bookkeeping.
        computeSrcRects();
        computeDstRects();
        // Clearing first keeps pixels from an earlier frame out of areas the cells do not cover.
        this.buffer.eraseColor(Color.TRANSPARENT);
        for (int i = 0; i < this.srcRects.length; i++) {
            this.canvas.drawBitmap(this.bitmap, this.srcRects[i], this.dstRects[i], this.paint);
        }
        int j = getWidth();
        int k = getHeight();
        // Only the left part given by percent is shown
        Rect visibleRect = new Rect(0, 0, (int) (this.percent * j), k);
        // Width 600 with percent 0.25 gives a rectangle 150 wide; the same rectangle serves as
        // source and destination, so the kept part stays in place and unscaled.
        canvas.drawBitmap(this.buffer, visibleRect, visibleRect, this.paint);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A new buffer on each size change keeps it matching the view, which the full-size cell
        // layout needs.
        this.buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.buffer);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // invalidate must run on the UI thread, whereas setPercent uses postInvalidate, which may
        // be called from any thread.
        invalidate();
    }

    public void setPercent(float percent) {
        this.percent = percent;
        postInvalidate();
    }
}
