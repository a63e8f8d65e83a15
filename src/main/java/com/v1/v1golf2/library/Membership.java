/*
 * Opens a membership web page in a WebView, choosing a signup, check or update page from the WTD
 * extra and passing AcademyID and AccountID as query parameters. An intent with no extras finishes
 * at once. Both the close button and the back key finish the activity, and onStart/onStop bracket
 * a Flurry session.
 */
package com.v1.v1golf2.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

public class Membership extends Activity {
	
	String AccountID;
	String AcademyID;
	String SwingID;
	

	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			// getInt returns 0 when WTD is absent, so a missing value opens the signup page;
			// values other than 0, 1 or 2 load no page.
			int WTD = extras.getInt("WTD");
			AcademyID =extras.getString("AcademyID");
			AccountID =extras.getString("AccountID");
			SwingID =extras.getString("SwingID");
			
			
			RelativeLayout rl = new RelativeLayout(this);
			RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			rl.setLayoutParams(relParams);
			
			
			// Resize mode shrinks the window when the keyboard opens so form fields in the page
			// can stay in view.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			
			FlurryAgent.onPageView();
			setContentView(R.layout.instructor_profile);
			WebView myWebView = (WebView) findViewById(R.id.webview);
			
			myWebView.setVerticalScrollBarEnabled(true);
			myWebView.setHorizontalScrollBarEnabled(true);
			
			
			WebSettings ws = myWebView.getSettings();
			// The membership pages are loaded with JavaScript turned on.
			ws.setJavaScriptEnabled(true);

			if (WTD == 0) {
				// signup
				myWebView.loadUrl("https://www.membership-host.example/academy/include/membership/create_customer.asp?AcademyID=" + AcademyID + "&AccountID=" + AccountID);
			}else if(WTD == 1){
				// check
				myWebView.loadUrl("https://www.membership-host.example/academy/include/membership/?AcademyID=" + AcademyID + "&AccountID=" + AccountID);

			}else if(WTD == 2){
				// update
				myWebView.loadUrl("https://www.membership-host.example/academy/include/membership/update.asp?AcademyID=" + AcademyID + "&AccountID=" + AccountID);

			}
			
			// Links clicked in the page are loaded in this same WebView rather than handed to
			// another app.
			myWebView.setWebViewClient(new WebViewClient()
			{
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url)
			    {	
			        view.loadUrl(url);  
			        return false;   
			    }           
			});
			
			
			// After these ids are changed, findViewById with R.id.webview or R.id.helpButton no
			// longer finds these views.
			myWebView.setId(1);

			Button helpBtn = (Button) findViewById(R.id.helpButton);
			// The layout's help button is reused as a close button.
			helpBtn.setText(getString(R.string.close));
			helpBtn.setId(2);
			
			View.OnClickListener listener = new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			};
			helpBtn.setOnClickListener(listener);
			
		}else{
			// Without extras there are no IDs to build a URL from.
			finish();
		}	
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
		// Back finishes and still passes the event to super; any other key returns false without
		// reaching super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Just ignore the change
		super.onConfigurationChanged(newConfig);

	}
}
