/*
 * Builds a plain text element. setProps creates a TextView with the element's position as its id,
 * styles it and configures it through bindTextView before layout, background and click handling.
 * bindTextView reads padding, font, size, color, alignment, decoration, ellipsis, line limit and
 * shadow from the "att" map, each with a default. It either shows the text literally or binds it
 * to an expression that updates the view. No child elements are added.
 */
package app.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Observer;

import app.resource.DrawableIds;
import app.support.log.AppLogger;
import app.support.log.ResourceUtil;
import json.Attributes;
import json.JsonArray;

public class TextBuilder extends ViewComponent {

    public TextBuilder(Context context, PageLayout pageLayout) {
        super(context, pageLayout);
    }

    /**
     * Returns at once when att is missing, leaving the TextView unconfigured.
     */
    public void bindTextView(@NonNull TextView att, Attributes attributes) {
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
        String textLabel = "";
        textLabel = attributes.containsKey("text") ? attributes.getString("text") : textLabel;

        int fontSize = 10;
        fontSize = attributes.containsKey("font-size") ? attributes.getInt("font-size") : fontSize;

        String textAlign = "left";
        textAlign = attributes.containsKey("text-align") ? attributes.getString("text-align") : textAlign;

        String textVertical = "center";
        textVertical = attributes.containsKey("text-vertical-align") ? attributes.getString("text-vertical-align") : textVertical;

        // Defaults to the font size, which gives zero extra spacing; font-size 14 with line-height
        // 20 later adds 6.
        int lineHeight = attributes.containsKey("line-height") ? attributes.getInt("line-height") : fontSize;

        // Black unless "color" is given; the string goes through ResourceUtil.parseColor.
        String textColor = "#000000";
        textColor = attributes.containsKey("color") ? attributes.getString("color") : textColor;

        // Any "font-weight" key means bold whatever its value; "font-bold", when present, decides
        // instead.
        boolean bold = attributes.containsKey("font-weight");
        bold = attributes.containsKey("font-bold") ? attributes.getBoolean("font-bold") : bold;

        att.setTextColor(ResourceUtil.parseColor(textColor));
        if (bold) {
            att.setTypeface(null, Typeface.BOLD);
        }

        // Any non-null "typeface" loads the same bundled font, replacing the bold style set above.
        if (typeface != null) {
            Typeface iconTypeface = ResourcesCompat.getFont(context, DrawableIds.fzshengsks_cujw);
            att.setTypeface(iconTypeface);
        }

        if ("${confirm}".equals(textLabel)) {
            System.out.println("label：" + textLabel);
        }

        Observer<String> textObserver = t -> {
            att.setText(t);
        };
        // When the label is a bindable expression, the observer sets the text on each update;
        // otherwise the label, empty by default, is shown as is.
        boolean bindable = bindExpression(textLabel, textObserver);
        if (!bindable) {
            att.setText(textLabel);
        }


        // Float textSize, padding.. are all in px so need to convert from dp
        att.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * Dimens.density);
        att.setLineSpacing(lineHeight-fontSize, 1.0f);
        // setPadding takes left, top, right, bottom, hence indices 3, 0, 1, 2.
        att.setPadding(padding[3], padding[0], padding[1], padding[2]);

        int horizontal = Gravity.END;
        // "left" gives START and "right" gives END; "center" and any unknown value give
        // CENTER_HORIZONTAL, overwriting the initial END.
        switch (textAlign) {
            case "left" :
                horizontal = Gravity.START;
            break;
            case "right" :
                horizontal = Gravity.END;
            break;
            case "center" :
            default:
                horizontal = Gravity.CENTER_HORIZONTAL;
        }

        int vertical = Gravity.CENTER_VERTICAL;

        // Only "top" and "bottom" are matched; anything else centres vertically.
        switch (textVertical) {
            case "top" :
                vertical = Gravity.TOP;
            break;
            case "bottom" :
                vertical = Gravity.BOTTOM;
            break;
            case "center" :
            default:
                vertical = Gravity.CENTER_VERTICAL;
        }
        att.setGravity(horizontal | vertical);

        if (attributes.containsKey("text-decoration")) {
            String decoration = attributes.getString("text-decoration");
            if (decoration != null) {
                if (decoration.equals("line-through")) {
                    att.setPaintFlags(att.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
                } else if (decoration.equals("down-line")){
                    att.setPaintFlags(att.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
                }
            }
        }

        if (attributes.containsKey("ellipsize")) {
            String ellipsize = attributes.getString("ellipsize");
            if ("end".equalsIgnoreCase(ellipsize)) {
                att.setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        // The value goes to setMaxLines as is, with 1 as the default handed to getIntOrDefault.
        if (attributes.containsKey("maxline")) {
            int maxline = getIntOrDefault(attributes, "maxline", 1);
            att.setMaxLines(maxline);
        }

        String shadowColor = attributes.getString("shadowColor");
        // When a shadow color is given, dx, dy and blur radius each default to 1.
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
        view = new TextView(context);
        view.setId(position);
        Attributes att = attributes.getAttributes("att"); // extra attributes
        Attributes event = attributes.getAttributes("event"); // extra event
        Attributes style = attributes.containsKey("style") ? attributes.getAttributes("style") : null;

        applyStyle(att, view);

        // Bound before applyLayout, so text and size are set when the view is placed.
        bindTextView((TextView) view, att);

        applyLayout(attributes, parentVLayout, view);
        applyBackground(style, view);


        if ("text_code".equals(attributes.getString("id"))) {
            AppLogger.logInfo("");
        }

        bindClickListeners(event, view);
    }

}
