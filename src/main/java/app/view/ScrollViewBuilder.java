/*
 * Builds scrollable container elements and keeps their scroll position across rebuilds.
 * createScrollView picks a vertical MyNestedScrollView or a horizontal InterceptScrollView and
 * gives it one TaggedRelativeLayout child. It restores offsets cached in the current activity's
 * viewCache under the element's position string. Vertical views write their offsets back to that
 * cache while scrolling, and horizontal ones register with an enclosing InterceptScrollView.
 * setProps then lays the view out, styles it and adds child elements.
 */
package app.view;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.belvivo.kibistore.KibiApplication;
import com.belvivo.kibistore.aty.BaseActivity;
import com.belvivo.kibistore.widget.MyNestedScrollView;

import json.Attributes;
import ui.view.InterceptScrollView;
import ui.view.TaggedRelativeLayout;

public class ScrollViewBuilder extends ViewComponent {

    public ScrollViewBuilder(Context context, PageLayout pageLayout) {
        super(context, pageLayout);
    }

    /**
     * Requires KibiApplication.appState.currentActivity to be set at call time, since its
     * viewCache is read unconditionally below.
     */
    public static View createScrollView(Context context, ViewGroup parentVLayout, @NonNull Attributes att, String key) {
        ViewGroup scrollView;
        String orientation = "Vertical";

        if (att != null && att.containsKey("Orientation")) {
            orientation = att.getString("Orientation");
        } else if (att != null && att.containsKey("orientation")) {
            orientation = att.getString("orientation");
        }
        // "Orientation" is checked before "orientation"; any value other than exactly "Vertical"
        // yields a horizontal view.
        if ("Vertical".equals(orientation)) {
            scrollView = new MyNestedScrollView(context);
            // The scroll listener is registered only on API 23 and above, so older devices never
            // save vertical offsets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((NestedScrollView) scrollView).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        BaseActivity currentPageContext = KibiApplication.appState.currentActivity;
                        if (currentPageContext == null) {
                            return;
                        }
                        // Saved as [scrollX, scrollY] on every scroll step, replacing the previous
                        // entry.
                        int[] offsets = new int[]{scrollX, scrollY};
                        currentPageContext.viewCache.put(key, offsets);
                    }
                });
            }
        } else {
            scrollView = new InterceptScrollView(context);
            ((InterceptScrollView) scrollView).name = key;
            scrollView.setHorizontalScrollBarEnabled(false);
            // Deferred with post because the view has no parent yet while it is being created
            // here.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    ViewParent parent = scrollView.getParent();
                    ViewGroup parentViewGroup = (ViewGroup) parent;
                    // Climbs from the direct parent to the nearest HorizontalScrollView, stopping
                    // at the root. Only an InterceptScrollView found this way gets this view added
                    // to its blockingViews.
                    while (!(parentViewGroup instanceof HorizontalScrollView)) {
                        if (parentViewGroup.getParent() instanceof ViewGroup) {
                            parentViewGroup = (ViewGroup) parentViewGroup.getParent();
                        } else {
                            break;
                        }
                    }
                    if (parentViewGroup instanceof InterceptScrollView) {
                        InterceptScrollView interceptScrollView = (InterceptScrollView) parentViewGroup;
                        InterceptScrollView scrollHorView = (InterceptScrollView) scrollView;
                        interceptScrollView.blockingViews.add(scrollHorView);
                    }
                }
            });
        }

        TaggedRelativeLayout container = new TaggedRelativeLayout(context);
        // The single direct child that scrolls inside the view.
        scrollView.addView(container);

        final int[] offsets = KibiApplication.appState.currentActivity.viewCache.containsKey(key) ? (int[]) KibiApplication.appState.currentActivity.viewCache.get(key) : null;

        // Restores only once: the listener scrolls to the cached offsets on the first layout pass
        // and then removes itself, so later layouts don't jump back.
        if (offsets != null) {
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    scrollView.scrollTo(offsets[0], offsets[1]);
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        return scrollView;
    }

    /**
     * <pre>
     * key of viewCache: the view id as a string
     *
     * the value of key is an integer array with two elements, like [scrollX, scrollY]
     * </pre>
     */
    @Override
    public void setProps(Attributes attributes, ViewGroup parentVLayout, boolean leaf, int index) {
        super.setProps(attributes, parentVLayout, leaf, index);
        Attributes att = attributes.getAttributes("att"); // extra attributes
        Attributes event = attributes.getAttributes("event"); // extra event
        Attributes style = attributes.containsKey("style") ? attributes.getAttributes("style") : null;

        // The position string is the cache key, so offsets are restored only when a rebuilt
        // element has the same position.
        String key = String.valueOf(position);

        view = createScrollView(context, parentVLayout, att, key);
        view.setId(position);

        applyLayout(attributes, parentVLayout, view);
        applyBackground(style, view);
        applyStyle(att, view);
        bindClickListeners(event, view);

        addChildViews(attributes, leaf, index);
    }

}
