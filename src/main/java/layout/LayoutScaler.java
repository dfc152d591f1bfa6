/*
 * Works out a scale factor from the screen width over the height left for app content, then
 * rebuilds a view's first layout entry at its design size under that scale. computeScale reads
 * screen metrics and bar heights from the shared application state, and applyLayout feeds its
 * result into the design-size computation before swapping the built layout into the view.
 */
package layout;

import com.belvivo.kibistore.KibiApplication;

import app.support.log.OrientationUtil;
import json.Attributes;
import json.JsonArray;
import layout3.BoxWidget;
import layout3.ComponentNode;
import layout3.Point2;

/**
 * Scales a layout from its design size to the screen size.
 */
public class LayoutScaler {
    public static LayoutScaler instance;


    /**
     * Created lazily on the first call and kept in the public static field.
     */
    public static LayoutScaler getInstance() {
        if (instance == null) {
            instance = new LayoutScaler();
        }
        return instance;
    }

    public final float computeScale(Attributes view) {
        boolean isPortrait = OrientationUtil.isPortrait(KibiApplication.appState.context);
        int screenHeight = KibiApplication.appState.getScreenHeight();
        int screenWidth = KibiApplication.appState.getScreenWidth();
        // In landscape the width and height readings are swapped before use.
        if (!isPortrait) {
            int tempHeight = screenWidth;
            screenWidth = screenHeight;
            screenHeight = tempHeight;
        }
        boolean hasSafeArea = view.getBoolean("safearea_layout");
        boolean showTabbar = view.getBoolean("show-tabbar");
        float tabbarHeight = KibiApplication.appState.dimens.getFloatValue("tabbar_h");
        float navigationBarHeight = KibiApplication.appState.getNavigationBarHeight();
        float statusBarHeight = KibiApplication.appState.dimens.getFloatValue("statusbar_h");
        float safeArea = hasSafeArea ? statusBarHeight : 0.0F;

        // each subtraction is truncated to whole pixels
        int appHeight = (int) (screenHeight - safeArea);
        appHeight = (int) (appHeight - navigationBarHeight);
        appHeight = (int) (appHeight - (showTabbar ? tabbarHeight : 0.0F));
        // Example: width 1080, height 1920, safe area on with status bar 72.5, navigation bar 126,
        // tab bar shown at 140: 1920 - 72.5 truncates to 1847, then 1721, then 1581, so the scale
        // is 1080 / 1581, about 0.683.
        return (float) screenWidth / appHeight;
    }


    public Attributes applyLayout(Attributes view) {
        float designScale = computeScale(view);
        Attributes result = new Attributes();
        Attributes layout = view.getArray("data").getAttributes(0);
        JsonArray arr = view.getArray("design-size");
        Point2 designSize = ComponentNode.computeFlexSize(arr.getFloat(0), arr.getFloat(1), designScale);
        BoxWidget bw = new BoxWidget(layout, result, designSize.posX, designSize.posY, 1.15f);
        bw.init();
        // The view is changed in place: afterwards its data array holds only the built layout, and
        // the same object is returned.
        view.getArray("data").clear();
        view.getArray("data").add(result);
        return view;
    }


}
