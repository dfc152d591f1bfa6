/*
 * Builds an image element by wrapping an ImageView in a TaggedRelativeLayout tagged "ImageView",
 * laying out the wrapper, then loading the picture through bindImageView. The corner radius comes
 * from the first "border-radius" entry of the style, defaulting to 1, and is written into att so
 * bindImageView can read it. Child elements are added last.
 */
package app.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.belvivo.kibistore.KibiApplication;

import app.support.log.AppLogger;
import json.Attributes;
import json.JsonArray;
import ui.view.TaggedRelativeLayout;

/**
 * <pre>
 * 图片图层, radius 为 att
 * </pre>
 */
public class ImageBuilder extends ViewComponent {

    public ImageBuilder(Context context, PageLayout pageLayout) {
        super(context, pageLayout);
    }

    /**
     * Resolves the URL and derives an image id from its last path segment. It passes the radius,
     * scaled by density, to loadImage, then maps "fit" to a scale type.
     */
    public void bindImageView(@NonNull ImageView att, Attributes attributes, int vWidth, int vHeight) {
        int radius = attributes.getInt("radius");
        boolean circleCrop = attributes.getBooleanValue("circleCrop");

        String url = attributes.getString("url"), imgId = null;
        if (url != null) {
            // Relative paths are prefixed with the app's base URL, inserting a slash only when one
            // is missing: "img/a.png" becomes base + "/img/a.png", giving imgId "a.png".
            if (!url.startsWith("http")) {
                String seperator = url.startsWith("/") ? "" : "/";
                url = KibiApplication.appState.getBaseUrl() + seperator + url;
            }
            String[] strings = url.split("/");
            imgId = strings[strings.length - 1];
        }
        // Only the key's presence matters, not its value.
        boolean grayscale = attributes.containsKey("grayscale");

        loadImage(att, imgId, url, (int) (radius * Dimens.density), grayscale, circleCrop, vWidth, vHeight);

        String fit = attributes.getString("fit");
        // Matched case-insensitively: "Contain" fits inside, "Center_crop" crops, and anything
        // else or no value stretches with FIT_XY.
        if ("Contain".equalsIgnoreCase(fit)) {
            att.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else if ("Center_crop".equalsIgnoreCase(fit)) {
            att.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            att.setScaleType(ImageView.ScaleType.FIT_XY);
        }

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

        // Stored in att because bindImageView reads the radius from there, not from the style.
        att.putValue("radius", radius);

        view = new TaggedRelativeLayout(context);
        view.setId(position);

        TaggedRelativeLayout layout = (TaggedRelativeLayout) view;
        layout.tag = "ImageView";

        ImageView imageView;
        imageView = new ImageView(context);
        // The image fills its wrapper, which carries the layout, background and click handling.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ((ViewGroup) view).addView(imageView);

        applyLayout(attributes, parentVLayout, view);

        int vWidth = attributes.getInt("realWidth");
        int vHeight = attributes.getInt("realHeight");
        applyStyle(att, imageView);
        bindImageView(imageView, att, vWidth, vHeight);
        applyBackground(style, view);
        bindClickListeners(event, view);

        if ("confirmBtn".equals(attributes.getString("id"))) {
            AppLogger.logInfo("");
        }

        addChildViews(attributes, leaf, index);
    }

}
