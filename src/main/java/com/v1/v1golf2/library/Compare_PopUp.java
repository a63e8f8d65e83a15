/*
 * Full-screen popup for the compare feature that offers an upgrade and, for unpaid users, shows a
 * banner ad. onCreate wires the layout so that tapping the container, pressing the cancel button,
 * pressing back or lifting a touch outside the window closes it. The help button logs a Flurry
 * event, opens a purchase screen and finishes with result code 2. The ad view is built only when
 * the checks in onCreate pass, and the pause, resume and destroy overrides forward to it only when
 * it exists.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

public class Compare_PopUp extends  Activity implements GestureDetector.OnGestureListener {
	private V1GolfLib application;
	 
	int toolSelected = 0;
	int colorSelected = 0;

	int paramSize = 0;

	RelativeLayout container;
	
    AdView adView = null;
    
    RelativeLayout banner;
    RelativeLayout top;

    Display display;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    //full screen
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
 	    
	    application = (V1GolfLib)getApplication();
	    
		FlurryAgent.onPageView();
		
  	    //get the display information
 	    Context context = this;
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);		
		display = windowManager.getDefaultDisplay();

		// load preferences objects
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);

	   setContentView(R.layout.compare_popup);

	   //get the layout items
	   banner = (RelativeLayout) findViewById(R.id.banner_layout);
	   container = (RelativeLayout) findViewById(R.id.container);

	   // A tap anywhere on the container finishes without calling setResult, so the caller gets
	   // the activity's default result.
	   container.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
    		    	finish();	
	    	}
	    });

	   // The ad is created only on SDK versions above 8, when the PaidFlag preference is false or
	   // absent, and when getNonMarketCode() is not 2; otherwise adView stays null.
	   if((Build.VERSION.SDK_INT>8 && !app_preferences.getBoolean("PaidFlag", false)) && (application.getNonMarketCode() != 2)) {

		    adView = new AdView(this);
		    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	 	    if(V1GolfLib.isKindleFire()) {
	 	    	//kindle fire only: pick the ad size from the screen width in dp
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int widthPixels = getWindowManager().getDefaultDisplay().getWidth();
				// Pixel width is converted to density-independent pixels to pick a fixed banner
				// size; for example 1280 px at density 2.0 gives 640 dp, which falls in the 468 to
				// 727 range and selects FULL_BANNER.
				int widthDp = (int) (widthPixels / metrics.density);
				if(widthDp<468) {
					adView.setAdSize(AdSize.LARGE_BANNER);  //code for < 468 dp devices
				} else if(widthDp<728) {
					adView.setAdSize(AdSize.FULL_BANNER);  //code for < 728 dp and >= 468 (Kindle Fire, Kindle Fire HD, etc.)
				} else {
					adView.setAdSize(AdSize.LEADERBOARD);  //code for >=728 dp
				}
		    } else {	    	
		    	// Other devices get the smart banner, which adapts its size to the screen.
		    	adView.setAdSize(AdSize.SMART_BANNER);
		    }

		    adView.setBackgroundColor(0xFF000000);
		    // The ad view is attached to the banner container before the request is sent, so it
		    // fills that layout slot once an ad loads.
		    banner.addView(adView);

		    AdRequest adRequest;
		    adRequest = new AdRequest.Builder().build();

		    //set the Ad listener
		    adView.setAdListener(new AdListener() {
		    	@Override
		    	public void onAdLoaded(){
					banner = (RelativeLayout) findViewById(R.id.banner_layout);
	    		   if(banner.getVisibility() == View.GONE) {
	    			   application.getNonMarketCode();
	    		   }
		    	}
		    	@Override
		    	public void onAdFailedToLoad(int code){
					RelativeLayout banner = (RelativeLayout) findViewById(R.id.banner_layout);
					// A failed load hides the whole banner container with GONE, which also removes
					// its space from the layout.
					banner.setVisibility(View.GONE);
		    	}
		    });
		    adView.loadAd(adRequest);
	   }   
	   
	   Button button_cancel = (Button) findViewById(R.id.cancelButton);
	   button_cancel.setOnClickListener(new View.OnClickListener() {
	   @Override
	   public void onClick(View view) {
		   		setResult(RESULT_CANCELED);
		   		finish();
		   }
	   });

	   Button button_upgrade = (Button) findViewById(R.id.helpButton);
	   button_upgrade.setOnClickListener(new View.OnClickListener() {
	   @Override
	   public void onClick(View view) {
		   		
	 		    final HashMap<String, String> params = new HashMap<String, String>();    		    
	 		    params.put("Choice","Upgrade");  
	 		    params.put("package", getPackageName());  

			    FlurryAgent.onEvent("Upgrade Dialog - Compare With Banner", params);

		   		Intent settingsActivity;
		   		// The running package name picks the purchase screen: the one package matched here
		   		// opens MyPayPal, and every other package opens V1GP_PopUp.
		   		if(getPackageName().equals("com.v1.v1sports"))
		   			settingsActivity = new Intent(Compare_PopUp.this,	MyPayPal.class);
		   		else
		   			settingsActivity = new Intent(Compare_PopUp.this,	V1GP_PopUp.class);

		   		startActivity(settingsActivity);

		   		//send back to the on result so we know we're launching the settings screen from here.
				setResult(2);
	    	    // The purchase screen stays open, while finish() returns result code 2 to the
	    	    // caller.
	    	    finish();
	    }
	   });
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
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
      // Only the back key closes the popup as cancelled; the method returns false for every key,
      // including back.
      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
    	  setResult(RESULT_CANCELED);
		   finish();
      }
	  return false;
	  
  }    
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

  @Override
  public boolean onTouchEvent(MotionEvent event) {
	  // close the popup when touched outside of its window
	  if (event.getAction() == MotionEvent.ACTION_UP) {
		  // getHitRect fills the rect with the decor view's bounds in its parent's coordinates; an
		  // ACTION_UP whose point lies outside them closes the popup as cancelled and consumes the
		  // event, while other actions fall through to the default handling.
		  Rect rect = new Rect(0, 0, 0, 0);
		  getWindow().getDecorView().getHitRect(rect);
		  if (!rect.contains((int) event.getX(), (int) event.getY())) {
			  setResult(RESULT_CANCELED);
			  finish();
			  return true;
		  }
	  }
	  return super.onTouchEvent(event);
  }

  //***** for DFP advertisements, destroy the web view
  @Override
  protected void onDestroy() {
      super.onDestroy();
      // adView is null when the ad checks in onCreate failed, so each lifecycle forward tests it
      // first; destroy releases the ad's resources along with the activity.
      if (adView != null) {
          adView.destroy();
      }
  }
  
  //***** for DFP advertisements, resume the web view
  @Override
  protected void onResume() {
      super.onResume();
      if (adView != null) {
          adView.resume();
      }
  }

  //***** for DFP advertisements, pause the web view
  @Override
  protected void onPause() {
      super.onPause();
      if (adView != null) {
          adView.pause();
      }
  }

  // Double tap, single tap, and other gestures
  @Override
  public boolean onDown( MotionEvent e ){
     // Each gesture callback returns false or does nothing, so no gesture is consumed.
     return false;
  }

  @Override
  public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
     return false;
  }

  @Override
  public void onLongPress( MotionEvent e ){
  }
  @Override
  public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ){
         return false;
  }
  @Override
  public void onShowPress(MotionEvent e) {
  }
  @Override
  public boolean onSingleTapUp(MotionEvent e) {
         return false;
  }
  
}
