/*
 * Glide bitmap transformation that yields a grayscale copy. toGrayscale draws the source into a
 * new ARGB_8888 bitmap of the same size through a zero-saturation color filter. transform calls it
 * and, when recycleSource was set at construction, recycles the input bitmap afterwards. The disk
 * cache key gets only the constant ID_BYTES, so all instances share one key whatever their flag.
 */
package glide.transform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class GrayscaleTransformation extends BitmapTransformation {
    /**
     * Fixed UTF-8 bytes that identify this transformation in Glide's disk cache key.
     */
    public static final byte[] ID_BYTES = "com.example.myapp.GrayscaleTransformation"
            .getBytes(Charset.forName("UTF-8"));

    /**
     * When true, transform recycles the input bitmap once the grayscale copy exists, so callers
     * must not touch that input afterwards.
     */
    public boolean recycleSource;

    public GrayscaleTransformation(boolean recycleSource) {
        this.recycleSource = recycleSource;
    }

    public final Bitmap toGrayscale(Bitmap bitmap) {
        // A fresh bitmap is allocated on each call rather than taken from the pool, so the result
        // is a separate object from the input.
        Bitmap grayscaleBitmap = Bitmap.createBitmap(
                bitmap.getWidth(),
                bitmap.getHeight(),
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(grayscaleBitmap);
        Paint paint = new Paint();

        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0); // 0 表示完全去色

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(filter);

        // Drawing at the origin into a canvas of the same size copies every source pixel once,
        // each passed through the filter.
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return grayscaleBitmap;
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform,
                            int outWidth, int outHeight) {
        Bitmap result = toGrayscale(toTransform);

        // 如果需要回收源 Bitmap
        if (recycleSource && result != toTransform) {
            // The identity check keeps a bitmap from being recycled while it is also the one being
            // returned.
            toTransform.recycle();
        }

        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Only the constant bytes go in, so the recycleSource setting does not change the cache
        // key.
        messageDigest.update(ID_BYTES);
    }
}
