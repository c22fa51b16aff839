/*
 * Shows the current exhibition's detail page in a WebView, loading its DetailUrl or a bundled
 * error page when there is none. Any load error also switches to that page, and followed links
 * stay in the same WebView. When the page asks for a full-screen custom view, MyChromeClient swaps
 * the WebView out of its parent, and a back press or onHideCustomView swaps it back. A button
 * opens a map at the exhibition's coordinates.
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

public class HuiHuiEintroActivity extends BaseActivity{
	private WebView wv;
	private WebChromeClient chromeClient = null;
	/**
	 * Non-null while a custom view stands in for wv; onBackPressed checks it to decide between
	 * hiding that view and leaving.
	 */
	private View myView = null;	
	private WebChromeClient.CustomViewCallback myCallback = null;
	private String url = "";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_eintro);
		
		// A null DetailUrl leaves url as "", which loads the error page below.
		if(MyApplication.getExhibition(this).DetailUrl != null)
			url = MyApplication.getExhibition(this).DetailUrl;
		
		findViewById(R.id.btn_web_navigation).setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v)
			{
				// A geo URI puts latitude first, so LocationY fills that slot and LocationX the
				// second, e.g. "geo:31.2,121.5?q=Title".
				Config.openMap(HuiHuiEintroActivity.this, "geo:" + MyApplication.getExhibition(HuiHuiEintroActivity.this).LocationY + "," + MyApplication.getExhibition(HuiHuiEintroActivity.this).LocationX + "?q=" + MyApplication.getExhibition(HuiHuiEintroActivity.this).Title);
			}
		});
		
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
		wv.setWebViewClient(new WebViewClient(){
				
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Loading the link here and returning true keeps navigation inside this WebView.
				view.loadUrl(url);
				return true;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{
				// Any load error replaces the page with the bundled error asset.
				view.loadUrl("file:///android_asset/error.htm");
			}
		});
		if(!url.equals(""))
		{
			wv.setVisibility(View.VISIBLE);
			wv.loadUrl(url);
		}
		else
		{
			wv.setVisibility(View.VISIBLE);
			wv.loadUrl("file:///android_asset/error.htm");
		}
	}
	
	@Override
	public void onBackPressed()
	{
		if(myView==null)
			super.onBackPressed();
		else
			chromeClient.onHideCustomView();
	}
	
	public class MyChromeClient extends WebChromeClient {

		
		@Override
		public void onReceivedTitle(WebView view, String title)
		{
			
		}
					
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) 
		{
			// If a view is already shown, this request is ended at once instead of being shown.
			if (myCallback != null) 
			{
				callback.onCustomViewHidden();
				return;
			}
			
			// The custom view takes wv's place in the same parent until onHideCustomView reverses
			// the swap.
			ViewGroup parent = (ViewGroup) wv.getParent();
			parent.getClass().getName();
			parent.removeView(wv);
			parent.addView(view);
			myView = view;
			myCallback = callback;
		}
		
		@Override
		public void onHideCustomView()
		{
			if (myView == null) 
			{
				return;
			}
			
			// The callback is told the view closed, then cleared so a later onShowCustomView is
			// accepted.
			if (myCallback != null) 
			{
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
	protected void onPause() 
	{
		// The WebView pauses and resumes with the activity.
		wv.onPause();
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		wv.onResume();
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		wv.setVisibility(View.GONE);
		super.onDestroy();
	}

    /**
     * Returns true only when an active network exists and reports itself available.
     */
    public boolean isNetworkConnected() 
    {
        if (this != null) 
        {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) this
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) 
            {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

}
