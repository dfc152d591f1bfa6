/*
 * Builds a rich text element. setProps creates a RichTextView with the element's position as its
 * id, styles it, and lets bindRichText configure it from the "att" map before layout, background
 * and click handling. bindRichText hands the "richText" array to the view together with the page
 * key and popup. It then applies font, size, line spacing, padding, gravity, decoration, ellipsis,
 * line limit and shadow. No child elements are added.
 */
package app.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.belvivo.kibistore.widget.RichTextView;

import app.resource.DrawableIds;
import app.support.log.ResourceUtil;
import json.Attributes;
import json.JsonArray;

public class RichTextBuilder extends ViewComponent {

    public RichTextBuilder(Context context, PageLayout pageLayout) {
        super(context, pageLayout);
    }

    /**
     * Returns at once when att is missing, leaving an unconfigured view.
     */
    public void bindRichText(@NonNull RichTextView att, Attributes attributes) {
        if (attributes==null) {
            return;
        }

        // Top, right, bottom, left order; zeros when "content-padding" is absent.
        int padding[] = new int[4];
        JsonArray paddings = attributes.getArray("content-padding");
        if (paddings != null) {
            for (int i = 0;i < 4 ;i++) {
                padding[i] = paddings.getInt(i);
            }
        }


        String typeface = attributes.getString("typeface");
        int fontSize = 10;
        fontSize = attributes.containsKey("font-size") ? attributes.getInt("font-size") : fontSize;

        String textAlign = "left";
        textAlign = attributes.containsKey("text-align") ? attributes.getString("text-align") : textAlign;

        String textVertical = "center";
        textVertical = attributes.containsKey("text-vertical-align") ? attributes.getString("text-vertical-align") : textVertical;

        // Defaults to the font size, so without "line-height" the extra spacing computed below is
        // zero.
        int lineHeight = attributes.containsKey("line-height") ? attributes.getInt("line-height") : fontSize;

        JsonArray richTextArr = attributes.getArray("richText");

        // Any "font-weight" key turns bold on whatever its value; an explicit "font-bold"
        // overrides that in both directions.
        boolean bold = attributes.containsKey("font-weight");
        bold = attributes.containsKey("font-bold") ? attributes.getBoolean("font-bold") : bold;

        if (bold) {
            att.setTypeface(null, Typeface.BOLD);
        }

        // Any non-null "typeface" selects the same bundled font, and setTypeface(Typeface)
        // replaces the bold style applied just above.
        if (typeface != null) {
            Typeface iconTypeface = ResourcesCompat.getFont(context, DrawableIds.fzshengsks_cujw);
            att.setTypeface(iconTypeface);
        }

        // Spans run their action in this page, and they take the page and popup when created.
        att.pageName = pageKey;
        att.setRichContent(richTextArr, pageState.popup);

        // Float textSize,padding.. are all in px so need to convert from dp
        att.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * Dimens.density);
        // Adds line height minus font size as extra spacing: font-size 14 with line-height 20 adds
        // 6.
        att.setLineSpacing(lineHeight-fontSize, 1.0f);
        att.setPadding(padding[3], padding[0], padding[1], padding[2]);

        int horizontal = Gravity.END;
        // Only "left" and "right" are matched explicitly; "center" and unknown values centre the
        // text.
        switch (textAlign) {
            case "left":
                horizontal = Gravity.START;
                break;
            case "right":
                horizontal = Gravity.END;
                break;
            case "center":
            default:
                horizontal = Gravity.CENTER_HORIZONTAL;
        }

        int vertical = Gravity.CENTER_VERTICAL;

        switch (textVertical) {
            case "top":
                vertical = Gravity.TOP;
                break;
            case "bottom":
                vertical = Gravity.BOTTOM;
                break;
            case "center":
            default:
                vertical = Gravity.CENTER_VERTICAL;
        }
        att.setGravity(horizontal | vertical);

        if (attributes.containsKey("text-decoration")) {
            String decoration = attributes.getString("text-decoration");
            if (decoration != null) {
                // Only "line-through" and "down-line" are recognised; other decorations leave the
                // paint flags alone.
                if (decoration.equals("line-through")) {
                    att.setPaintFlags(att.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
                } else if (decoration.equals("down-line")){
                    att.setPaintFlags(att.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
                }
            }
        }

        if (attributes.containsKey("ellipsize")) {
            String ellipsize = attributes.getString("ellipsize");
            // Only "end" is supported, matched case-insensitively.
            if ("end".equalsIgnoreCase(ellipsize)) {
                att.setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        if (attributes.containsKey("maxline")) {
            int maxLine = getIntOrDefault(attributes, "maxline", 1);
            att.setMaxLines(maxLine);
        }

        String shadowColor = attributes.getString("shadowColor");
        // The offsets and blur radius each fall back to 1; the color string goes through
        // ResourceUtil.parseColor.
        if (shadowColor!=null) {
            int dx = getIntOrDefault(attributes, "shadowDx", 1);
            int dy = getIntOrDefault(attributes, "shadowDy", 1);
            int radius = getIntOrDefault(attributes, "shadowRadius", 1);
            int color = ResourceUtil.parseColor(shadowColor);

            att.setShadowLayer(radius, dx, dy, color);
        }
    }

    @Override
    public void setProps(Attributes attributes, ViewGroup parentVLayout, boolean leaf, int index) {
        super.setProps(attributes, parentVLayout, leaf, index);
        view = new RichTextView(context);
        view.setId(position);
        Attributes att = attributes.getAttributes("att"); // extra attributes
        Attributes event = attributes.getAttributes("event"); // extra event
        Attributes style = attributes.containsKey("style") ? attributes.getAttributes("style") : null;

        applyStyle(att, view);

        // Bound before applyLayout, so the view is fully configured when placed.
        bindRichText((RichTextView) view, att);

        applyLayout(attributes, parentVLayout, view);
        applyBackground(style, view);
        bindClickListeners(event, view);
    }

}
