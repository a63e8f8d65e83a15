/*
 * Shows a fixed YouTube playlist page inside a full-screen WebView when the device is online, and
 * otherwise shows an error dialog whose OK button closes the activity. Theme and action bar are
 * set up before the base class creates the activity, Flurry records a page view on create and
 * wraps the visible period in a session, and the action bar's up button returns to Dashboard.
 */
package com.v1.v1golf2.library;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;

public class YouTubeChannel extends BaseActivity {
    
    /**
     * Spinner state shared with the WebViewClient below: it starts true so the spinner shows
     * during the first load, and each finished page flips it, so the first onPageFinished hides
     * the spinner.
     */
    private boolean mToggleIndeterminate = true;

    @Override
    @JavascriptInterface
    public void onCreate(Bundle savedInstanceState) {
        // The theme and action bar must be set before super.onCreate; Holo is skipped for packages
        // listed in Consts.appsWithCutomTheme, and below API level 11 neither step runs.
        if (Build.VERSION.SDK_INT >= 11) {
            String packageName = this.getPackageName();
            if (!Consts.appsWithCutomTheme.contains(packageName)) {
                this.setTheme(android.R.style.Theme_Holo);
            }
            ActionBar actionBar = this.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayUseLogoEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

        }
        super.onCreate(savedInstanceState);
        
        FlurryAgent.onPageView();
        
        // Offline, no WebView is built at all; the dialog's OK button finishes the activity, and
        // the dialog is not shown if the activity is already finishing.
        if (checkInternetConnection()) { 
            WebView wv = new WebView(YouTubeChannel.this);
            WebSettings webSettings = wv.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            webSettings.setJavaScriptEnabled(true);
            this.setContentView(wv);
            setProgressBarIndeterminateVisibility(mToggleIndeterminate);
            // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
            // it to an external browser.
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    mToggleIndeterminate = !mToggleIndeterminate;
                    setProgressBarIndeterminateVisibility(mToggleIndeterminate);
                }
            });
            wv.loadUrl("https://m.youtube.com/playlist?list=PLC8039127D97F7EFA");
            
        } else {  
            Dialog d = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.error))
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            })
            .setMessage(getString(R.string.network_reconnect))
            .create();
            if (!isFinishing()) {d.show();} 
        } 
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up button goes to Dashboard; CLEAR_TOP with SINGLE_TOP reuses an existing Dashboard
        // and drops the activities above it rather than stacking a new copy.
        case android.R.id.home:
            Intent intent = new Intent(YouTubeChannel.this, Dashboard.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        // Every other item is also reported as handled.
        default: 
            return true;
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The Flurry session opens in onStart and closes in onStop, so it spans exactly the time
        // the activity is visible.
        FlurryAgent.onStartSession(YouTubeChannel.this, getString(R.string.flurry_id));
    }
   
    @Override
    public void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(YouTubeChannel.this);
    }
    
    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent event) {
        // Back finishes the activity and still passes the key to the base class; any other key
        // returns false, so it counts as not handled here.
        if (iKeyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return super.onKeyDown(iKeyCode, event);
        } else return false;
    }
    
    @Override
    public boolean onSearchRequested() {
      // Returning false blocks the search UI on this screen.
      return false;
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
