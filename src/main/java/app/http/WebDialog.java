/*
 * Shows a URL inside a Dialog sized as a fraction of the screen, with an optional title bar
 * holding a close button above a full-size WebView. onCreate builds the views first and then sizes
 * the window. The nested DialogWebViewClient intercepts navigations: it sends some schemes to
 * external activities, closes the dialog on certain paths or on errors, and reloads all other URLs
 * with the stored headers. dismiss tears down the WebView before closing, and the static size
 * settings are shared by every instance.
 */
package app.http;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.boot.Config;
import app.game.DebugLog;
import resources.LayoutIds;
import resources.ViewIds;

import java.util.HashMap;
import java.util.Map;


public class WebDialog extends Dialog {

    /**
     * Fractions of screen width and height used by applyWindowLayout when useMinSideSize is false.
     * They are static, so a change affects every dialog sized afterwards.
     */
    public static float widthRatio = 0.85f;
    public static float heightRatio = 0.85f;
    /**
     * When true, the window becomes a square whose side is the smaller screen side times
     * minSideRatio. setDialogSize turns this off.
     */
    public static boolean useMinSideSize = false;
    public Context context;
    public WebView webView;
    public String url;
    public ProgressDialog progressDialog;
    public LinearLayout container;
    /**
     * Extra headers sent with every load. The constructor adds the Referer from Config, and
     * intercepted navigations reuse the same map.
     */
    public Map headers = new HashMap<String, String>();
    public boolean showTitleBar = true;
    public float minSideRatio = 0.85f;

    public WebDialog(Context context, String url) {
        // The dialog theme is looked up by name. If it is missing the id is 0, and Dialog then
        // uses its default theme.
        super(context, ResourceUtil.getResourceId(context, "panda0_web_dialog", "style"));
        DebugLog.info("Dialog style ID: " + ResourceUtil.getResourceId(context, "panda0_web_dialog", "style"));
        this.context = context;
        this.url = url;
        headers.put("Referer", Config.referer);
    }

    /**
     * Both ratios are clamped to the range 0.1 to 0.95, and square mode is cleared. For example,
     * setDialogSize(1.2f, 0.05f) stores 0.95 and 0.1.
     */
    public static void setDialogSize(float width, float height) {
        WebDialog.widthRatio = limitRatio(width);
        WebDialog.heightRatio = limitRatio(height);
        WebDialog.useMinSideSize = false;
    }

    public static float limitRatio(float ratio) {
        return Math.max(0.1f, Math.min(0.95f, ratio));
    }


    @Override
    public void dismiss() {
        // 清理 WebView
        destroyWebView();

        // 调用父类的关闭方法
        super.dismiss();
    }

    /**
     * 销毁 WebView，以释放资源
     */
    public final void destroyWebView() {
        // The null check and the final null assignment make a second call do nothing. This matters
        // when an error has already dismissed the dialog and dismiss runs again.
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.clearCache(true);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * The title bar is added to the container before the WebView so it sits on top. setContentView
     * runs last, with the fully built container.
     */
    public final void initViews() {
        // 创建进度对话框
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(ResourceUtil.getStringResource(context, "panda0_web_loading"));
        progressDialog.setCancelable(false);

        // 创建主布局容器
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        // 如果允许，添加关闭按钮
        if (showTitleBar) {
            addTitleBar();
        }

        // 设置 WebView
        setupWebView();

        // 设置内容视图
        setContentView(container);
    }

    /**
     * Inflates the title layout without a parent and wires the exit image to dismiss, which also
     * destroys the WebView.
     */
    public final void addTitleBar() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View titleBar = layoutInflater.inflate(LayoutIds.npc_sdk_webdialog_title, null);
        ImageView exitBtn = (ImageView) titleBar.findViewById(ViewIds.iamge_webdialog_exit);
        exitBtn.setOnClickListener(this::onExitClick);
        container.addView(titleBar);
    }

    public final void onExitClick(View view) {
        dismiss();
    }

    /**
     * Creates the WebView, lets it fill the rest of the container, and starts loading url with the
     * stored headers right away, while the dialog is still being created.
     */
    public final void setupWebView() {
        // 创建 WebView
        webView = new WebView(context);

        // 配置WebView设置
        WebSettings webSettings = webView.getSettings();

        // 基础设置
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // 缩放设置
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // 缓存设置
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 字符编码
        webSettings.setDefaultTextEncodingName("utf-8");

        // 设置混合内容模式
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // 设置WebView客户端
        webView.setWebViewClient(new DialogWebViewClient());

        // 设置WebChrome客户端（处理进度、标题等）
        webView.setWebChromeClient(new WebChromeClient());

        // 设置WebView布局参数
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        container.addView(webView, webViewParams);

        // 加载URL
        DebugLog.info("Loading URL: " + url);
        webView.loadUrl(url, headers);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through WebView history. Only when there is no history does the default
        // behaviour cancel the dialog.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before initViews calls setContentView, and the
        // window is sized only after the content exists.
        super.onCreate(savedInstanceState);

        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 初始化视图
        initViews();

        // 设置窗口大小
        applyWindowLayout();
    }

    /**
     * 设置窗口尺寸和样式
     */
    public final void applyWindowLayout() {
        // Returns early when the dialog has no window.
        Window window = getWindow();
        if (window == null) return;

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;

        Display defaultDisplay = window.getWindowManager().getDefaultDisplay();
        int screenWidth = defaultDisplay.getWidth();
        int screenHeight = defaultDisplay.getHeight();

        // On a 1080x1920 screen, square mode with ratio 0.85 gives 918x918. The other mode, with
        // ratios 0.85 and 0.85, gives 918x1632. The int cast drops any fraction.
        if (useMinSideSize) {
            layoutParams.width = (int) (Math.min(screenWidth, screenHeight) * minSideRatio);
            layoutParams.height = layoutParams.width;
        } else {
            layoutParams.width = (int) (screenWidth * widthRatio);
            layoutParams.height = (int) (screenHeight * heightRatio);
        }

        window.setAttributes(layoutParams);
    }

    /**
     * 自定义WebViewClient来处理页面加载事件
     */
    public class DialogWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (progressDialog != null && !progressDialog.isShowing()) {
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressDialog != null && progressDialog.isShowing()) {
            }
        }

        /**
         * Any reported resource error closes the whole dialog, including an error for a
         * sub-resource. The description and code are logged only on API 23 and above.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                DebugLog.debug("WebView error: " + error.getDescription() + ", code: " + error.getErrorCode());
            }

            WebDialog.this.dismiss();

        }

        /**
         * A null URL returns false, which leaves it to the WebView. Two fixed payment paths close
         * the dialog instead of loading: the first is matched at the end of the URL, the second
         * anywhere in it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DebugLog.info("URL loading: " + url);


            if (url == null) return false;

            if (url.endsWith("Static/Platform/V1/AliPay/RM.php") || url.contains("Static/Platform/V1/AliPay/RW.php")) {
                WebDialog.this.dismiss();
                return true;
            }


            try {

                // App and contact schemes are handed to an external activity.
                // FLAG_ACTIVITY_NEW_TASK allows starting it from a context that is not an
                // Activity. If no app can handle the URL, the exception path returns false, so the
                // WebView tries the URL itself.
                if (url.startsWith("weixin://") ||
                        url.startsWith("alipays://") ||
                        url.startsWith("mailto:") ||
                        url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    WebDialog.this.dismiss();
                    return true;
                }
            } catch (Exception e) {
                DebugLog.debug("Error handling url: " + url + e);
                return false;
            }

            // Every other URL is loaded here so the stored headers, including Referer, go with the
            // navigation. Returning true stops the WebView from loading it a second time.
            view.loadUrl(url, headers);
            return true;
        }
    }
}
