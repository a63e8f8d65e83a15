/*
 * Shows a bundled HTML about page in a full-screen, zoomable WebView on a black background. It
 * reports a page view on creation and opens and closes a Flurry analytics session as the activity
 * starts and stops.
 */
package com.v1.v1golf2.library;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;

public class About extends BaseActivity_Plain {

	/**
	 * Returning false keeps the search key from launching a search on this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	@JavascriptInterface
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);     

		FlurryAgent.onPageView();

		WebView webView = new WebView(this);
		webView.setBackgroundColor(Color.BLACK);
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		setContentView(webView);
		webView.loadUrl("file:///android_asset/about.html");
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Paired with onEndSession in onStop. The session key is read from a string resource.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}

}
