/*
 * Builds a nine-patch image element by putting a NinePatchImageView, kept in the public
 * ninePatchView field, inside a TaggedRelativeLayout tagged "NinePatchView". bindNinePatch then
 * binds its percent and image. As for plain images, the corner radius is taken from the first
 * "border-radius" style entry, defaulting to 1, and passed through att. Child elements are added
 * after binding.
 */
package app.view;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import com.belvivo.kibistore.KibiApplication;

import json.Attributes;
import json.JsonArray;
import ui.view.NinePatchImageView;
import ui.view.TaggedRelativeLayout;

/**
 * 真正的九宫图
 */
public class NinePatchBuilder extends ViewComponent {

    /**
     * Assigned on each setProps call to the view created there.
     */
    public NinePatchImageView ninePatchView;

    public NinePatchBuilder(Context context, PageLayout pageLayout) {
        super(context, pageLayout);
    }

    public void bindNinePatch(@NonNull NinePatchImageView ninePatchImageView, @NonNull Attributes att, int vanillaWidth, int vanillaHeight) {
        Object percent = att.get("percent");
        // A numeric or missing "percent" gives a fixed value, 1 when absent. Any other value is
        // treated as an expression whose updates go to setPercent.
        if (percent instanceof Number || percent == null) {
            Float floatPercent = att.getFloat("percent");
            ninePatchImageView.initPercent(floatPercent == null ? 1f : floatPercent);
        } else {
            String expression = att.getString("percent");
            Observer<Float> floatObserver = ninePatchImageView::setPercent;
            boolean data_bindable = bindExpression(expression, floatObserver);
            // An expression that cannot be bound starts the view at 0 rather than 1.
            if (!data_bindable) {
                ninePatchImageView.initPercent(0f);
            }
        }
        int radius = att.getInt("radius");

        boolean circleCrop = att.getBooleanValue("circleCrop");

        String url = att.getString("url"), imgId = null;
        if (url != null) {
            // Relative paths get the base URL, adding "/" only when missing; the last path segment
            // becomes the image id, so "a/b.png" gives "b.png".
            if (!url.startsWith("http")) {
                String seperator = url.startsWith("/") ? "" : "/";
                url = KibiApplication.appState.getBaseUrl() + seperator + url;
            }
            String[] strings = url.split("/");
            imgId = strings[strings.length - 1];
        }
        boolean grayscale = att.containsKey("grayscale");

        // The radius is converted to pixels: radius 4 at density 3.0 gives 12.
        loadImage(ninePatchImageView, imgId, url, (int) (radius * Dimens.density), grayscale, circleCrop, vanillaWidth, vanillaHeight);
    }

    @Override
    public void setProps(Attributes attributes, ViewGroup parentVLayout, boolean leaf, int index) {
        super.setProps(attributes, parentVLayout, leaf, index);
        Attributes att = attributes.getAttributes("att"); // extra attributes
        Attributes event = attributes.getAttributes("event"); // extra event
        Attributes style = attributes.containsKey("style") ? attributes.getAttributes("style") : null;

        // calculate patch-img-radius
        int radius = 1;

        if (style != null && style.containsKey("border-radius")) {
            // just use 1st corner radius here for convenience
            JsonArray radiusArr = style.getArray("border-radius");
            radius = radiusArr.getInt(0);
        }

        // bindNinePatch reads "radius" back from att.
        att.putValue("radius", radius);

        view = new TaggedRelativeLayout(context);
        view.setId(position);

        TaggedRelativeLayout layout = (TaggedRelativeLayout) view;
        layout.tag = "NinePatchView";
        ninePatchView = new NinePatchImageView(context);
        ninePatchView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ((ViewGroup) view).addView(ninePatchView);

        applyLayout(attributes, parentVLayout, view);

        int vanillaWidth = attributes.getInt("realWidth");
        int vanillaHeight = attributes.getInt("realHeight");
        applyStyle(att, ninePatchView);
        bindNinePatch(ninePatchView, att,vanillaWidth, vanillaHeight);
        applyBackground(style, view);
        bindClickListeners(event, view);
        addChildViews(attributes, leaf, index);
    }

}
