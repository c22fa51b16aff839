/*
 * Shows the page named by the "url" extra in a WebView with JavaScript enabled, keeps link
 * navigation inside the view, and switches to the bundled error page when loading fails or the url
 * is missing or empty.
 */
package com.obronix.expositionapp;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 通用网页页面，网址由 extra "url" 给出；打不开时显示 error.htm。
 */
public class HuiHuiWebViewActivity extends BaseActivity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_webview);
		WebView wv = (WebView) findViewById(R.id.web);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the url here and returning true keeps links inside this WebView instead
				// of passing them to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				view.loadUrl("file:///android_asset/error.htm");
			}
		});
		Bundle extras = getIntent().getExtras();
		String url = extras == null ? null : extras.getString("url");
		wv.loadUrl(url == null || url.equals("") ? "file:///android_asset/error.htm" : url);
	}
}
