/*
 * Glide target that hands a loaded drawable to a view chosen at construction: an ImageView gets it
 * as is, a NinePatchImageView gets the underlying bitmap, and other view types are left untouched.
 */
package ui.view;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class ViewDrawableTarget extends CustomTarget {
    public View view;

    public ViewDrawableTarget(View view) {
        this.view = view;
    }

    public void showDrawable(Drawable drawable, Transition transition) {
        View target = this.view;
        // NinePatchImageView has no drawable setter, so its branch needs a BitmapDrawable; any
        // other drawable type throws ClassCastException there.
        if ((target instanceof ImageView)) {
            ((ImageView) target).setImageDrawable(drawable);
        } else if ((target instanceof NinePatchImageView)) {
            ((NinePatchImageView) target).setImageBitmap(((BitmapDrawable) drawable).getBitmap());
        }
    }

    /**
     * Nothing is cleared here, so the view keeps showing the last image after the request is
     * cleared.
     */
    @Override
    public void onLoadCleared(Drawable defaultDrawable) {
    }

    @Override
    public void onResourceReady(Object obj, Transition transition) {
        // The raw target type delivers the resource as Object; it is cast to Drawable, so this
        // target suits drawable loads only.
        showDrawable((Drawable) obj, transition);
    }
}
