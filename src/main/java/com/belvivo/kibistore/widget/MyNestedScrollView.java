/*
 * NestedScrollView that ignores touches while scrollEnabled is false: it neither intercepts nor
 * handles them, and the short-circuit skips the superclass calls, so no drag or scroll state is
 * updated.
 */
package com.belvivo.kibistore.widget;

import android.content.Context;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class MyNestedScrollView extends NestedScrollView {

    public boolean scrollEnabled = true;

    public MyNestedScrollView(Context context) {
        super(context);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onInterceptTouchEvent(ev);

    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return scrollEnabled && super.onTouchEvent(e);
    }

    public void setEnableScroll(boolean b) {
        scrollEnabled = b;
    }
}
