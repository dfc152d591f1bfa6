/*
 * Builds Android views from Attributes page configs. createSimpleView and createPopupView read the
 * screen size, swapping width and height in landscape, take the design size from "design-size" or
 * default to 750x1334, and compute scaleX and scaleY. They then pass the first "data" entry to
 * createView, which picks a builder from "type" and hands it this instance, so the builder can
 * reach the computed scale fields. createPopupView also centers the popup once it has been laid
 * out, and clearViews empties observerBindings.
 */
package app.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.support.log.AppLogger;
import app.support.log.OrientationUtil2;
import com.belvivo.kibistore.KibiApplication;
import com.belvivo.kibistore.dsl.layoutparser.KBRecycleview;
import com.belvivo.kibistore.widget.PopupFrament;
import json.Attributes;
import json.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class PageLayout {

	public static PageLayout create() {
		return new PageLayout();
	}

	public List<ObserverBinding> observerBindings = new ArrayList<ObserverBinding>();
	public float scale = -1;

	public int screenWidth;  //屏幕宽
	public int screenHeight;  //屏幕高
	public int designWidth;   //设计宽
	public int designHeight; //设计高

	public float scaleX;
	public float scaleY;
	public PopupFrament popup;

	public void clearViews() {
		observerBindings.clear();
	}

	/**
	 * A config without a "feature" array passes; with one, it passes only if some entry equals
	 * "and", ignoring case.
	 */
	public boolean checkFeature(Attributes cfg) {
		JsonArray feature = cfg.getJsonArray("feature");
		if (null == feature) return true;
		for (int i = 0; i < feature.size(); i++) {
			if ("and".equalsIgnoreCase(feature.getString(i))) return true;
		}
		return false;
	}

	/**
	 * 设计尺寸（宽度）
	 * 进行缩放比例的计算
	 */
	public void setDesignSize(int width, int height) {
		// Relies on updateScreenSize having run first. For example, a 1080 wide screen with a 750
		// wide design gives scaleX 1.44. A zero design size gives Infinity rather than an
		// exception, because the division is done in floating point.
		scale = -1;
		this.designWidth = width;
		this.designHeight = height;
		this.scaleX = (float) (1.0 * screenWidth / width);
		this.scaleY = (float) (1.0 * screenHeight / height);
	}

	/**
	 * 更新屏幕的尺寸
	 */
	public void updateScreenSize(Attributes cfg, boolean hasStatusbarOffset) {
		screenWidth = KibiApplication.appState.getScreenWidth();
		screenHeight = KibiApplication.appState.getScreenHeight();

		if (OrientationUtil2.isLandscape(KibiApplication.appState.context)) {
			screenWidth = KibiApplication.appState.getScreenHeight();
			screenHeight = KibiApplication.appState.getScreenWidth();
		}
	}

	public View createView(String pageKey, Context context, ViewGroup parent, Attributes cfg, boolean isPopup, int position) {
		String viewType = cfg.getString("type");
		String id;
		View view;

		// Without an "id", a generated numeric id is used, so the view still gets a stable viewId
		// below.
		if (cfg.containsKey("id")) id = cfg.getString("id");
		else id = "" + View.generateViewId();

		if ("loginBtn".equalsIgnoreCase(id)) {
			AppLogger.logInfoWithTag("", "ss");
		}

		ViewComponent vc;
		// Popup children whose id contains "shadow" or "Shadow" produce no view.
		if (isPopup && (id.contains("shadow") || id.contains("Shadow"))) {
			view = null;
			return view;
		}

		if (!checkFeature(cfg)) return null;

		// A config without "type" makes this switch on a null String throw NullPointerException.
		switch (viewType) {
			case "Text":
				vc = new TextBuilder(context, this);
				break;
			case "Image":
			case "gif":
				vc = new ImageBuilder(context, this);
				break;
			case "qrcode":
				vc = new QrCodeBuilder(context, this);
				break;
			case "view":
				vc = new LayoutBuilder(context, this);
				break;
			case "scrollview":
				vc = new ScrollViewBuilder(context, this);
				break;
			case "NinedImage":
				vc = new NinePatchBuilder(context, this);
				break;
			case "Swiper":
			// These two types yield no view, like unknown types, but without the log line.
			case "avplayer":
				return null;
			case "RichText":
				vc = new RichTextBuilder(context, this);
				break;
			case "input":
				vc = new EditTextBuilder(context, this);
				break;
			case "recycleview":
				vc = new KBRecycleview(context, this);
				break;
			default:
				AppLogger.logInfoWithTag("", "不支持的组件:" + viewType);
				return null;
		}

		// Clearing the sign bit keeps the id non-negative; equal ids give equal values, but
		// different ids may collide.
		int viewId = id.hashCode() & 0x7fffffff;
		vc.setPosition(viewId);
		vc.setPageKey(pageKey);
		vc.setProps(cfg, parent, isPopup, position);
		view = vc.getView();

		return view;
	}

	public View createPopupView(final String pageKey, PopupFrament vPopup, final Context context, Attributes cfg, boolean hasStatusbarOffset) {
		int screenAdaptWidth = 750;
		int screenAdaptHeight = 1334;
		this.popup = vPopup;
		JsonArray attrs = cfg.getJsonArray("design-size");
		updateScreenSize(cfg, hasStatusbarOffset);

		if (null != attrs) {
			screenAdaptWidth = attrs.getInt(0);
			screenAdaptHeight = attrs.getInt(1);
		}

		setDesignSize(screenAdaptWidth, screenAdaptHeight);
		attrs = cfg.getJsonArray("data");
		// Only the first entry of "data" becomes a view.
		Attributes o = attrs.getAttributes(0);
		final View view = createView(pageKey, context, null, o, true,0);
		if (null == view) return null;

		// Read after createView returns, because the runnable below needs them once layout has
		// happened.
		final int realWidth = o.getInt("realWidth");
		final int realHeight = o.getInt("realHeight");
		final int[] wrapSize = (int[]) o.get("wrapSize");

		// center the popup on screen, shrinking it when the content is taller than the screen
		view.post(new Runnable() {
			@Override
			public void run() {
				float scale = 1;
				int screenWidth = PageLayout.this.screenWidth;
				int screenHeight = PageLayout.this.screenHeight;
				int left = wrapSize[2] ;
				int top = wrapSize[0];
				int contentHeight = wrapSize[3] - wrapSize[1];

		        if(contentHeight>screenHeight){
		            // Scales content taller than the screen to 96% of the screen height; for
		            // example, a 1920 screen and 2400 of content give 0.768.
		            scale = (float)(screenHeight*0.96/contentHeight);
		        }

		        // Pivoting on the center lets the offsets below use the unscaled size while the
		        // scaled view stays centered; a 900 wide view on a 1080 screen sits at x 90.
		        view.setPivotX(realWidth/2);
		        view.setPivotY(realHeight/2);
		        view.setScaleX(scale);
		        view.setScaleY(scale);

		        int viewWidth = realWidth;
		        int viewHeight = realHeight;
		        int offsetX = (screenWidth - viewWidth)/2;
		        int offsetY = (screenHeight - viewHeight)/2;

		        view.setX(offsetX);
		        view.setY(offsetY);
		    }
		});

		return view;
	}

	public View createSimpleView(String pageKey, Context context, Attributes cfg) {
		int screenAdaptWidth = 750;
		int screenAdaptHeight = 1334;
		JsonArray attrs = cfg.getJsonArray("design-size");
		String uiname = cfg.getString("float-window-name");
		String pageName = cfg.getString("uiname");
		boolean wrapContent = cfg.getBoolean("wrapContent");
		JsonArray refreshFun = cfg.getJsonArray("refreshfun");
		boolean swipeRefresh = cfg.getBoolean("swipeRefresh");
		// Simple views pass false for the status-bar offset, unlike createPopupView, which takes
		// it from the caller.
		boolean hasStatusbarOffset = false;
		updateScreenSize(cfg, hasStatusbarOffset);

		if (null != attrs) {
			screenAdaptWidth = attrs.getInt(0);
			screenAdaptHeight = attrs.getInt(1);
		}

		setDesignSize(screenAdaptWidth, screenAdaptHeight);
		attrs = cfg.getJsonArray("data");
		return createView(pageKey, context, null, attrs.getAttributes(0), false, 0);
	}
}
