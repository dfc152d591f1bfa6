/*
 * A touch drawing surface: finger movement builds a Path, and lifting the finger stores it as a
 * LinePath with the view's current width and color. Each redraw replays the background bitmap,
 * every stored stroke and the stroke in progress onto an offscreen bitmap, then copies that bitmap
 * to the screen. The offscreen bitmap and its canvas are created in onSizeChanged, so drawing
 * depends on the view having been sized first. One Paint is shared and reconfigured for each
 * stroke.
 */
package game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.support.log.AppLogger;

public class PaintView extends View {

    /**
     * Shared by all strokes; onDraw sets its width and color before each path, so the values left
     * on it after a draw are those of the stroke in progress.
     */
    public Paint mPaint;
    public Canvas mCanvas;
    public Bitmap mBitmap;
    public Bitmap paintBitmap;
    public Path mPath;
    public int paintLineWidth;//画笔的宽度
    public int paintLineColor;//笔画颜色
    public List<LinePath> paths = new ArrayList<LinePath>();//路径集合
    /**
     * 0 before any touch, 1 while a stroke is being drawn, 2 after the finger lifts; read through
     * getPaintState.
     */
    public int paintState = 0;//画笔状态
    public String[] colors;

    public PaintView(Context context) {
        super(context);
        mPaint = new Paint(Paint.DITHER_FLAG);
        mPath = new Path();
        mPaint.setAntiAlias(true);//抗锯齿
        mPaint.setDither(true);//防抖动
        mPaint.setStyle(Paint.Style.STROKE);//画笔的类型，线条或位图
        mPaint.setStrokeCap(Paint.Cap.ROUND); //定义笔触的外观，计划和圆形
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paintBitmap != null) {
            mCanvas.drawBitmap(paintBitmap, 0, 0, null);
        }
        for (LinePath lp : paths) {
            mPaint.setStrokeWidth(lp.lineWidth);
            mPaint.setColor(lp.lineColor);
            mCanvas.drawPath(lp.linePath, mPaint);
        }
        mPaint.setStrokeWidth(paintLineWidth);
        mPaint.setColor(paintLineColor);
        mCanvas.drawPath(mPath, mPaint);
        // Everything above is drawn into mBitmap through mCanvas; only this call puts the result
        // on the screen.
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    @Override
    public void onSizeChanged(final int w, int h, final int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new bitmap is made at each size change, so earlier pixels are dropped; stored strokes
        // come back from paths on the next onDraw.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);//绘制到mBitmap中
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                paintState = 1;
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                paintState = 1;
                mPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                paintState = 2;
                // The current Path object itself is handed to the stored stroke, so a fresh Path
                // must replace it; otherwise the next stroke would keep extending the stored one.
                addStroke(mPath, mPaint);
                mPath = new Path();
                break;
            default:
                // Other actions are not consumed and do not trigger a redraw.
                return false;
        }
        invalidate();
        return true;
    }
    public int getPaintState(){
        return paintState;
    }


    public void setPaintLineWidth(int width) {
        AppLogger.logInfoWithTag("Acme", "setPaintLineWidth:" + width);
        this.paintLineWidth = width;
    }

    public void setPaintLineColor(int color) {
        AppLogger.logInfoWithTag("Acme", "setPaintLineColor:" + color);
        this.paintLineColor = color;
    }

    public class LinePath {
        public Path linePath;
        public int lineColor;
        public float lineWidth;

        /**
         * The paint argument is not read: color and width come from the enclosing view's current
         * settings at the moment the stroke is stored.
         */
        public LinePath(Path path, Paint paint) {
            this.linePath = path;
            this.lineColor = PaintView.getLineColor(PaintView.this);
            this.lineWidth = PaintView.getLineWidth(PaintView.this);
            AppLogger.logInfoWithTag("Acme", "NEW LinePath:" + this.lineWidth);
        }

    }

    public static int getLineColor(PaintView view) {
        return view.paintLineColor;
    }

    public static int getLineWidth(PaintView view) {
        return view.paintLineWidth;
    }

    private String getRandColor() {
        return colors[(int) (Math.random() * colors.length)];
    }

    public final void addStroke(Path path, Paint paint) {
        this.paths.add(new LinePath(path, paint));
        invalidate();
    }

    /**
     * Returns the background passed to setBitmap, not mBitmap with the strokes drawn on it.
     */
    public Bitmap getSignatureBitmap() {
        return paintBitmap;
    }
    public void setBitmap(Bitmap mBitmap) {
        this.paintBitmap = mBitmap;
    }


}
