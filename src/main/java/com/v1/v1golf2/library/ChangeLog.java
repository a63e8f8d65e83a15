/*
 * Shows the bundled asset change.html in a full-screen WebView with a black background, JavaScript
 * on, and pinch zoom without zoom buttons. On API 11 and later it switches to Holo unless the
 * package is listed in Consts.appsWithCutomTheme, and it shows an up arrow that returns to
 * Dashboard. Back closes the screen, and Flurry brackets the visit between onStart and onStop.
 */
package com.v1.v1golf2.library;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;

public class ChangeLog extends BaseActivity_Plain {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The theme must be set before super.onCreate to take effect.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			
			if(!Consts.appsWithCutomTheme.contains(getPackageName())) {
				setTheme(android.R.style.Theme_Holo);
			}
			ActionBar actionBar = getActionBar();
			if(actionBar!=null) {
				actionBar.setDisplayUseLogoEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		
		//Create a new webview
		WebView webview = new WebView(this);
		//Set background colour to black
		webview.setBackgroundColor(Color.BLACK);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(true);
		setContentView(webview);
		webview.loadUrl("file:///android_asset/change.html");
		
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		switch(item.getItemId()) {
		    case android.R.id.home:
		    	// Up returns to an existing Dashboard, clearing the activities above it, instead
		    	// of starting a new one.
		    	final Intent intent = new Intent(ChangeLog.this, Dashboard.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);return true;
		    default:
		}
		// Every item is reported as handled, including items this switch ignores.
		return true;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	    // Back finishes and then lets the default handling run; any other key returns false, so it
	    // is left unhandled.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        	return super.onKeyDown(keyCode, event);
        }
	    return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public boolean onSearchRequested()
	{
		// Returning false keeps the search key from opening a search.
		return false;
	}
}
