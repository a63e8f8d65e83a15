/*
 * Shows a pop-up for picking a drawing tool or a color, and reports the pick to the calling
 * activity as an integer result code. Three grids share one adapter class: tool icons, tool
 * labels, and color swatches, each with six cells. A tool sends position + 1 (1–6) and a color
 * sends position + 7 (7–12), and either tap finishes the activity. Tapping the container, Cancel,
 * or outside the window closes it without setting a result. A banner ad is built only for unpaid
 * users, and the AdView is paused, resumed and destroyed along with the activity.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pop-up for choosing a drawing tool or a color.
 */
public class Tools_PopUp extends Activity {
	
	/**
	 * The grids get adapters with chooser 0, 1 and 2: tool icons, tool labels and colors, in that
	 * order.
	 */
	GridView mGrid; GridView mGrid2; GridView mGrid3;
	Display display;
	/**
	 * Both are zero-based grid positions taken from the launching intent. Each cell compares its
	 * position with them to decide whether to draw the highlight.
	 */
	int toolSelected = 0; int colorSelected = 0;
	int paramSize = 0;
	RelativeLayout banner; RelativeLayout container; RelativeLayout top;

	AdView adView = null;
	/**
	 * Six tool names whose count sets the cell count of all three grids, so it must stay in step
	 * with the six cases in each switch of getView.
	 */
	private List<String> mApps = new ArrayList<String>();
	
	private V1GolfLib application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    		 WindowManager.LayoutParams.FLAG_FULLSCREEN);        
	    
	    Bundle extras = getIntent().getExtras();	      
		application = (V1GolfLib) getApplication();
		FlurryAgent.onPageView();

		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 		

	    // getInt returns 0 for a missing key, so without extras the first tool and first color are
	    // highlighted.
	    toolSelected = extras.getInt("selected");		
	    colorSelected = extras.getInt("color_selected");		

	    // Must run before the adapters are attached, because getCount reads the size of mApps.
	    loadApps();
	    
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.grid_1);	
		banner = (RelativeLayout) findViewById(R.id.banner_layout);
		container = (RelativeLayout) findViewById(R.id.container);
		// finish without setResult leaves the result as RESULT_CANCELED, which does not clash with
		// any tool or color code.
		container.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
				 		
	    // Ads need an SDK level above 8, a false "PaidFlag" preference (a missing preference
	    // counts as false), and a non-market code other than 2.
	    if ((android.os.Build.VERSION.SDK_INT>8)&&(!app_preferences.getBoolean("PaidFlag",false))&&(application.getNonMarketCode() != 2)) {
	 	    // Create an ad.

		    adView = new AdView(this);
		    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    if (V1GolfLib.isKindleFire()) {
				DisplayMetrics dp = getResources().getDisplayMetrics();
				// Despite the name, this is the screen width in density-independent pixels. For
				// example, 1280 px at density 2.0 gives 640, which picks FULL_BANNER because 468
				// <= 640 < 728.
				int dpHeight = 	(int) (this.getWindowManager().getDefaultDisplay().getWidth() / dp.density);

				if (dpHeight < 468)
					adView.setAdSize ( AdSize.LARGE_BANNER );					
				else if (dpHeight < 728)
					adView.setAdSize ( AdSize.FULL_BANNER );
				else
					adView.setAdSize ( AdSize.LEADERBOARD );					
		    } else 
		    	adView.setAdSize ( AdSize.SMART_BANNER );

	    	adView.setBackgroundColor(Color.BLACK);
	    	banner.addView(adView);	    		    		
		    AdRequest adRequest = new AdRequest.Builder().build();

		    // The banner is shown only after an ad actually loads, and hidden if loading fails.
		    adView.setAdListener(new AdListener() {
			      @Override
			      public void onAdLoaded() {
			        // This reassigns the banner field itself, not a local variable.
			        banner = (RelativeLayout) findViewById(R.id.banner_layout);
	        	    
			      if ((banner.getVisibility()==View.GONE)&&(application.getNonMarketCode() != 2)) 
			        	banner.setVisibility(View.VISIBLE);
				      	
			      }
			      @Override
			      public void onAdFailedToLoad(int errorCode) {
			    	  // Hide the banner
					  	RelativeLayout banner = (RelativeLayout) findViewById(R.id.banner_layout);
					  	banner.setVisibility(View.GONE);
			    	}
			    	
			    
		    });
		    adView.loadAd(adRequest);
		    
	    }
		

		mGrid = (GridView) findViewById(R.id.myGrid);
		mGrid2 = (GridView) findViewById(R.id.myGrid2);
		mGrid3 = (GridView) findViewById(R.id.myGrid3);
		
		mGrid.setAdapter(new AppsAdapter(0));
		mGrid2.setAdapter(new AppsAdapter(1));
		mGrid3.setAdapter(new AppsAdapter(2));
		
	    Button cancelButton = (Button) findViewById(R.id.cancelButton);
	    cancelButton.setOnClickListener(new OnClickListener() {
		
		public void onClick(View viewParam) {
	    	  finish();
		} // onClick
	    });

		// Help opens on top of the pop-up without finishing it, so pressing back returns here.
		Button helpButton = (Button) findViewById(R.id.helpButton);		
		helpButton.setOnClickListener(new OnClickListener() {	
			public void onClick(View viewParam) {
				Intent myIntent = new Intent(Tools_PopUp.this, Tools_Help.class);
			    startActivity(myIntent);
			} 
		});

		
	} // create App	
	
    /**
     * Starts an analytics session that is closed again in onStop.
     */
    @Override
    public void onStart(){
        super.onStart();
        // Use your API key
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));  
    }

    @Override
    public void onStop(){
        super.onStop();
        // Stop the session
        FlurryAgent.onEndSession(this);
    }
 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back returns the current tool with the same +1 offset as the grid clicks, so the tool
		// stays as it was. The event is still reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {	

			this.setResult(toolSelected + 1);
			finish();
		}			
		return false;
	}
	
	private void loadApps() {
	    mApps.add("Line");
	    mApps.add("Circle");
	    mApps.add("Square");
	    mApps.add("Pan/Zoom");
	    mApps.add("Move");
	    mApps.add("Flip");

	  }
	
	/**
	 * A single adapter class serves all three grids, and chooser picks which kind of cell getView
	 * builds.
	 */
	public class AppsAdapter extends BaseAdapter {
	    int chooser;
	    
		  public AppsAdapter(int which) {             
		    	chooser = which;
		  }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (chooser == 0) {
				ImageView imageView;
			    // A recycled view comes from the same grid, so within one adapter it always has
			    // the cast type.
			    if (convertView == null) { 
					imageView = new ImageView(Tools_PopUp.this);
			    } else {
					imageView = (ImageView) convertView;
			    }
				switch (position) {
				case 0: imageView.setImageResource(R.drawable.line);
					break;
				case 1: imageView.setImageResource(R.drawable.circle);
					break;
				case 2: imageView.setImageResource(R.drawable.box);
					break;
				case 3: imageView.setImageResource(R.drawable.hand);
					break;
				case 4: imageView.setImageResource(R.drawable.arrow);
					break;	
				case 5: imageView.setImageResource(R.drawable.flip);
					break;
				}
				imageView.setPadding(5,5,5,5);	
				// 0xffffb000 is an opaque amber background that marks the tool currently in use.
				if (toolSelected == position)
					imageView.setBackgroundColor(0xffffb000);
				imageView.setOnClickListener (new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// For example, tapping Circle at position 1 returns 2, which is the same
						// code the label grid gives for that position.
						Tools_PopUp.this.setResult(position + 1);
						finish();					
					}
				});
			return imageView; 
			} else if (chooser == 1) {
			    TextView view;
			    if (convertView == null) { 
					view = new TextView(Tools_PopUp.this);
					view.setGravity(Gravity.TOP | Gravity.CENTER);
			    } else {
					view = (TextView) convertView;
			    }
				// White text color on NOOK devices
			    if (Build.PRODUCT.contains("NOOK"))
					view.setTextColor(0xffffffff);
				// The setOnClickListener call below makes the view clickable again, so labels
				// still respond to taps.
				view.setClickable(false);
				switch (position) {
				case 0: view.setText(getString(R.string.line));
					break;
				case 1: view.setText(getString(R.string.circle));
					break;
				case 2: view.setText(getString(R.string.box));
					break;
				case 3: view.setText(getString(R.string.zoom));
					break;
				case 4: view.setText(getString(R.string.move));
					break;	
				case 5: view.setText(getString(R.string.flip));
					break;
				}
				view.setPadding(5,5,5,5);	
				view.setOnClickListener (new OnClickListener() {	
					@Override
					public void onClick(View v) {						
						Tools_PopUp.this.setResult(position + 1);
						finish();					
					}
				});
			return view; 
			} else {
				ImageView imageView;
				if (convertView == null) { 
					imageView = new ImageView(Tools_PopUp.this);
				} else {
					imageView = (ImageView) convertView;
				}
				switch (position) {
				case 0: imageView.setImageResource(R.drawable.white);
					break;
				case 1: imageView.setImageResource(R.drawable.red);
					break;
				case 2: imageView.setImageResource(R.drawable.blue);
					break;
				case 3: imageView.setImageResource(R.drawable.yellow);
					break;
				case 4: imageView.setImageResource(R.drawable.green);
					break;	
				case 5: imageView.setImageResource(R.drawable.black);
					break;
				}
				imageView.setPadding(5,5,5,5);	
				if (colorSelected == position)
					imageView.setBackgroundColor(0xffffb000);
				imageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The offset of 7 keeps color codes (7–12) apart from tool codes (1–6).
						// For example, blue at position 2 returns 9.
						Tools_PopUp.this.setResult(position + 7);
						finish();						
					}
				});		
				return imageView; 
			}
		}

		   @Override
		   public final int getCount() {
		        // Every grid has six cells, because loadApps adds six names.
		        return mApps.size();
		   } 

		   
		   @Override
		  public final Object getItem(int i) {
		        return mApps.get(i);
		   }

		   @Override
		   public final long getItemId(int i) {
			          return i;
		       }

		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a finger lift is checked. If it falls outside the window's hit rectangle, the
		// pop-up closes with no result.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Rect dialogBounds = new Rect(0, 0, 0, 0);
			getWindow().getDecorView().getHitRect(dialogBounds);
			if (!dialogBounds.contains((int) event.getX(), (int) event.getY())) {
				finish();
				return true;
			}
		}
		return super.onTouchEvent(event); 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// adView stays null when the ad conditions failed, so each lifecycle forward is guarded.
		if (adView != null)
	        adView.destroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null)
	        adView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null)
	        adView.pause();
	}

}
