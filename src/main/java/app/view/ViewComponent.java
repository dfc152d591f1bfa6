/*
 * Base for components that turn an Attributes description into an Android View and keep that view
 * styled, placed and bound to data. setProps stores attrs, and the helpers read either attrs or an
 * Attributes passed to them; most act on the view field, so it must be set before they run.
 * applyLayout turns design units into screen pixels using the scale kept on the shared pageState,
 * then writes realWidth, realHeight, realX and realY back into the attributes; in cover mode
 * addChildViews folds these into a bounding box. applyStyle and bindExpression link literal values
 * or placeholder expressions to visibility and grayscale. Taps go from bindClickListeners to
 * onAction, which calls into the current activity's vm, while loadImage chooses an asset GIF, a
 * mipmap or an http URL and loads it through Glide.
 */
package app.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.belvivo.kibistore.KibiApplication;
import com.belvivo.kibistore.aty.BaseActivity;

import java.io.IOException;
import java.io.InputStream;

import json.Attributes;
import json.JsonArray;
import ui.view.ViewDrawableTarget;
import glide.transform.GrayscaleTransformation;
import glide.transform.RoundedCornersTransformation;
import app.support.log.AppLogger;
import app.support.log.PlaceholderUtil;
import jsvalue.IntegerValue;
import jsvalue.JsonReader;

public abstract class ViewComponent {

    /**
     * Must be a BaseActivity whenever bindExpression resolves a placeholder, because it is cast
     * there; it is also used for resources and assets.
     */
    public Context context;

    /**
     * Set by setProps; addChildViews and the helpers take their Attributes as a parameter, so this
     * field is only a stored copy.
     */
    public Attributes attrs;
    /**
     * Shared per-page state: screen and design sizes, the scale that applyLayout computes once and
     * then reuses, queued observer bindings, and createView for child components.
     */
    public PageLayout pageState;
    /**
     * Scopes vm lookups in bindExpression and vm calls in onAction; set through setPageKey.
     */
    public String pageKey;
    public int position;
    /**
     * The view this component drives; setVisible, setGrayscale, bindExpression and addChildViews
     * read this field, while several other helpers take a view argument instead.
     */
    public View view;

    public ViewComponent(Context context, PageLayout pageState) {
        this.context = context;
        this.pageState = pageState;
    }


    /**
     * Only logs the payload and returns false, so Android treats the long click as not consumed.
     */
    public static boolean onLongTap(Attributes attrs, View view) {
        AppLogger.logInfoWithTag("", "click:" + attrs);
        return false;
    }

    /**
     *  绑定表达式
     */
    public boolean bindExpression(String expression, Observer observer) {
        // When no placeholder is extracted (null), nothing is bound and false is returned.
        String placeholder = PlaceholderUtil.extractPlaceholder(expression);
        if(placeholder == null) {
            return false;
        }
        // Placeholders containing "[##]" are not resolved now; they are queued on the page state
        // together with the view. Others are resolved through the activity's vm and registered
        // under the view id. context must be a BaseActivity, and the view must already have an
        // id.
        if(placeholder.contains("[##]")) {
            pageState.observerBindings.add(new ObserverBinding(observer, placeholder, view));
            return true;
        }
        BaseActivity baseActivity = (BaseActivity) context;
        // A null result means the vm holds no value under this pageKey and placeholder, so false
        // is returned and nothing is registered.
        IntegerValue intValue = baseActivity.vm.getNested(pageKey, placeholder);
        if(intValue != null) {
            intValue.bind(baseActivity, view.getId(), observer);
            // Stores the value under the same view id that was passed to bind, so the activity's
            // bindings and its registry share one key.
            baseActivity.registeredViews.put(view.getId(), intValue);
            return true;
        }
        return false;
    }


    /**
     * Builds a rounded rectangle with a solid fill. A one-element array applies to all four
     * corners; otherwise the elements go top-left, top-right, bottom-right, bottom-left, and any
     * corner past the end of the array stays 0. For example, [8] gives radii {8,8,8,8,8,8,8,8} and
     * [4,6] gives {4,4,6,6,0,0,0,0}. An empty array gives square corners, and more than four
     * elements overflow the four-slot array.
     */
    public final Drawable createCornerDrawable(JsonArray cornerRadius, int backgroundColor) {
        // 为每个角设置圆角
        int[] cornerRadiusArray;
        if (cornerRadius.size() == 1) {
            // 如果直接不数组，那么默认四个角都一致
            int cornerRadiusValue = cornerRadius.getInt(0);
            cornerRadiusArray = new int[]{cornerRadiusValue, cornerRadiusValue, cornerRadiusValue, cornerRadiusValue};
        } else {
            // 否则左上，右上，右下，左下
            cornerRadiusArray = new int[4];
            for (int i = 0; i < cornerRadius.size(); i++) {
                cornerRadiusArray[i] = cornerRadius.getInt(i);
            }
        }
        // RoundRectShape takes an x radius and a y radius for each corner, so each corner value is
        // written twice to get circular arcs.
        float[] radii = new float[8];
        radii[0] = cornerRadiusArray[0]; // topLeft
        radii[1] = cornerRadiusArray[0]; // topLeft
        radii[2] = cornerRadiusArray[1]; // topRight
        radii[3] = cornerRadiusArray[1]; // topRight
        radii[4] = cornerRadiusArray[2]; // bottomRight
        radii[5] = cornerRadiusArray[2]; // bottomRight
        radii[6] = cornerRadiusArray[3]; // bottomLeft
        radii[7] = cornerRadiusArray[3]; // bottomLeft

        // 定义圆角矩形的Drawable
        RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(backgroundColor);

        return shapeDrawable;
    }

    /**
     * Drops everything from the first '?' onward, then appends .png when no dot remains. For
     * example, "icon?v=2" becomes "icon.png" and "a.gif?x" becomes "a.gif".
     */
    public String normalizeImageName(String originalImageName) {
        // 检查是否包含查询参数并移除
        String imageName = originalImageName.contains("?") ? originalImageName.split("\\?")[0] : originalImageName;

        // 检查是否包含'.'字符，如果没有，则添加'.png'后缀
        if (!imageName.contains(".")) {
            imageName = imageName + ".png";
        }

        return imageName;
    }

    /**
     * Returns a Glide manager tied to the application's current activity, so requests follow that
     * activity's lifecycle. Returns null when there is no current activity, when it is destroyed,
     * or when its autoFinish flag is set.
     */
    public final RequestManager getRequestManager() {
        BaseActivity activeUi = KibiApplication.appState.currentActivity;
        if(activeUi == null){
            return null;
        }

        if(activeUi.isDestroyed() || activeUi.autoFinish){
            return null;
        }

        return Glide.with(activeUi);
    }

    /**
     * Looks up a mipmap by the part of the name before the first dot. Names made only of digits
     * return 0 at once, the same value getIdentifier gives for an unknown name, and any exception
     * also yields 0. For example, "logo.png" looks up mipmap "logo" and "123.png" returns 0.
     */
    public int getMipmapId(Context context, String imageName) {
        String[] sp = imageName.split("\\.");
        if(sp[0].matches("\\d+")) {
            return 0;
        }
        int id = 0;
        try {
            id = context.getResources().getIdentifier(sp[0], "mipmap", context.getPackageName());
        }catch (Exception ignored) {

        }
        return id;
    }

    /**
     * Only a missing key falls back to the default; a present key of any value goes to getInt.
     */
    public int getIntOrDefault(Attributes attributes, String key, int defaultValue) {
        if(attributes.containsKey(key)) {
            return attributes.getInt(key);
        }
        return defaultValue;
    }

    /**
     * alpha and clickable act on the view argument, but visibility and grayscale go through
     * setVisible and setGrayscale, which act on the view field.
     */
    public void applyStyle(Attributes attributes, View view) {
        if(attributes == null) {
            return;
        }
        // A missing visible means shown. A Boolean is applied at once; any other value is cast to
        // String and bound as an expression whose observed value must be a Boolean.
        Object visible = attributes.get("visible");
        if(visible == null) {
            visible = true;
        }
        if (visible instanceof Boolean) {
            setVisible((boolean) visible);
        } else {
            bindExpression((String) visible, observer -> setVisible((boolean) observer));
        }


        float alpha = 1f;
        if(attributes.containsKey("alpha")) {
            alpha = attributes.getFloat("alpha");
        }
        // Alpha is only written when it differs from 1, so an alpha already on the view stays when
        // the key is absent.
        if (alpha != 1.0f) {
            view.setAlpha(alpha);
        }

        if(attributes.containsKey("enableBackPress")) {
            boolean enableBackPress = attributes.getBoolean("enableBackPress");
        }

        // A true value makes the view clickable but not focusable; false leaves both settings as
        // they were.
        boolean isClickable = attributes.getBoolean("clickable");
        if(isClickable){
            view.setClickable(true);
            view.setFocusable(false);
        }

        // gray may be a Boolean or an expression String; any other type, or no value, leaves
        // grayscale untouched.
        Object gray = attributes.get("gray");
        if (gray instanceof Boolean) {
            setGrayscale((boolean) gray);
        } else if (gray instanceof String) {
            bindExpression((String) gray, observer -> setGrayscale((boolean) observer));
        }
    }

    /**
     * A listener is installed only for each payload object that is present. Click payloads go
     * through onAction, while long-tap payloads are only logged.
     */
    public void bindClickListeners(Attributes attributes, View view) {
        if(attributes == null ) {
            return;
        }
        Attributes clickEvent = attributes.getObject("click");
        if(clickEvent != null) {
            view.setOnClickListener(v -> {
                onAction(clickEvent, v);
            });
        }

        Attributes longtap = attributes.getObject("longtap");
        if(longtap != null) {
            view.setOnLongClickListener(v -> onLongTap(longtap, v));
        }
    }

    /**
     * Sizes and places the view from attributes.layout, given in design units. It does nothing
     * without layout or layout.size; once size is present, pos is required.
     */
    public void applyLayout(Attributes attributes, ViewGroup parent, View view) {
        if(!attributes.containsKey("layout")){
            return;
        }
        Attributes layout = attributes.getObject("layout");
        if(layout == null){
            return;
        }
        int anchor = 0;
        if(layout.containsKey("anchor")){
            anchor = layout.getInt("anchor");
        }
        JsonArray size = layout.getArray("size");
        JsonArray pos = layout.getArray("pos");
        JsonArray pivot = layout.getArray("pivot");
        JsonArray padding = layout.getArray("padding");
        int type = 2;
        if(layout.containsKey("type")) {
            type = layout.getInt("type");
        }

        if(size == null){
            return;
        }

        int parentWidth = -1;
        int parentHeight = -1;
        if(parent != null){
            Attributes parentProps = (Attributes) parent.getTag();
            if(parentProps != null) {
                parentWidth = parentProps.getInt("realWidth");
                parentHeight = parentProps.getInt("realHeight");
            }
        }

        if(parentWidth == -1){
            // 父类没有的时候，取整屏的大小。
            parentWidth = pageState.screenWidth;
            parentHeight = pageState.screenHeight;
        }

        int width = size.getInt(0);
        int height = size.getInt(1);

        // When padding is present it must hold four values. Indices 0 and 2 are added to the
        // height and 1 and 3 to the width, so the order is top, right, bottom, left.
        int[] paddingArray = new int[]{0, 0, 0, 0};
        if(padding != null) {
            for(int i= 0; i < paddingArray.length; i++){
                paddingArray[i] = padding.getInt(i);
            }
        }

        // A TextView with a positive height gets 5 extra design units before scaling.
        if(height > 0 && view instanceof TextView) {
            height += 5;
        }

        // The first call made while pageState.scale is -1 computes the scale from its own type,
        // and later calls reuse the stored value, even under another type. Type 1 scales the size
        // alone. Types 2 to 5 first add padding to positive sizes and pass zero or negative sizes
        // through unscaled. Example for type 2: screen width 1080, design width 750, so scale
        // 1.44; width 100 with left and right padding of 10 gives (100+20)*1.44 = 172.8, cast to
        // 172.
        switch (type) {
            case 1 -> {
                if (pageState.scale == -1) {
                    pageState.scale = (float) (pageState.screenWidth * 1.0 / pageState.designWidth);
                }
                width = (int) (width * pageState.scale);
                height = (int) (height * pageState.scale);
            }
            case 2 -> {
                if (pageState.scale == -1) {
                    pageState.scale = (float) (pageState.screenWidth * 1.0 / pageState.designWidth);
                }
                if(width > 0){
                    width = (int) ((width + paddingArray[3] + paddingArray[1]) * pageState.scale);
                }
                if(height > 0){
                    height = (int) ((height + paddingArray[0] + paddingArray[2]) * pageState.scale);
                }
            }
            // Type 3 scales by height instead of width.
            case 3 -> {
                if (pageState.scale == -1) {
                    pageState.scale = (float) (pageState.screenHeight * 1.0 / pageState.designHeight);
                }
                if(width > 0){
                    width = (int) ((width + paddingArray[3] + paddingArray[1]) * pageState.scale);
                }
                if(height > 0){
                    height = (int) ((height + paddingArray[0] + paddingArray[2]) * pageState.scale);
                }

            }
            // Type 5 takes the larger of the height and width ratios, so the design fills the
            // screen in both directions.
            case 5 -> {
                float curScale = pageState.scale;
                if (curScale == -1 && curScale == -1) {
                    if (pageState.screenHeight * 1.0 / pageState.designHeight > pageState.screenWidth * 1.0 / pageState.designWidth) {
                        pageState.scale = (float) (pageState.screenHeight * 1.0 / pageState.designHeight);
                    } else {
                        pageState.scale = (float) (pageState.screenWidth * 1.0 / pageState.designWidth);
                    }
                }
                if(width > 0){
                    width = (int) ((width + paddingArray[3] + paddingArray[1]) * pageState.scale);
                }
                if(height > 0){
                    height = (int) ((height + paddingArray[0] + paddingArray[2]) * pageState.scale);
                }
            }
            // Type 4 takes the smaller ratio: when the height ratio is larger, the width ratio is
            // used, so the whole design fits on screen.
            case 4 -> {
                float curScale = pageState.scale;
                if (curScale == -1) {
                    if (pageState.screenHeight * 1.0 / pageState.designHeight > pageState.screenWidth * 1.0 / pageState.designWidth) {
                        curScale = (float) (pageState.screenWidth * 1.0 / pageState.designWidth);
                    } else {
                        curScale = (float) (pageState.screenHeight * 1.0 / pageState.designHeight);
                    }
                    pageState.scale = curScale;
                }
                if(width > 0){
                    width = (int) ((width + paddingArray[3] + paddingArray[1]) * pageState.scale);
                }
                if(height > 0){
                    height = (int) ((height + paddingArray[0] + paddingArray[2]) * pageState.scale);
                }

            }
        }

        // width and height are now pixels, except for non-positive sizes, which keep their design
        // value under types 2 to 5.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
        view.setLayoutParams(layoutParams);

        // 设置旋转点，相对于view
        if(pivot != null){
            // Pivot values are applied as given; pageState.scale does not touch them.
            view.setPivotX(pivot.getInt(0));
            view.setPivotY(pivot.getInt(1));
        }

        // The position is scaled, then shifted by the anchor factors times the scaled size, so the
        // chosen anchor point lands on pos. For example, with scale 1.44, pos [375, 0], width 172
        // and anchor 1 (top center), relX is 540 and x is 540 - 86 = 454.
        int relX = (int) (pos.getInt(0) * pageState.scale);
        int relY = (int) (pos.getInt(1) * pageState.scale);
        float[] f = getAnchorFactors(anchor);
        float viewX = relX - width * f[0];
        view.setX(viewX);
        float viewY = relY - height * f[1];
        view.setY(viewY);
        // In cover mode, addChildViews reads these pixel results to build its bounding box.
        attributes.set("realWidth", width);
        attributes.set("realHeight", height);
        attributes.set("realX", viewX);
        attributes.set("realY", viewY);
    }

    /**
     * Chooses one of four backgrounds: a border layer over a rounded fill when border-width is
     * set, a rounded fill when only border-radius is set, a plain colour, or transparent.
     */
    public void applyBackground(Attributes attributes, View view) {
        if(attributes == null || attributes == null) {
            return;
        }

        String backgroundColor = null;
        if (attributes.containsKey("background-color")) {
            backgroundColor = attributes.getString("background-color");
        }
        // 0 is fully transparent; it becomes the fill colour when no background-color is given.
        int intBackgroundColor = 0;
        if (backgroundColor != null) {
            // Accepts a 0x or # prefix, or none. A nine-character result is read as #RRGGBBAA and
            // reordered into Android's #AARRGGBB; for example, "0xFF000080" becomes "#80FF0000".
            // Six-digit colours pass through unchanged.
            backgroundColor = backgroundColor.replace("0x", "#");
            if(!backgroundColor.startsWith("#")) {
                backgroundColor =  "#" +backgroundColor;
            }
            if(backgroundColor.length() == 9) {
                backgroundColor = "#"  + backgroundColor.substring(7,9) + backgroundColor.substring(1,3) + backgroundColor.substring(3,5) + backgroundColor.substring(5,7);
            }
            intBackgroundColor = Color.parseColor(backgroundColor);
        }

        JsonArray border_radius = null;
        if (attributes.containsKey("border-radius")) {
            border_radius = attributes.getArray("border-radius");
        }

        String border_style = null;
        if (attributes.containsKey("border-style")) {
            border_style = attributes.getString("border-style");
        }

        String border_color = null;
        if (attributes.containsKey("border-color")) {
            border_color = attributes.getString("border-color");
        }

        String borderWidth = null;
        if (attributes.containsKey("border-width")) {
            borderWidth = attributes.getString("border-width");
        }

        // When a border is set, a missing border-radius becomes [0], so square borders go through
        // the same corner code. border-width must be an integer string, or Integer.parseInt throws
        // NumberFormatException.
        if(borderWidth != null) {
            // 有边框
            if(border_radius == null) {
                border_radius = new JsonArray();
                border_radius.add(0);
            }

            int[] cornerRadiusArray;
            // Same corner rules as createCornerDrawable: one value for all corners, otherwise
            // corners clockwise from top-left, with missing ones left at 0.
            if (border_radius.size() == 1) {
                // 如果直接不数组，那么默认四个角都一致
                int cornerRadiusValue = border_radius.getInt(0);
                cornerRadiusArray = new int[]{cornerRadiusValue, cornerRadiusValue, cornerRadiusValue, cornerRadiusValue};
            } else {
                // 否则左上，右上，右下，左下
                cornerRadiusArray = new int[4];
                for (int i = 0; i < border_radius.size(); i++) {
                    cornerRadiusArray[i] = border_radius.getInt(i);
                }
            }

            // 创建背景drawable
            GradientDrawable backgroundDrawable = new GradientDrawable();
            backgroundDrawable.setColor(intBackgroundColor); // 背景颜色

            // 设置圆角
            float[] radii = new float[8];
            radii[0] = cornerRadiusArray[0]; // topLeft
            radii[1] = cornerRadiusArray[0]; // topLeft
            radii[2] = cornerRadiusArray[1]; // topRight
            radii[3] = cornerRadiusArray[1]; // topRight
            radii[4] = cornerRadiusArray[2]; // bottomRight
            radii[5] = cornerRadiusArray[2]; // bottomRight
            radii[6] = cornerRadiusArray[3]; // bottomLeft
            radii[7] = cornerRadiusArray[3]; // bottomLeft

            backgroundDrawable.setCornerRadii(radii);

            // 创建边框drawable
            GradientDrawable borderDrawable = new GradientDrawable();
            borderDrawable.setCornerRadii(radii); // 设置相同的圆角

            borderDrawable.setStroke(Integer.parseInt(borderWidth), Color.parseColor(border_color)); // 边框宽度和颜色

            // 创建LayerDrawable，并加入背景和边框drawable
            Drawable[] drawables = new Drawable[2];
            drawables[0] = backgroundDrawable;
            drawables[1] = borderDrawable;
            // Layer order draws the fill first and the stroke above it, and both use the same
            // radii so their edges line up.
            LayerDrawable layerDrawable = new LayerDrawable(drawables);

            // 设置view的背景为LayerDrawable
            view.setBackground(layerDrawable);
        } else {
            if(border_radius != null) {
                // 创建圆角背景
                Drawable cornerBackground = createCornerDrawable(border_radius, intBackgroundColor);
                view.setBackground(cornerBackground);
            } else if(backgroundColor != null){
                // 背景颜色
                view.setBackgroundColor(intBackgroundColor);
            } else {
                // 如果没有设置背景颜色，且没有圆角，透明背景
                view.setBackgroundResource(android.R.color.transparent);
            }

        }

    }

    /**
     * Checks for the asset by opening it: success means it exists, and any IOException counts as
     * missing. The stream is closed in the finally block on both paths.
     */
    public boolean assetExists(String assetPath) {
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        try {
            is = assetManager.open(assetPath);
            // 文件存在
            return true;
        } catch (IOException e) {
            // 文件不存在或无法打开
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds each entry of attrs.childs through pageState.createView at level + 1, adds each
     * non-null result to this view, and finally stores the cover-mode bounding box in attrs under
     * "wrapSize". The stored box is null outside cover mode, at levels other than 0 and 1, or when
     * no child was measured. Returns early when there are no children or the view is not a
     * ViewGroup.
     */
    public void addChildViews(Attributes attrs, boolean coverMode, int level) {
        JsonArray childs = attrs.getArray("childs");
        if(childs == null) {
            return;
        }

        if(!(view instanceof ViewGroup)) {
            return;
        }

        ViewGroup view = (ViewGroup) this.view;

        // A scroll container holds a single child, so child views go into that inner ViewGroup,
        // which must exist.
        if(view instanceof NestedScrollView || view instanceof HorizontalScrollView) {
            view = (ViewGroup) view.getChildAt(0);
        }

        // In cover mode wrapSize is a bounding box [left, top, right, bottom] in real pixels. At
        // level 1 it starts as this view's own rectangle. At level 0 it starts from the first
        // child's wrapSize (or its rectangle when it has none) and grows to take in each later
        // child's rectangle.
        int[] wrapSize = null;
        if(coverMode) {
            if(level == 1) {
                int realWidth = attrs.getInt("realWidth");
                int realHeight = attrs.getInt("realHeight");
                int realX = attrs.getInt("realX");
                int realY = attrs.getInt("realY");
                wrapSize = new int[]{realX, realY, realX + realWidth, realY + realHeight};
            }
        }

        for (int i = 0; i < childs.size(); i++) {
            Attributes child = childs.getObject(i);
            View childView = pageState.createView(pageKey, context, view, child, coverMode, level + 1);
            if(view != null && childView != null) {
                view.addView(childView);
                if(coverMode) {
                    if(level == 0) {
                        // Only while the box is still empty can a child's own stored wrapSize seed
                        // it; that child's rectangle is then not added. After that, every child
                        // adds its own rectangle, even if it carries a wrapSize. For example,
                        // children at (0,0) size 100x50 and at (80,40) size 200x60 give
                        // [0,0,280,100].
                        if(wrapSize == null && child.get("wrapSize") != null) {
                            wrapSize = (int[]) child.get("wrapSize");
                        } else {
                            int width = child.getInt("realWidth");
                            int height = child.getInt("realHeight");
                            int x = child.getInt("realX");
                            int y = child.getInt("realY");
                            if(wrapSize == null) {
                                wrapSize = new int[]{x, y, x + width, y + height};
                            }
                            if(x < wrapSize[0]) {
                                wrapSize[0] = x;
                            }
                            if(y < wrapSize[1]) {
                                wrapSize[1] = y;
                            }
                            if(x + width > wrapSize[2]) {
                                wrapSize[2] = x + width;
                            }
                            if(y + height > wrapSize[3]) {
                                wrapSize[3] = y + height;
                            }

                        }
                    }

                }
            }
        }

        attrs.set("wrapSize", wrapSize);

    }

    /**
     * The click payload must hold an "action" object with functionName; args are optional and
     * become null. The call goes to the current activity, not context, and is dropped when there
     * is no activity or it has no current UI name.
     */
    public final void onAction(Attributes attributes, View view){
        AppLogger.logInfoWithTag("", "click:" + attributes);
        Attributes action = attributes.getObject("action");
        String functionName = action.getString("functionName");
        JsonReader args = toArgList(action.getArray("args"));
        BaseActivity userInterface = KibiApplication.appState.currentActivity;
        if(userInterface == null || userInterface.currentUiName == null) {
            return;
        }
        userInterface.runVmWithCallback(pageKey, functionName, args);
    }

    /**
     * Only ImageViews receive the GIF. Glide keeps it in the disk cache in every form and also in
     * memory.
     */
    public final void loadGif(View view, String url) {
        if(!(view instanceof ImageView)) {
            return;
        }
        getRequestManager().asGif().load(url).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(false).into((ImageView) view);
    }

    /**
     * Tries three sources in order and stops at the first that applies: a GIF under image/ in
     * assets, a mipmap named after the image, then an http or https url. Each path applies
     * grayscale first, then rounded corners when cornerRadius is above 2 and circle is false, or
     * otherwise a circle crop when circle is set. Nothing loads when the activity, the view, the
     * request manager or a usable source is missing.
     */
    public void loadImage(View view, String imageName, String url, int cornerRadius, boolean grayScale, boolean circle, int width, int height) {
        BaseActivity userInterface = KibiApplication.appState.currentActivity;
        if(userInterface == null || view == null) {
            return;
        }

        RequestManager requestManager = getRequestManager();
        if(requestManager == null) {
            return;
        }

        String normalizeImageName = normalizeImageName(imageName);
        // 加载asset中的Gif
        if(normalizeImageName.endsWith(".gif") && assetExists("image/"+normalizeImageName)) {
            String imageUrl = "file:///android_asset/image/" + normalizeImageName;
            AppLogger.logInfo("gif:" + imageUrl);
            RequestBuilder<Drawable> drawableRequestBuilder = requestManager
                    .load(imageUrl);

            if(grayScale) {
                drawableRequestBuilder = drawableRequestBuilder.transform(new GrayscaleTransformation(false));
            }

            // For example, cornerRadius 2 with circle false gets no rounding, and cornerRadius 10
            // with circle true gets only the circle crop.
            if(cornerRadius > 2 && !circle) {
                drawableRequestBuilder = drawableRequestBuilder.transform(new RoundedCornersTransformation(context, cornerRadius));
            } else {
                if(circle) {
                    drawableRequestBuilder = drawableRequestBuilder.apply(RequestOptions.circleCropTransform());
                }
            }

            drawableRequestBuilder.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(new ViewDrawableTarget(view));
            return;
        }

        int mipmapId = 0;
        if(!normalizeImageName.endsWith(".gif")) {
            // 本地 mipmap 图片
            mipmapId = getMipmapId(context, normalizeImageName);
        }
        // 0 means there is no mipmap to load: either the name is a .gif, it is all digits, or no
        // such resource exists.
        if(mipmapId != 0) {
            RequestBuilder<Drawable> drawableRequestBuilder = requestManager
                    .load(mipmapId);

            if(grayScale) {
                drawableRequestBuilder = drawableRequestBuilder.transform(new GrayscaleTransformation(false));
            }

            if(cornerRadius > 2 && !circle) {
                drawableRequestBuilder = drawableRequestBuilder.transform(new RoundedCornersTransformation(context, cornerRadius));
            } else {
                if(circle) {
                    drawableRequestBuilder = drawableRequestBuilder.apply(RequestOptions.circleCropTransform());
                }
            }

            drawableRequestBuilder.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(new ViewDrawableTarget(view));
            return;
        }

        // A url ending in .gif goes through loadGif, which ignores the grayscale, corner and
        // circle options; a null url or a non-http url loads nothing.
        if(url != null && url.startsWith("http")) {
            if(url.endsWith(".gif")) {
                loadGif(view, url);
            } else {
                RequestBuilder<Drawable> drawableRequestBuilder = requestManager
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                if(grayScale) {
                    drawableRequestBuilder = drawableRequestBuilder.transform(new GrayscaleTransformation(false));
                }

                if(cornerRadius > 2 && !circle) {
                    drawableRequestBuilder = drawableRequestBuilder.transform(new RoundedCornersTransformation(context, cornerRadius));
                } else {
                    if(circle) {
                        drawableRequestBuilder = drawableRequestBuilder.apply(RequestOptions.circleCropTransform());
                    }
                }
                drawableRequestBuilder.into(new ViewDrawableTarget(view));
            }
        }

    }


    /**
     * Maps anchor 0 to 8 to the fraction of width and height that applyLayout subtracts from the
     * scaled position, going clockwise from top left to center left, with 8 as the center. Unknown
     * values give {0, 0}, the same as top left.
     */
    public final float[] getAnchorFactors(int anchor) {
        float[] anchorPoint = new float[2];
        switch (anchor) {
            case 0: // top left
                anchorPoint[0] = 0.0f;
                anchorPoint[1] = 0.0f;
                break;
            case 1: // top center
                anchorPoint[0] = 0.5f;
                anchorPoint[1] = 0.0f;
                break;
            case 2: // top right
                anchorPoint[0] = 1.0f;
                anchorPoint[1] = 0.0f;
                break;
            case 3: // center right
                anchorPoint[0] = 1.0f;
                anchorPoint[1] = 0.5f;
                break;
            case 4: // bottom right
                anchorPoint[0] = 1.0f;
                anchorPoint[1] = 1.0f;
                break;
            case 5: // bottom center
                anchorPoint[0] = 0.5f;
                anchorPoint[1] = 1.0f;
                break;
            case 6: // bottom left
                anchorPoint[0] = 0.0f;
                anchorPoint[1] = 1.0f;
                break;
            case 7: // center left
                anchorPoint[0] = 0.0f;
                anchorPoint[1] = 0.5f;
                break;
            case 8: // center
                anchorPoint[0] = 0.5f;
                anchorPoint[1] = 0.5f;
                break;
        }
        return anchorPoint;
    }

    /**
     * Grayscale draws the view through a hardware layer whose paint has a zero-saturation colour
     * filter; turning it off removes the layer, and with it the filter.
     */
    public void setGrayscale(boolean grayscale) {
        if(grayscale == false) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        } else {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }


    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    /**
     * Hiding uses GONE rather than INVISIBLE, so the view also gives up its space in the layout.
     */
    public void setVisible(boolean enabled) {
        if(!enabled) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The base version only stores attrs and ignores parent, coverMode and level.
     */
    public void setProps(Attributes attrs, ViewGroup parent, boolean coverMode, int level) {
        this.attrs = attrs;
    }

    public View getView() {
        return view;
    }

    /**
     * Copies each element of src into a new JsonReader in order; a null src gives null, and an
     * empty array gives an empty reader.
     */
    public final JsonReader toArgList(JsonArray src) {
        JsonReader args = null;
        if(src == null) {
            return null;
        } else{
            args = new JsonReader();
            for (int i = 0; i < src.size(); i++) {
                args.add(src.get(i));
            }
        }
        return args;
    }

}
