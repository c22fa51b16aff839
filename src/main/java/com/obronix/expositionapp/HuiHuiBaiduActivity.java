/*
 * Shows the exhibition's detail page in a WebView and offers a button that opens a map at the
 * exhibition's location. The page URL comes from the exhibition's DetailUrl. When that is null the
 * bundled error page is loaded instead, as it also is after any load error. MyChromeClient swaps
 * the WebView for a full-screen custom view and back, sharing myView and myCallback with
 * onBackPressed, which closes the custom view before leaving the activity.
 */
package com.obronix.expositionapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obronix.common.Config;

public class HuiHuiBaiduActivity extends BaseActivity {
	private WebChromeClient chromeClient = null;
	private View myView = null;
	private WebChromeClient.CustomViewCallback myCallback = null;
	private WebView wv;
	private String url = "";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_baidu);
		// url stays empty when DetailUrl is null, which selects the error page further down.
		if(MyApplication.getExhibition(HuiHuiBaiduActivity.this).DetailUrl!=null){
			url = MyApplication.getExhibition(HuiHuiBaiduActivity.this).DetailUrl;
		}
		this.findViewById(R.id.btn_web_navigation).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Builds geo:LocationY,LocationX?q=Title and hands it to Config.openMap
						// with the parent activity as the context.
						Config.openMap(
								HuiHuiBaiduActivity.this.getParent(),
								"geo:"
										+ MyApplication.getExhibition(
												HuiHuiBaiduActivity.this).LocationY
										+ ","
										+ MyApplication
												.getExhibition(
														HuiHuiBaiduActivity.this).LocationX
										+ "?q="
										+ MyApplication.getExhibition(
												HuiHuiBaiduActivity.this).Title);
					}
				});// 会会百度
		wv = (WebView) findViewById(R.id.huihui_web);
		wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings webSettings = wv.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setPluginsEnabled(true);
		chromeClient = new MyChromeClient();
		wv.setWebChromeClient(chromeClient);

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads inside this WebView rather than in another app; returning true
				// marks the load as handled here.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error swaps the page for the bundled error page.
				view.loadUrl("file:///android_asset/error.htm");
			}

		});

		if (!url.equals("")) {
			wv.setVisibility(View.VISIBLE);
			wv.loadUrl(url);
		} else {
			wv.setVisibility(View.VISIBLE);
			wv.loadUrl("file:///android_asset/error.htm");

		}

	}

	public class MyChromeClient extends WebChromeClient {
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second request while a custom view is showing is refused: the stored callback is
			// told the view is hidden and nothing is swapped.
			if (myCallback != null) {
				myCallback.onCustomViewHidden();
				myCallback = null;
				return;
			}
			// The custom view takes the WebView's place in the same parent, and onHideCustomView
			// reverses the swap.
			ViewGroup parent = (ViewGroup) wv.getParent();
			parent.getClass().getName();
			parent.removeView(wv);
			parent.addView(view);
			myView = view;
			myCallback = callback;
		}

		@Override
		public void onHideCustomView() {
			if (myView != null) {
				// The callback is told the view is hidden before the WebView goes back into the
				// parent.
				if (myCallback != null) {
					myCallback.onCustomViewHidden();
					myCallback = null;
				}
				ViewGroup parent = (ViewGroup) myView.getParent();
				parent.removeView(myView);
				parent.addView(wv);
				myView = null;
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves full-screen mode when a custom view is showing; only otherwise does
		// the activity close.
		if (myView == null) {
			super.onBackPressed();
		} else {
			chromeClient.onHideCustomView();
		}
	}

	@Override
	protected void onPause() {
		// Pauses and resumes the WebView along with the activity.
		wv.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		wv.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		wv.setVisibility(View.GONE);
		super.onDestroy();
	}

	/**
	 * 判断网络是否可用
	 */
	public boolean isNetworkConnected() {
		// Returns true only when there is an active network and it reports itself available.
		if (this != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

}
