/*
 * Builds an editable text field for one page element. setProps creates an EditText with the
 * element's position as its id and styles it. It configures the field through bindEditText, then
 * places it with applyLayout and adds background and click handling. bindEditText maps the "att"
 * map to padding, hint, font size, gravity, single-line mode and input filters. It either shows
 * the text literally or binds it to an expression, and edits to a bound field are pushed back to
 * the page.
 */
package app.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import com.belvivo.kibistore.aty.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import app.support.log.PlaceholderUtil;
import app.text.TextWatcherAdapter;
import json.Attributes;
import json.JsonArray;

public class EditTextBuilder extends ViewComponent {

    public EditTextBuilder(Context context, PageLayout pageLayout) {
        super(context, pageLayout);
    }

    /**
     * Only "top" and "bottom" map directly; "center" and any unknown value fall through to
     * CENTER_VERTICAL.
     */
    public final int verticalGravity(@NonNull String text_vertical_align) {
        int gravity = Gravity.CENTER_VERTICAL;

        switch (text_vertical_align) {
            case "top":
                gravity = Gravity.TOP;
                break;
            case "bottom":
                gravity = Gravity.BOTTOM;
                break;
            case "center":
            default:
                gravity = Gravity.CENTER_VERTICAL;
        }

        return gravity;
    }

    /**
     * "left" gives START and "right" gives END; "center" and any other string, such as "justify",
     * give CENTER_HORIZONTAL rather than the initial END.
     */
    public final int horizontalGravity(@NonNull String text_align) {
        int gravity = Gravity.END;
        switch (text_align) {
            case "left":
                gravity = Gravity.START;
                break;
            case "right":
                gravity = Gravity.END;
                break;
            case "center":
            default:
                gravity = Gravity.CENTER_HORIZONTAL;
        }
        return gravity;
    }

    public void bindEditText(@NonNull EditText view, @NonNull Attributes att, int vanillaWidth) {
        // Padding is in top, right, bottom, left order and stays zero when "content-padding" is
        // absent; an array that is present must hold four ints.
        int padding[] = new int[4];
        JsonArray paddings = att.getArray("content-padding");
        if (paddings != null) {
            for (int i = 0; i < 4 ; i++) {
                padding[i] = paddings.getInt(i);
            }
        }
        String content = att.containsKey("text") ? att.getString("text") : "";
        String placeholder = "";
        placeholder = att.containsKey("placeholder")? att.getString("placeholder") : "";
        String fontSize = "25";
        fontSize = att.containsKey("font-size")? att.getString("font-size") : fontSize;
        String textAlign = "left";
        textAlign =  att.containsKey("text-align") ? att.getString("text-align") : textAlign;
        String textVertical = "center";
        textVertical = att.containsKey("text-vertical-align") ? att.getString("text-vertical-align") : textVertical;
        // text color is ignored


        if (att.containsKey("maxline")) {
            int maxLine = getIntOrDefault(att, "maxline", 1);
            if (maxLine == 1) {
                view.setSingleLine();
            }
        }

        // Filters are collected and installed together because setFilters replaces the whole
        // array.
        List<InputFilter> filters = new ArrayList<InputFilter>();

        if (att.containsKey("maxLength")) {
            int maxLength = getIntOrDefault(att, "maxLength", 1);
            filters.add(new InputFilter.LengthFilter(maxLength));
        }

        if (att.containsKey("inputType")) {
            String inputType = att.getString("inputType");
            if ("number".equals(inputType)) {
                view.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                // Returning null accepts the insertion and returning "" drops all of it. The scan
                // stops at the first non-digit, so pasting "12a" inserts nothing. Deletions, where
                // start equals end, always pass.
                filters.add((source, start, end, dest, dstart, dend) -> {
                    CharSequence result = null;
                    while (start < end) {
                        if (Character.isDigit(source.charAt(start))) {
                            start++;
                        } else {
                            result = "";
                            break;
                        }
                    }
                    return result;
                });
            }
        }

        if (filters.size() > 0) {
            InputFilter[] inputFilters = filters.toArray(new InputFilter[filters.size()]);
            view.setFilters(inputFilters);
        }

        // bind
        Observer<String> textObserver = view::setText;
        // When content is not a bindable expression, the observer is unused and the raw string is
        // shown.
        boolean bindable = bindExpression(content, textObserver);
        if (!bindable) {
            view.setText(content);
        } else {
            final String initialContent = content;
            // Each edit is pushed to the page under this view's id, but only when a placeholder
            // can be extracted from the original text.
            view.addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void onTextChanged(CharSequence cs, int start, int before, int count) {
                    // Requires the context to be a BaseActivity, otherwise this cast throws on the
                    // first edit.
                    BaseActivity pageContext = (BaseActivity) context;
                    if (pageContext != null) {
                        String expression = PlaceholderUtil.extractPlaceholder(initialContent);
                        if (expression==null) {
                            return;
                        }
                        pageContext.pushViewData(EditTextBuilder.this.view.getId(), cs.toString());
                    }
                }
            });
        }

        view.setHint(placeholder);

        // setPadding takes left, top, right, bottom, hence indices 3, 0, 1, 2.
        view.setPadding(padding[3], padding[0], padding[1], padding[2]);
        // The font size is parsed as a float, scaled by density and applied as pixels: "25" at
        // density 2.0 gives 50px.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Float.parseFloat(fontSize) * Dimens.density);
        view.setGravity(horizontalGravity(textAlign) | verticalGravity(textVertical));
    }


    /**
     * Static copy of the digits-only rule: null keeps the source, and "" rejects the whole range
     * at the first non-digit.
     */
    public static CharSequence digitsFilter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence result = null;
        while (start < end) {
            if (Character.isDigit(source.charAt(start))) {
                start++;
            } else {
                result = "";
                break;
            }
        }
        return result;
    }

    /**
     * <pre>
     *   # if editText text field is a bindable expression then editText sets a [TextWatcher] that pushes data changes to the page
     * </pre>
     */
    @Override
    public void setProps(Attributes attributes, ViewGroup parentVLayout, boolean leaf, int index) {
        super.setProps(attributes, parentVLayout, leaf, index);
        view = new EditText(context);
        view.setId(position);
        Attributes att = attributes.getAttributes("att"); // extra attributes
        Attributes event = attributes.getAttributes("event"); // extra event
        Attributes style = attributes.containsKey("style") ? attributes.getAttributes("style") : null;

        // Styling and binding happen before applyLayout; no addChildViews call follows, so this
        // element never gets child views.
        applyStyle(att, view);
        bindEditText((EditText) view, att, position);

        applyLayout(attributes, parentVLayout, view);
        applyBackground(style, view);

        bindClickListeners(event, view);
    }

}
