/*
 * Horizontal scroll view that steps aside for nested scroll views registered in blockingViews. On
 * each intercept check it tests the touch's raw screen point against each registered view's
 * on-screen bounds. A hit makes it decline interception so the nested view handles the gesture;
 * otherwise the normal HorizontalScrollView logic decides. The list is cleared on detach.
 */
package ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

public class InterceptScrollView extends HorizontalScrollView {
    /**
     * Raw list whose elements are cast to InterceptScrollView during the intercept check, so
     * anything else added here fails with ClassCastException there.
     */
    public List blockingViews = new ArrayList();
    public String name;

    public InterceptScrollView(Context context) {
        super(context);
    }

    /**
     * Bounds are screen coordinates, inclusive on all edges: at location (100, 200) with size
     * 300x50, x from 100 to 400 and y from 200 to 250 count as inside. A view with no children
     * never counts.
     */
    public final boolean isPointInside(InterceptScrollView view, int x, int y) {
        boolean inside = false;
        if (view.getChildCount() > 0) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int i = view.getWidth();
            int j = view.getHeight();
            if ((x >= location[0]) && (x <= i + location[0]) && (y >= location[1]) && (y <= j + location[1])) {
                inside = true;
            }
        }
        return inside;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the references to registered views; they must be added again after a reattach.
        this.blockingViews.clear();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;
        if (this.blockingViews.isEmpty()) {
            intercept = super.onInterceptTouchEvent(event);
        } else {
            // Leave touches that land on a nested scroll view to that view
            for (int i = 0; i < this.blockingViews.size(); i++) {
                // Raw coordinates are used because the bounds come from getLocationOnScreen, not
                // from this view's local space.
                if (!isPointInside((InterceptScrollView) this.blockingViews.get(i), (int) event.getRawX(), (int) event.getRawY())) {
                    continue;
                }
                // Declining here lets the event flow on to children, so the nested view can
                // scroll.
                return false;
            }
            intercept = super.onInterceptTouchEvent(event);
        }
        return intercept;
    }
}
