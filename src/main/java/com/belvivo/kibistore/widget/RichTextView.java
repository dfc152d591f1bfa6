/*
 * Builds its text run by run in a SpannableStringBuilder. Each append can add a
 * ForegroundColorSpan and an ActionSpan whose click runs a named function in the current
 * activity's VM under pageName. LinkMovementMethod makes those spans respond to taps.
 */
package com.belvivo.kibistore.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import app.support.log.AppLogger;
import app.support.log.ResourceUtil;

import com.belvivo.kibistore.KibiApplication;
import com.belvivo.kibistore.aty.BaseActivity;

import json.JsonArray;

public class RichTextView extends AppCompatTextView {
    public SpannableStringBuilder builder;
    /**
     * End of the text appended so far, which is where the next run starts.
     */
    public int offset = 0;
    public PopupFrament popup;
    public String pageName;

    public static class ActionSpan extends ClickableSpan {
        public final String action;
        public PopupFrament popup;
        public String pageName;

        public ActionSpan( String pageName,String action, PopupFrament popup) {
            this.action = action;
            this.popup = popup;
            this.pageName=pageName;
        }

        @Override
        public void onClick(View view) {
            if (action != null) {
                AppLogger.logInfo("启动VM， 响应事件函数:" + action);
                BaseActivity  curActivity = KibiApplication.appState.currentActivity;

                if (curActivity != null) {
                    curActivity.runVm(pageName, action);
                }
            }
        }

        /**
         * Overrides without calling super, so the span adds no underline or link color, and the
         * run keeps its ForegroundColorSpan color or the view's text color.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.bgColor = 0;
        }
    }


    public RichTextView(Context context) {
        super(context);
        initText();
    }


    /**
     * Runs are laid end to end: appending "Hi" then "there" gives spans 0 to 2 and 2 to 7. A color
     * of -1 adds no color span and a null action adds no click span. pageName is captured into the
     * span here, so it must be set before appending.
     */
    public RichTextView append(String s, int color, String action) {

        int start = offset;
        int end = start + s.length();
        builder.append(s);
        //如果颜色定义不合法。
        if (color != -1) {
            ForegroundColorSpan fcs = new ForegroundColorSpan(color);
            builder.setSpan(fcs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (action != null) {
            ActionSpan span = new ActionSpan(pageName,action, popup);
            builder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        offset = end;
        setText(builder);
        return this;
    }

    public final void initText() {
        builder = new SpannableStringBuilder();
        setMovementMethod(LinkMovementMethod.getInstance());

        //缺省情况下，把背景设置为透明，这样才能和底下的背景色一致。
        setHighlightColor(0x00000000);
    }

    /**
     * Each entry is a [text, color, action] array, and the color string goes through
     * ResourceUtil.parseColor. Nothing clears the builder, so each call adds after the text
     * already there.
     */
    public void setRichContent(JsonArray content, PopupFrament popup) {
        if (content == null)
            return;
        this.popup = popup;
        for (int i = 0; i < content.size(); i++) {
            JsonArray sa = content.getArray(i);
            // text, color, action
            String text = sa.getString(0);
            String font = sa.getString(1);
            String action = sa.getString(2);
            int color = ResourceUtil.parseColor(font);
            this.append(text, color, action);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        popup = null;
    }
}
