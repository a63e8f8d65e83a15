/*
 * Screen that shows the FAQ as a bundled HTML asset in a WebView filling the activity, with zoom
 * and JavaScript enabled. When getNonMarketCode() equals 2 it loads the alternate asset, and any
 * other value loads faq.html. Back finishes the activity and the search key is ignored.
 */
package com.v1.v1golf2.library;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;

public class FAQ extends BaseActivity_Plain {

	private V1GolfLib application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		//HONEYCOMB - adjustments
		if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			if(!Consts.appsWithCutomTheme.contains(getPackageName()))
				setTheme(android.R.style.Theme_Holo);
			
	        final ActionBar bar = getActionBar();
	        if (bar != null) {
	        	bar.setDisplayUseLogoEnabled(true); // <-- this will be an image
					bar.setDisplayHomeAsUpEnabled(true); // display the up arrow
	        }	
		}    	

		super.onCreate(savedInstanceState);
		
		FlurryAgent.onPageView();
		
		application = (V1GolfLib) getApplication();

		WebView myWebView = new WebView(this);
		
		myWebView.setBackgroundColor(0xFF000000);
    	
		WebSettings webSettings = myWebView.getSettings();

	 	// Both calls are needed for pinch zoom: setSupportZoom allows zooming and
	 	// setBuiltInZoomControls enables the built-in zoom gesture and controls.
	 	webSettings.setBuiltInZoomControls(true);	
	 	webSettings.setSupportZoom(true);

	 	webSettings.setJavaScriptEnabled(true);
    	
		setContentView(myWebView);
		if(application.getNonMarketCode()!=2) {
			myWebView.loadUrl("file:///android_asset/faq.html");
		} else
			myWebView.loadUrl("file:///android_asset/faq_nook.html");		
	}

    @Override
    public void onStart() {
	  super.onStart();
	  FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }
  
    @Override
    public void onStop() {
        super.onStop();
		FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return super.onKeyDown(keyCode, event);
	    }
	    
	    return false;
    }

    @Override
    public boolean onSearchRequested() {
    	// Returning false stops the search UI from opening.
    	return false;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }    
    
}
