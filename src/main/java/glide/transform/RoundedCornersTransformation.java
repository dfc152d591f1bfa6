/*
 * Glide bitmap transformation that clips a bitmap to a rounded rectangle whose corner radius is
 * fixed in pixels at construction. roundCorners takes a same-sized ARGB_8888 bitmap from the pool,
 * or creates one, and paints the source into it through a clamped shader inside an anti-aliased
 * rounded rectangle. transform delegates straight to it, and the cache key includes the radius so
 * different radii are cached apart.
 */
package glide.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class RoundedCornersTransformation extends BitmapTransformation {
    
    /**
     * Corner radius in pixels, converted once from dp at construction and not recomputed
     * afterwards.
     */
    public final float radius;
    
    public RoundedCornersTransformation(Context context, int dp) {
        radius = dpToPx(context, dp);
    }
    
    public static int dpToPx(Context context, int dp) {
        // Scales by densityDpi over the 160 dpi baseline and rounds: 8 dp at 480 dpi is 8 * 3.0 =
        // 24 px.
        return Math.round(dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }
    
    public final Bitmap roundCorners(BitmapPool pool, Bitmap source) {
        // A null source gives a null result rather than an exception.
        if (source == null) return null;
        
        // Reusing a pooled bitmap of the exact size and config avoids an allocation; a new one is
        // made only when the pool returns null.
        Bitmap clipped = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (clipped == null) {
            clipped = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }
        
        Canvas canvas = new Canvas(clipped);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        
        // The shader fills the shape with the source's own pixels; CLAMP would only matter outside
        // the bitmap, which the rectangle never reaches because it matches the source size.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        
        RectF rect = new RectF(0, 0, source.getWidth(), source.getHeight());
        // Pixels outside the rounded shape are not drawn, so they keep whatever the target bitmap
        // already held.
        canvas.drawRoundRect(rect, radius, radius, paint);
        
        return clipped;
    }
    
    @Override
    public Bitmap transform(BitmapPool pool,
                            Bitmap toTransform,
                            int outWidth,
                            int outHeight) {
        return roundCorners(pool, toTransform);
    }
    
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // With radius 24 the key text is rounded_corners_24.0, since the float radius is appended
        // with its decimal part.
        messageDigest.update(("rounded_corners_" + radius).getBytes());
    }
}
