/*
 * Full-screen Activity that shows one web page under a title bar. launch puts the url and title
 * into the Intent, and onCreate reads them back and sets the title. setupWebView then configures
 * and loads the page, and setupBackButton wires the back control. The back control moves back
 * through the WebView's history and finishes the Activity only when there is no earlier page,
 * reading the webView field that setupWebView fills.
 */
package com.zenravio.protocol;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import resources.LayoutIds;
import resources.ViewIds;

public class Snake_Year_ProtocolActivity extends Activity {
	public String url;
	public String title;
	public WebView webView;
	
	//---------------------- API ----------------------
	public static void launch(Activity activity, String url, String title) {
		// Any exception from building or starting the Intent is printed and swallowed, so the
		// caller gets no sign that the page did not open.
		try {
			Intent intent = new Intent(activity, Snake_Year_ProtocolActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//---------------------- setup ----------------------
	public final void setupBackButton() {
		// The click handler looks up the WebView through getWebView on each click instead of
		// holding its own reference.
		LinearLayout ll_back = ((LinearLayout)findView(this, ViewIds.ly_p_back));
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getWebView(Snake_Year_ProtocolActivity.this).canGoBack()) {
					getWebView(Snake_Year_ProtocolActivity.this).goBack();
				} else {
					closeActivity(Snake_Year_ProtocolActivity.this);
				}
			}
		});
	}
	
	public final void setupWebView() {
		webView = (WebView) findView(this, ViewIds.ly_p_webprotocol);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// 设置编码
		webSettings.setDefaultTextEncodingName("utf-8");

		// 设置缓存策略
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Together with LOAD_NO_CACHE, pages are loaded from the network each time and scripts get
		// no DOM storage.
		webSettings.setDomStorageEnabled(false);

		// 设置缩放
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);

		// 设置缩放
		webSettings.setUseWideViewPort(true);// 导致宽的内容不需要用户左右移动看到整体
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 导致宽的内容自适应
		webSettings.setLoadWithOverviewMode(true);// 如果是大图，一打开就自动缩放

		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load instead of going on, so that page stays
				// unloaded.
				handler.cancel();
				}
			});
		
		webView.setWebChromeClient(new WebChromeClient());

		// 最后载入数据
		webView.loadUrl(url);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//设置主布局
		setContentView(LayoutIds.protocol_webview);
		
		//获取url数据
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		title = intent.getStringExtra("title");
		((TextView)findViewById(ViewIds.ly_p_title)).setText(title);
		
		Log.d("sdkinvoker", "jl protocol title:" + title + ";url:" + url);

		// Runs before the back button is wired so webView is already set when a back click reads
		// it.
		setupWebView();
		setupBackButton();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	//---------------------- View Helper ----------------------
	public final void closePage() {
		finish();
	}
	
	public static void closeActivity(Snake_Year_ProtocolActivity activity) {
		activity.closePage();
	}
	
	public static View findView(Activity activity, int vid) {
		return activity.findViewById(vid);
	}
	
	public static WebView getWebView(Snake_Year_ProtocolActivity activity) {
		return activity.webView;
	}
	
	
}
