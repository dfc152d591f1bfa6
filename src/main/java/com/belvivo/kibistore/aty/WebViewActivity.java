/*
 * Hosts a WebView that loads the URL from the launching intent's "url" extra, with a back button
 * that finishes the activity. PageClient sends tel: links to the dialer and keeps http and https
 * navigation inside this WebView. ChromeClient forwards fullscreen requests through the static
 * dispatch methods to showCustomView and hideCustomView. Those two share customView,
 * customViewContainer and customViewCallback: a non-null customView marks a fullscreen view laid
 * over the decor view, and hideCustomView undoes each step of showCustomView.
 */
package com.belvivo.kibistore.aty;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.resource.LayoutIds;
import app.resource.ViewIds;

public class WebViewActivity extends AppCompatActivity {
    public WebView webView;
    public View customView;
    public FrameLayout customViewContainer;
    public WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Used by both addView calls in showCustomView, so the container fills the decor view and the
     * page's view fills the container.
     */
    public static final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    // Called when the page opens a file chooser; nothing is done here.
    public final void onFileChooserOpened() {
    }

    /**
     * Black backdrop for the fullscreen content that the page hands over in onShowCustomView.
     */
    public static class CustomViewContainer extends FrameLayout {
        public CustomViewContainer(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        /**
         * Returning true consumes every touch the hosted view leaves unhandled, so the touch stops
         * here and does not reach the activity's layout beneath the container.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    public class ChromeClient extends WebChromeClient {
        public ChromeClient() {
        }

        /**
         * An empty full-size frame, so no progress indicator is drawn while a video loads.
         */
        @Override
        public View getVideoLoadingProgressView() {
            FrameLayout frameLayout = new FrameLayout(WebViewActivity.this);
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return frameLayout;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {


            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

            return super.onJsPrompt(view, url, message, defaultValue, result);
        }



        /**
         * Runs the activity's file-chooser hook first, then returns whatever the default
         * WebChromeClient implementation returns.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
            dispatchFileChooser(WebViewActivity.this);
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }

        @Override
        public void onHideCustomView() {
            dispatchHideCustomView(WebViewActivity.this);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            dispatchShowCustomView(WebViewActivity.this, view, callback);
        }

    }

    public class PageClient extends WebViewClient {

        /**
         * Checks run in order. A URL containing "tel:" anywhere opens the dialer prefilled with
         * it. Otherwise http and https URLs are loaded into this same WebView and reported as
         * handled, and every other scheme is left to the default handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            Log.i("Ex", url);
            if (url.startsWith("http:") ||
                    url.startsWith("https:")) {
                view.loadUrl(url);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {//设置WebView开始加载页面
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {// 设置WebView加载页面结束

            super.onPageFinished(view, url);
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            super.onReceivedError(view, errorCode, description, failingUrl);

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Certificate errors are never bypassed
            handler.cancel();
        }

    }

    /**
     * setupWebView has to run before loadUrl so the first page already gets the clients and
     * settings. The insets listener pads the webview_main container because EdgeToEdge lets the
     * layout extend under the system bars.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        EdgeToEdge.enable(this);
        setContentView(LayoutIds.activity_web_view);
        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("url");
        findViewById(ViewIds.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = findViewById(ViewIds.act_webview);
        setupWebView();
        webView.loadUrl(url);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(ViewIds.webview_main), (v, insets) -> {
            return applyWindowInsetsPadding(v, insets);
        });
    }

    /**
     * Pads v by the system-bar insets: a 63 px status bar and a 126 px navigation bar give padding
     * (0, 63, 0, 126). The insets are returned unconsumed so child views still receive them.
     */
    public static WindowInsetsCompat applyWindowInsetsPadding(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    public final void setupWebView() {
        webView.setWebViewClient(new WebViewActivity.PageClient());
        webView.setWebChromeClient(new WebViewActivity.ChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        //关键api，是否支持DOMStorage本地存储，在localstorage中能用到
        webSettings.setDomStorageEnabled(true);

        //启用WebView文件访问
        webSettings.setAllowFileAccess(true);

        webSettings.setSupportZoom(true);
        //调整页面以适应屏幕
        webSettings.setLoadWithOverviewMode(true);

        //是否启用WebView定位
        webSettings.setGeolocationEnabled(false);

        //是否自动加载图片
        webSettings.setLoadsImagesAutomatically(true);


    }

    // true clears the fullscreen window flag, false sets it
    public final void setFullscreen(boolean enabled) {
        // setFlags(value, mask) changes only the bits in the mask. Passing 0 clears
        // FLAG_FULLSCREEN, passing the flag sets it, and other window flags stay as they were.
        int visibility = enabled ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(visibility, WindowManager.LayoutParams.FLAG_FULLSCREEN);


    }

    /**
     * The three static dispatch methods are the route by which ChromeClient reaches this
     * activity's own handlers.
     */
    public static void dispatchHideCustomView(WebViewActivity activity) {
        activity.hideCustomView();
    }

    public static void dispatchFileChooser(WebViewActivity activity) {
        activity.onFileChooserOpened();
    }

    public static void dispatchShowCustomView(WebViewActivity activity, View view, WebChromeClient.CustomViewCallback callback) {
        activity.showCustomView(view, callback);
    }

    /**
     * A second fullscreen view is turned down while one is shown, by telling its callback it is
     * already hidden. Otherwise the decor view, cast to FrameLayout, gets the container on top,
     * FLAG_FULLSCREEN is set through setFullscreen(false), and the callback is kept for
     * hideCustomView.
     */
    public final void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        customViewContainer = new CustomViewContainer(WebViewActivity.this);
        customViewContainer.addView(view, fullScreenParams);
        decor.addView(customViewContainer, fullScreenParams);

        // customView is set only after the container is attached; it is the guard that both
        // showCustomView and hideCustomView check.
        customView = view;
        setFullscreen(false);

        this.customViewCallback = callback;
    }

    /**
     * A hide request with nothing shown changes nothing. Otherwise it reverses showCustomView:
     * clears FLAG_FULLSCREEN, detaches the container, resets both view fields, then calls the
     * stored callback so the WebView takes its content back, and makes the WebView visible.
     */
    public final void hideCustomView() {
        if (customView == null) {
            return;
        }
        setFullscreen(true);
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        decor.removeView(customViewContainer);
        customViewContainer = null;
        customView = null;
        customViewCallback.onCustomViewHidden();
        webView.setVisibility(View.VISIBLE);
    }

}
