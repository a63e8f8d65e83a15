/*
 * Shared base screen that other activities extend: it builds the action bar and options menu,
 * routes menu and back navigation to the dashboard, and finishes itself when a "kill" broadcast
 * arrives. It also fills a banner strip with the current student's name, nothing, or an ad, starts
 * capture or import after checking camera, audio and storage permissions, and prepares the storage
 * folder and helper files. Much of the behaviour branches on substrings of getLocalClassName, so
 * subclasses are told apart by their class names. onCreate reads the fromDash extra, onPostCreate
 * loads preferences, the editor and the application object that later handlers use, and onResume
 * registers the kill receiver once.
 */
package com.v1.v1golf2.library;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.v1.v1golf2.library.permissions.RuntimePermissionUtil;
import com.v1.v1golf2.library.util.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class BaseActivity extends Activity implements View.OnClickListener, View.OnLongClickListener{

    /**
     * Marks whether this screen was opened from the dashboard; onBackPressed reads it to decide
     * whether to relaunch the dashboard.
     */
    public void setFromDash (Boolean value) {
    	
    	fromDash = value;
    }
    
    public Boolean getFromDash () {
    	
    	return fromDash;
    }
    
    /**
     * Posts the toast through runOnUiThread, so it can be called from background threads.
     */
    public void showToast (final String toast)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				Toast.makeText(BaseActivity.this, toast, Toast.LENGTH_LONG).show();
			}
		});
	}
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only a launch intent that carries extras changes fromDash; otherwise it stays false. A
		// missing "fromDash" key inside present extras reads as false.
		Bundle extras = getIntent().getExtras();
		
		if (extras != null)
		{
			setFromDash(extras.getBoolean("fromDash"));
		}
	}
	
	@Override 
    protected void onResume()
    {
		super.onResume();
		
		// The receiver is registered on the first resume only; the non-null field keeps later
		// resumes from registering it again, and onDestroy unregisters it.
		if (mKillReceiver == null)
		{
			mKillReceiver = new KillReceiver();
	        // The filter has both an action and a MIME type, so only broadcasts that set type
	        // "text/plain" (as every "kill" sender here does) reach the receiver.
	        registerReceiver(mKillReceiver, IntentFilter.create("kill", "text/plain"));
		}

		if (adView != null)
		{
			adView.resume();
		}
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
		// These fields are first filled here, after the subclass's onCreate has set the content
		// view; captureVideo's dialog writes through editor, so it depends on this having run.
		application = (V1GolfLib) getApplication();
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = app_preferences.edit();
		Login_String=app_preferences.getString("LoggedInUser", "0");
		Login_String2=app_preferences.getString("LoggedInUser_ISA", "0");
		
		// On API 11 and above the action bar replaces the layout's own top menu, so that view is
		// hidden when the layout has one.
		if (Build.VERSION.SDK_INT >= 11)
		{
			//removing the default menu
			View temp = (View) findViewById(R.id.top_menu);
			
			if (temp != null)
			{
				temp.setVisibility(View.GONE);
			}
			
			//Setup the action bar
			ActionBar b = getActionBar(); 
			if(b != null) { 
			   b.setDisplayUseLogoEnabled(true);
			   // Dashboard and SplashScreen are the roots of navigation and get no up arrow; every
			   // other screen shows one, which arrives as android.R.id.home.
			   if (!this.getLocalClassName().contains("library.Dashboard") && !this.getLocalClassName().contains("library.SplashScreen"))
			   {
				   b.setDisplayHomeAsUpEnabled(true);
			   }
			}
			
		}
		
		// Either title view may be missing from a subclass layout; the null checks skip it, and
		// any other failure while wiring listeners is ignored.
		try
		{
			ImageView image= (ImageView) findViewById(R.id.title_icon);
			
			if (image != null)
			{
				image.setOnClickListener(this);
			}
			
			image = (ImageView) findViewById(R.id.title_capture);
			
			if (image != null)
			{
				image.setOnClickListener(this);
				image.setOnLongClickListener(this);
			}
		}
		catch (Exception e)
		{
			
		}
		
	}
	
	/**
	 * Walks the view tree depth-first, detaching each background drawable's callback so it no
	 * longer refers to its view, then empties every group after its children have been visited.
	 */
	protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			super.onCreateOptionsMenu(menu);
			this.menu = menu;
		    
			// Login, contact and join screens and the splash screen get an empty menu, but the
			// method still returns true.
			if (this.getLocalClassName().contains("library.SplashScreen")
					|| this.getLocalClassName().contains("library.V1GALogin")
					|| this.getLocalClassName().contains("library.V1GAContactMe")
					|| this.getLocalClassName().contains("library.V1GAJoin"))
			{
				//don't add anything
			}
			else
			{
			
			    // Item ids used by onOptionsItemSelected: 0 settings, 1 home, 2 quit, 3
			    // capture/import, 99 logout. On the dashboard the menu is settings, quit and
			    // logout; elsewhere it is settings, home and (API 11+, except the YouTube
			    // downloader) capture.
			    menu.add(0,0,0,R.string.settings).setIcon(R.drawable.ic_menu_preferences);
			    
			    if (!this.getLocalClassName().contains("library.Dashboard")) {
			    	menu.add(0,1,0,R.string.home).setIcon(R.drawable.ic_menu_home);
				}
			    if (this.getLocalClassName().contains("library.Dashboard")) {
			    	menu.add(0,2,0,R.string.quit_button).setIcon(R.drawable.ic_menu_close_clear_cancel);
			    }        
			    if (this.getLocalClassName().contains("library.Dashboard")) {
			    	menu.add(0,99,0,"Logout").setIcon(R.drawable.ic_menu_close_clear_cancel); 	 	         
			    }
			    if (Build.VERSION.SDK_INT >= 11 && !this.getLocalClassName().contains("library.YouTubeDownloader") && !this.getLocalClassName().contains("library.Dashboard") && !this.getLocalClassName().contains("library.V1GALogin")) {
			    	
					menuItem = menu.add(0,3,0," " + getString(R.string.capture) + " / "+ getString(R.string.importer));
					menuItem.setIcon(R.drawable.new_capture_128_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}	
			}

		    return true;
	}

	@Override
	public boolean	onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		application = (V1GolfLib) getApplication();
		
	    // Every branch, including ids not listed here, returns true, so the selection is always
	    // reported as handled.
	    switch (item.getItemId()) {
		    case android.R.id.home: 
			{
			   	// Hides the soft keyboard before leaving so it doesn't carry over to the next
			   	// screen.
			   	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			    if (!this.getLocalClassName().contains("library.Dashboard")) 
			    {
					Intent i = new Intent(this, Dashboard.class);
	   				// CLEAR_TOP with SINGLE_TOP reuses an existing dashboard instance and drops
	   				// the screens above it instead of stacking a new dashboard.
	   				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	   				startActivity(i);
	   				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	   				// Every open BaseActivity with a registered receiver finishes on this
	   				// broadcast, including this one, since its own receiver stays registered until
	   				// onDestroy.
	   				Intent bcast = new Intent("kill");
	  				bcast.setType("text/plain");
	  				this.sendBroadcast(bcast);
		    	}

				
			    return true;
		    }
		    case 0:
		    {
		    	Intent intent = new Intent (this, ApplicationSettings.class);
		    	
		    	// When settings is opened from the dashboard, the dashboard itself is closed by
		    	// the kill broadcast and settings is told fromDash, so pressing back there
		    	// relaunches the dashboard through onBackPressed.
		    	if (this.getLocalClassName().contains("library.Dashboard"))
		    	{
		    		Intent bcast = new Intent("kill");
			        bcast.setType("text/plain");
			        this.sendBroadcast(bcast);
			        
			        intent.putExtra("fromDash", true);
		    	}

		    	startActivity(intent);
		    	overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
		   		return true;
		    }
		    case 1:
		    {
		    	Intent i = new Intent(this, Dashboard.class);
			    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    startActivity(i);
			    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			    
			    Intent bcast = new Intent("kill");
		    	bcast.setType("text/plain");
			    this.sendBroadcast(bcast);
			    
				return true; 
		    }
		    
		    case 2:
		    {
		    	// exit may refuse and only show a toast if downloads are running; the item is
		    	// still reported handled.
		    	exit();
		    	
		    	return true;
		    } 
		    case 3:
		    {
		    	//Capture selected
					captureVideo();
					return true;
		    }
			// Logout is added only on the dashboard; the logout screen is asked to forward to
			// login and this screen finishes.
			case 99:
			{	
				Intent intent = new Intent (this, V1GALogout.class);
				intent.putExtra("forwardToLogin", "true");
				startActivity (intent);
				finish();
				return true;
			}
	    } 
	    return true;
 	}
	
	public void onBackPressed ()
	{
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The platform back handling runs first; the branches below then either call it again or,
		// for a screen opened from the dashboard when the dashboard is no longer open, relaunch
		// the dashboard and broadcast kill.
		super.onBackPressed();
		
		String activityName = this.getLocalClassName();
		
		if (activityName != null)
		{
		
			if (this.getLocalClassName().contains("library.Dashboard") || activityName.contains("library.CaptureAudio2"))
			{
				super.onBackPressed();
			}
			else
			{
				// Example: settings opened from the dashboard (fromDash true) after the dashboard
				// was killed, so mainActivityIsOpen is false; back then starts a fresh dashboard
				// instead of leaving the task.
				if(Dashboard.mainActivityIsOpen() || !getFromDash())
				{
					super.onBackPressed();
				}
				else
				{
					Intent i = new Intent(this, Dashboard.class);
		   			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		   			startActivity(i);
		   			
		   			Intent bcast = new Intent("kill");
		  			bcast.setType("text/plain");
		  			this.sendBroadcast(bcast);
				}
			}
		}
		else
		{
			super.onBackPressed();
		}
		
		// The slide-back animation is applied on every path, whichever branch ran.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	/**
	 * Backs up the database, then exits the process unless a video download is in progress.
	 */
	private void exit () {

		application.backupDatabase();
		
	    //first check to see if any items are downloading - if so, warn that the exit would be ungraceful
	    CursorLoader cursorLoader = new CursorLoader(
	            this, 
	            Uri.parse("content://"+this.getPackageName()+".library.db/count_downloading_video"), 
	            null, 
	            null, 
	            null, 
	            null);
	        
	    // loadInBackground runs the query on the calling thread, here the UI thread; a null cursor
	    // counts as zero downloads.
	    Cursor tempCursor = cursorLoader.loadInBackground();
	    
	    int tempCount = 0;
	    
	    if (tempCursor != null)
	    {
	    	tempCount = tempCursor.getCount();
	    	tempCursor.close();
	    }
	    	
	    // Any row in count_downloading_video blocks the exit, so the process is not killed
	    // mid-download.
	    if (tempCount>0)
	    {
	    	Toast.makeText(getApplicationContext(), getString(R.string.cant_exit_downloading), Toast.LENGTH_LONG).show();
	    }
	    else
	    {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        SharedPreferences.Editor editor = prefs.edit();
	        
	        // Below API 8 the notification counter is reset and the notifying service stopped
	        // before the process dies.
	        if (Build.VERSION.SDK_INT < 8)
	        {
		        int currentNotifications = 0;    
		        
		        editor.putInt("currentNotifications", currentNotifications);
		        stopService(new Intent(this, NotifyingService.class)); 
	        }
	        
	        // Clears the pending first swing of a comparison so a new session starts without it.
	        editor.putString("Compare_FirstSwing", "");
	        editor.commit();
	        
	        //delete all records from the feeder queue
	        ContentResolver resolver = getContentResolver();
	        resolver.delete(Uri.parse("content://"+this.getPackageName()+".library.db/delete_all_queue/"), null, null);
	        
	        // Ends the whole process immediately; no further lifecycle callbacks run after this
	        // line.
	        android.os.Process.killProcess(android.os.Process.myPid());
	    }
	}
		
	/**
	 * Does nothing until bannerLayoutUpdate has created an ad view; after that it detaches the ad
	 * and hides the banner.
	 */
	public void removeAd ()
	{
		if (adView != null)
		{
			banner.removeView(adView);
			banner.setVisibility(View.GONE);
		}
	}
	
    /**
     * Decides what the banner strip shows, in priority order: the current student's name for the
     * pro app, nothing for non-market code 2, an ad for unpaid users on API 9+ when the banner is
     * hidden, or nothing once the user has paid. Needs a layout that contains banner_layout and
     * tab_layout.
     */
    public void bannerLayoutUpdate ()
    {
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	banner = (RelativeLayout) findViewById(R.id.banner_layout);
    	top = (LinearLayout) findViewById(R.id.tab_layout);
    	current_PaidFlag = app_preferences.getBoolean("PaidFlag", false);
    	
    	display = this.getWindowManager().getDefaultDisplay();
    	application = (V1GolfLib) getApplication();
    	
    	// Any previous ad is detached before a new AdView replaces it, so repeated calls don't
    	// stack ads in the banner.
    	removeAd();
    	
    	adView = new AdView(this);
    	adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    	
    	if (V1GolfLib.isKindleFire())
    	{
    		//for the Kindle Fire, try to use the leaderboard when possible
    		DisplayMetrics dm  = this.getResources().getDisplayMetrics();
    		
            // Width in density-independent pixels picks the ad size. Example: 1200 px at density
            // 2.0 gives 600 dp, which is at least 468 but under 728, so FULL_BANNER; under 468
            // gets LARGE_BANNER, 728 or more LEADERBOARD.
            int adWidth = (int)(getWindowManager().getDefaultDisplay().getWidth() / dm.density);
    		
    		if (adWidth < 468)
    		{
    			adView.setAdSize(AdSize.LARGE_BANNER);
    		}
    		else if (adWidth < 728)
    		{
    			adView.setAdSize(AdSize.FULL_BANNER);
    		}
    		else
    		{
    			adView.setAdSize(AdSize.LEADERBOARD);
    		}
    	}
    	else
    	{
    		//for all other devices, use a smart banner
    		adView.setAdSize(AdSize.SMART_BANNER);
    	}
    	
        adView.setBackgroundColor(Color.TRANSPARENT);
                
        if (Utils.isProApp(this))
        {
        	// The pro app uses the banner for text, so all children are cleared first.
        	banner.removeAllViews();
        	
        	String currentStudent_Name =  app_preferences.getString("currentStudent_Name", "");
        	
        	if (!currentStudent_Name.equals(""))
        	{
        		TextView currentStudentTextField = new TextView (this);
                currentStudentTextField.setText(Html.fromHtml(("<b>" + getString(R.string.current_student) + currentStudent_Name + "</b>")));
                // A banner without a tag gets large 24sp text; a tagged banner keeps the
                // TextView's default size.
                if (banner.getTag() == null)
        		{
        			currentStudentTextField.setTextSize(24);
        		}
        		currentStudentTextField.setGravity(Gravity.CENTER_HORIZONTAL );
        		banner.addView(currentStudentTextField);
        		
        		banner.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		banner.setVisibility(View.GONE);
        		
        		ViewGroup.MarginLayoutParams mlpTop = (ViewGroup.MarginLayoutParams) top.getLayoutParams();
        		// With the banner hidden, the tab layout's margins are zeroed so it takes the
        		// freed space.
        		mlpTop.setMargins(0, 0, 0, 0);
        	}
        }
        else if (application.getNonMarketCode() == 2)
        {
        	banner.setVisibility(View.GONE);
        	
        	ViewGroup.MarginLayoutParams mlpTop = (ViewGroup.MarginLayoutParams) top.getLayoutParams();
    		mlpTop.setMargins(0, 0, 0, 0);
        }
        else if ((Build.VERSION.SDK_INT > 8) && (current_PaidFlag == false) && (banner.getVisibility() == View.GONE))
    	{
        	//present ads
        	try
        	{
        		Log.d("V1","creating ad");
    			banner.addView(adView);
    			AdRequest adRequest = new AdRequest.Builder().build();
    			
    			adView.setAdListener(new AdListener() {
    				@Override
    				public void onAdLoaded() {
    					// The listener runs later, so it re-reads the views and the paid flag: if
    					// the user paid or the code changed to 2 in the meantime, the loaded ad
    					// stays hidden.
    					banner =  (RelativeLayout) findViewById(R.id.banner_layout);
    			    	top = (LinearLayout) findViewById(R.id.tab_layout);
    			    	
    			    	app_preferences = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
    			    	current_PaidFlag = app_preferences.getBoolean("PaidFlag", false);
    			    	
    			        if ((banner.getVisibility()==View.GONE) && (!current_PaidFlag) && (application.getNonMarketCode() != 2))
    			        {
    			        	
    			        	banner.setVisibility(View.VISIBLE);
    			        }
    				}
    			});
    			
    			if (!Utils.isProApp(this))
    			{
    				adView.loadAd(adRequest);
    			}
    			
        	} catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        	  				
    	}
     	else if ((current_PaidFlag == true))
    	{
     		//remove ads
     		if ((banner.getVisibility()==View.VISIBLE))
     		{
	     		banner.setVisibility(View.GONE);
	     		
	     		ViewGroup.MarginLayoutParams mlpTop = (ViewGroup.MarginLayoutParams) top.getLayoutParams();
	     		mlpTop.setMargins(0, 0, 0, 0);
     		}
     	
    	}
    }
    
    /**
     * Entry point for both the capture menu item and the title capture icon. With camera, audio
     * and storage write access it opens the capture screen for the saved mode, or on camera-less
     * devices an importer or a chooser dialog; without them it requests permissions, and
     * onRequestPermissionsResult calls this method again once they are granted.
     */
    public void captureVideo ()
    {
		if (((RuntimePermissionUtil.checkPermission(this, Manifest.permission.CAMERA)
		&& StorageManager.canWriteToStorage(this))
		&& RuntimePermissionUtil.checkPermission(this, Manifest.permission.RECORD_AUDIO)))
		{
			if (!StorageManager.canWriteToStorage(this))
			{
				// Offers to switch to internal storage by setting UseInternal; the user must start
				// capture again afterwards, as the method returns either way.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.write_error_title));
				builder.setMessage(getString(R.string.write_error_body));
				builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.setPositiveButton(getString(R.string.write_error_use_internal), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int id) {
						editor.putBoolean("UseInternal", true);
						editor.commit();
					}
				});

				AlertDialog dialog = builder.create();
				try
				{
					// A dialog shown on a finishing activity can throw, so the show is skipped
					// then and any exception swallowed.
					if(!this.isFinishing())
					{
						dialog.show();
					}
				} catch (Exception e){}


				return;
			}
			
    		String sonymode = "1";
    		
            app_preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // sonymode codes: "1" built-in capture or import, "2" Sony camera, "3" GoPro; a stored
            // "0" is treated as "1".
            sonymode = app_preferences.getString("sonymode", "1");
    		
    		if (sonymode.equals("0"))
    		{
    			sonymode = "1";

    		}
    		
    		if (!application.getStorageMountedFlag())
    		{
    			Toast.makeText(getApplicationContext(), getString(R.string.unmount), Toast.LENGTH_LONG).show();
    		}
    		else
    		{
    			PackageManager mgr = this.getPackageManager();
    			
    			//check for any camera, otherwise fall back to a front camera (not on NOOK devices)
    			boolean hasCamera = mgr.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    			
    			if (!hasCamera)
    			{
    				// With no camera of any kind reported, a front camera still counts, except on
    				// NOOK products.
    				hasCamera = mgr.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) && !Build.PRODUCT.contains("NOOK");
    			}
    			
    			if (hasCamera)
    			{
		        	// With a camera present the saved mode opens its screen directly, without a
		        	// chooser; any value other than "2" or "3" opens the built-in capture screen.
		        	if (sonymode.equals("2"))
		    		{
		        		Intent intent = new Intent(this, SonyConnectCamera_New.class);
		        		startActivity(intent);
		    		}
		        	else if (sonymode.equals("3"))
		    		{
		        		Intent intent = new Intent(this, GoProConnectActivity.class);
		        		startActivity(intent);
		    		}
		        	else
		        	{
		    			Intent intent = new Intent(this, CaptureVideo4.class);
		    			startActivity(intent);
		        	}
		        	
		        	CharSequence[] sonymodes;
		        	
		        	if (sonymode.equals("1"))
		    		{
		        		sonymodes = new CharSequence[]{getString(R.string.capture), getString(R.string.importer)};
		    		}
		        	else
		        	{
		        		sonymodes  = new CharSequence[]{getString(R.string.v1_capture), getString(R.string.sony_capture), getString(R.string.gopro_capture)};
		        	}
    			}
    			else
    			{
    				if (sonymode.equals("1"))
		    		{
    					// The baseball app lets only paid users import; others are sent to the
    					// upgrade screen.
    					if (Utils.isBaseballApp(this))
    					{ 
    						if (current_PaidFlag)
    						{
    							Intent intent = new Intent(this, V1Importer.class);
        		        		startActivity(intent);
    						}
    						else
    						{
    							Intent intent = new Intent(this, UpgradeActivity.class);
        		        		startActivity(intent);
    						}
    					}
    					else
    					{
	    					Intent intent = new Intent(this, V1Importer.class);
    		        		startActivity(intent);
    					}
		    		}
    				else
		        	{
    					// A saved mode of "2" or "3" on a camera-less device shows a chooser whose
    					// three rows match the modes by index: row 0 import, row 1 Sony, row 2
    					// GoPro.
    					CharSequence[] sonymodes  = new CharSequence[]{getString(R.string.v1_import), getString(R.string.sony_capture), getString(R.string.gopro_capture)};
    					
    					AlertDialog.Builder builder = new AlertDialog.Builder(this);
    					builder.setTitle(getString(R.string.capture_method));
    					final Context context = this;
    					builder.setPositiveButton(getString(R.string.always), new DialogInterface.OnClickListener() {
    					       public void onClick(DialogInterface dialog, int id) {
    					    	   Intent intent = null;
    					    	   editor = app_preferences.edit();
    					    	   // Stores row index plus one, so rows 0, 1, 2 become modes "1",
    					    	   // "2", "3". Example: choosing Sony (row 1) with Always saves
    					    	   // "2".
    					    	   editor.putString("sonymode", "" + (selectedSelection + 1));
    					    	   editor.commit();
    					    	   
    					    	   if (selectedSelection == 1)
    					    	   {
    					    		   intent = new Intent(BaseActivity.this, SonyConnectCamera_New.class);
    					    		   intent.putExtra("whichOne", 0);
    					    	   }
    					    	   else if (selectedSelection == 2)
    					    	   {
    					    		   intent = new Intent(BaseActivity.this, GoProConnectActivity.class);
    					    		   intent.putExtra("whichOne", 0);
    					    	   }
    					    	   else
    					    	   {
    					        		if (Utils.isBaseballApp(context))
    									{ 
    					        			if (current_PaidFlag)
    			    						{
    			    							intent = new Intent(BaseActivity.this, V1Importer.class);
    			    						}
    			    						else
    			    						{
    			    							intent = new Intent(BaseActivity.this, UpgradeActivity.class);
    			    						}
    									}
    									else
    									{
    										intent = new Intent(BaseActivity.this, V1Importer.class);
    									}
    					    	   }
    					    	   startActivity(intent);
    					           dialog.cancel();	  
    					       }
    					});
    					builder.setNegativeButton(getString(R.string.just_once), new DialogInterface.OnClickListener() {
    					       public void onClick(DialogInterface dialog, int id) {
    					    	   Intent intent = null;
    					    	   // Same routing as Always, but nothing is saved, so the chooser
    					    	   // appears again on the next capture.
    					    	   if (selectedSelection == 1)
    					    	   {
    					    		   intent = new Intent(BaseActivity.this, SonyConnectCamera_New.class);
    					    		   intent.putExtra("whichOne", 0);
    					    	   }
    					    	   else if (selectedSelection == 2)
    					    	   {
    					    		   intent = new Intent(BaseActivity.this, GoProConnectActivity.class);
    					    		   intent.putExtra("whichOne", 0);
    					    	   }
    					    	   else
    					    	   {
    					        		if (Utils.isBaseballApp(context))
    									{ 
    					        			if (current_PaidFlag)
    			    						{
    			    							intent = new Intent(BaseActivity.this, V1Importer.class);
    			    						}
    			    						else
    			    						{
    			    							intent = new Intent(BaseActivity.this, UpgradeActivity.class);
    			    							// The upgrade screen is started here and intent is
    			    							// nulled so the shared start below doesn't launch a
    			    							// second screen.
    			    							startActivity(intent);
    			    							intent = null;
    			    						}
    									}
    									else
    									{
    										intent = new Intent(BaseActivity.this, V1Importer.class);
    									}
    					    	   }
    					    	   if (intent != null)
    					    	   {
    					    		   startActivity(intent);
    					    	   }
    					           dialog.cancel();
    					       }
    					});
    					// selectedSelection starts as the preselected row and is updated on each
    					// tap; it stays a field, so a later dialog in the same activity preselects
    					// the last choice.
    					builder.setSingleChoiceItems(sonymodes, selectedSelection, new DialogInterface.OnClickListener() {
    					    public void onClick(DialogInterface dialog, int item) {
    					    	selectedSelection = item;
    					    }
    					});
    	    	    	AlertDialog alert = builder.create();
    	    	    	try
    	    	    	{
	    	    	    	if(!this.isFinishing())
	    	    	    	{
	    	    	    		alert.show();
	    	    	    	}
    	    	    	} catch (Exception e){}
		        	}
    			}
    		}
		}
		else
		{
			// Under scoped storage no write permission is requested, so the request holds two
			// permissions instead of three; both use request code 103.
			if (StorageManager.usingScopedStorage())
			{
				String[] permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
				RuntimePermissionUtil.requestPermission(this, permissions, 103);
			}
			else
			{
				String[] permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO };
				RuntimePermissionUtil.requestPermission(this, permissions, 103);
			}
		}
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only code 103 is handled here, matching the request made in captureVideo and in the
		// rationale dialog below.
		if (requestCode == 103) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED
					&& (grantResults.length < 3 || grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
				captureVideo();
			} else {
				// When the system would show a rationale for none of the three permissions, the
				// user chose "don't ask again", so only the app's settings page can grant them.
				if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						&& !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
						&& !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {

					// Permission denied with checking "Do not ask again".
					RuntimePermissionUtil.showSettingsMessage(this, getString(R.string.permission_rationale_settings_message), (di, i) -> {
						if(i == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivity(intent);
						}
					});
				} else {
					// Otherwise the rationale is shown and, on a positive answer, all three
					// permissions are requested again under code 103.
					RuntimePermissionUtil.showRationaleMessage(this, getString(R.string.permission_rationale_message), (di, i) -> {
						if(i == DialogInterface.BUTTON_POSITIVE) {
							RuntimePermissionUtil.requestPermission(this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
									103);
						}
					});
				}

			}
			return;
		}
	}

	
    @Override
	protected void onPause() {
    	super.onPause();
    	
    	// Pauses ad refreshing while the screen is not in front; onResume resumes it.
    	if (adView != null)
    	{
    		adView.pause();
    	}
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try

		{

			// Throws if the receiver was never registered, for example when the activity is
			// destroyed before its first resume; that case is ignored.
			this.unregisterReceiver(mKillReceiver);
		}

		catch (Exception e)

		{

			// already unregistered

		}

		 try

	        {

	               // Layouts without a RootView view make this throw, which is ignored.
	               unbindDrawables(findViewById(R.id.RootView));

	        } 

	        catch (Exception e)

	        {

	            

	        }
		 
			// Dismisses the stored dialog so it isn't left attached to a destroyed window.
			if (alert != null)
			{
				if (alert.isShowing())
				{
					alert.dismiss();
				}
			}
			
			if (adView != null)
			{
				// The ad view is emptied and destroyed so it releases its resources along with the
				// activity.
				adView.removeAllViews();
				adView.destroy();	

			}
			
	        System.gc();
	}
	
	protected Boolean userHasPlus = false;
	protected Boolean userHasPrem = false;
	protected Boolean userHasPaidFeatures = false;

	/**
	 * Turns a notification launch into the matching screen, chosen by the NotifyRedirect extra: 1
	 * and 3 download a video (3 marked Encoded), 2 previews a swing when a user is logged in, 4
	 * previews a swing from a content URI, 5 refreshes the locker.
	 */
	public void redirectFunction (Intent intent)
	{
		Bundle extras = intent.getExtras();
		
		if (extras != null)
		{
		
			// getInt returns 0 for a missing key, so thisType is never null here; 0 and other
			// unlisted values match no case and nothing starts.
			Integer thisType = extras.getInt("NotifyRedirect");
			
			if (thisType != null)
			{
				switch (thisType)
				{
					case 1:
						String downloadPath = extras.getString("Path");
						String downloadSwingID = extras.getString("SwingID");
						String downloadVideoDescription = extras.getString("Description");
						String downloadAcademyID = extras.getString("AcademyID");
						int downloadSwingType = extras.getInt("SwingType");
						
						Intent mIntent2 = new Intent(this, DownloadEncodedVideo.class);
						mIntent2.putExtra("Path", downloadPath);
						mIntent2.putExtra("SwingID", downloadSwingID);
						mIntent2.putExtra("Description", downloadVideoDescription);
						mIntent2.putExtra("AcademyID", downloadAcademyID);
						mIntent2.putExtra("SwingType", downloadSwingType);
						startActivity(mIntent2);
					break;
					case 2:
						app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
						// Both login preferences at "0" mean nobody is logged in, so the preview
						// is refused with a toast.
						if ((app_preferences.getString("LoggedInUser", "0").equals("0")) && (app_preferences.getString("LoggedInUser_ISA", "0").equals("0")))
						{
							Toast.makeText(this, getString(R.string.Notify1), Toast.LENGTH_LONG).show();
						}
						else
						{
							String thisSwingID = extras.getString("SwingID");
							String thisAcademyID = extras.getString("AcademyID");
							
							Intent mIntent = new Intent(this, PreviewActivity.class);
							mIntent.putExtra("SwingID", thisSwingID);
							mIntent.putExtra("AcademyID", thisAcademyID);
							
							mIntent.putExtra("ViewFeeder",0);
							startActivity(mIntent);
						}
					break;
					case 3:
						String url = extras.getString("Path");
						downloadSwingID = extras.getString("SwingID");
						downloadVideoDescription = extras.getString("Description");
						downloadAcademyID = extras.getString("AcademyID");
						downloadSwingType = extras.getInt("SwingType");
						
						mIntent2 = new Intent(this, DownloadEncodedVideo.class);
						mIntent2.putExtra("Path", url);
						mIntent2.putExtra("SwingID", downloadSwingID);
						mIntent2.putExtra("Description", downloadVideoDescription);
						mIntent2.putExtra("AcademyID", downloadAcademyID);
						mIntent2.putExtra("SwingType", downloadSwingType);
						mIntent2.putExtra("Encoded", "true");
						startActivity(mIntent2);
						
					break;
					case 4:
						//swing referenced by the intent data
						Uri swingUri = this.getIntent().getData();
						
						if (swingUri != null)
						{
							String swingID = swingUri.getLastPathSegment();

							// The last path segment must be a decimal integer; a value of zero or
							// below starts nothing.
							if (Integer.parseInt(swingID)>0)
							{
								CursorLoader cursorLoader = new CursorLoader(
							            this, 
							            Uri.parse("content://" + this.getPackageName() + ".library.db/fetch_swing/" + swingID), 
							            null, 
							            null, 
							            null, 
							            null);
							        
							    Cursor swingCursor = cursorLoader.loadInBackground();

							    // The preview opens only when the provider returns a row; the
							    // cursor is closed on both outcomes.
							    if (swingCursor.getCount() >0)
							    {
							    	Intent previewIntent = new Intent(this, PreviewActivity.class);
							    	previewIntent.putExtra("SwingID", swingCursor.getString(swingCursor.getColumnIndexOrThrow("SwingID")));
							    	previewIntent.putExtra("AcademyID", swingCursor.getString(swingCursor.getColumnIndexOrThrow("AcademyID")));
							    	previewIntent.putExtra("ViewFeeder", 2);
							    	startActivity(previewIntent);
							    }
							    swingCursor.close();
							}
						}
					break;
					case 5:
						String thisRefresh = extras.getString("Refresh");
						Intent mIntent = new Intent(this, LockerActivity.class);
						mIntent.putExtra("Refresh", thisRefresh);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// The data URI carries the elapsed time, so each launch intent has
						// different data than any earlier one.
						mIntent.setData(Uri.parse("foobar://" +SystemClock.elapsedRealtime()));
						startActivity(mIntent); 
					break;
				}
			}
		}
	}
	
    /**
     * Finishes the owning activity on any "kill" broadcast with type text/plain; that is how
     * navigation to the dashboard closes the screens above it.
     */
    private final class KillReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
			finish();
    	}
    }
    private Boolean fromDash =false;
    private KillReceiver mKillReceiver;

    /**
     * Works out the storage root from the generic directory, sums the sizes of its direct entries,
     * and records the result in preferences.
     */
    public void checkExternalSD ()
    {
    	Log.d("V1","checkExternalSD");
    	
    	application = (V1GolfLib) getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor tempEditor = prefs.edit();
        String tempPath = StorageManager.getGenericDirectory();
        String rootPath = "";
        
        if (tempPath.contains("external_sd"))
		{
			// Paths containing "external_sd" lose their last 12 characters, those containing
			// "sdcard-ext" their last 4; anything else falls back to /mnt/sdcard. Example: a
			// 30-character path containing "external_sd" keeps its first 18 characters.
			rootPath = tempPath.substring(0, tempPath.length()-12);
		}
		else if (tempPath.contains("sdcard-ext"))
		{
			rootPath = tempPath.substring(0, tempPath.length()-4);
		}
        else
        {
        	rootPath = "/mnt/sdcard";
        }
		
		File rootFile = new File(rootPath);
		
		if (rootFile.exists())
		{
			//get directory size
				long rootFileSize = 0;
				
				File[] thoseFiles = rootFile.listFiles();
				
				// An unreadable directory makes listFiles return null; nothing is recorded then.
				if(thoseFiles == null) return;
				
				for(File item : thoseFiles)
				{
					// Only the immediate entries are summed, not the contents of subfolders.
					rootFileSize = rootFileSize + item.length();
				}
			
			// More than 1000 bytes in the root sets UseInternal, so the app keeps its files in
			// internal storage.
			if (rootFileSize>1000)
			{
				//the directory isn't empty, use internal storage
		        tempEditor.putBoolean("UseInternal",  true);	
			}
			
			// Set whenever the root exists, so createV1Directory does not run this check again on
			// later launches.
			tempEditor.putBoolean("external_sd", true);
	        tempEditor.commit();
		}
    }

	/**
	 * Makes sure the app folder exists. Creating it for the first time also resets the sync hashes
	 * and the logged-in users and, outside scoped storage, clears all local records.
	 */
	public void createV1Directory ()
	{
		application = (V1GolfLib) getApplication();
		int hasInternalCode = application.getHasInternalCode();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor tempEditor = prefs.edit();
		
		Boolean external_sd = prefs.getBoolean("external_sd", false);
		
		// Internal codes 1 and 2, or a check that has already run, skip the external card probe.
		if ((hasInternalCode != 1) && (hasInternalCode != 2) && (!external_sd))
		{
			checkExternalSD();
		}
		
		Boolean nonRemovableFlag = application.getNonRemovableFlag();
		
		 File v1gFolder = new File(StorageManager.getGenericDirectory());
		 
		 Log.d("V1","does screenshot directory exist? " + v1gFolder.exists());
		 
		 if (!v1gFolder.exists())
		 {
			 // The folder is only created when external storage is mounted or the storage is
			 // marked non-removable.
			 if (Environment.getExternalStorageState().equals("mounted") || nonRemovableFlag)
	    	 {
				 Log.d("V1","trying to create v1 directory - " + v1gFolder.getPath());
				 
				 Boolean result =  v1gFolder.mkdirs();
				 Log.d("V1","creation success? " + result);
		         
		         // These preferences are committed even if mkdirs returned false, so the user is
		         // logged out and the hashes reset either way.
		         tempEditor.putInt("lockerHash", 0);
		         tempEditor.putInt("modelsDrillsHash", 0);
		         tempEditor.putInt("tipsHash", 0);

		         tempEditor.putString("LoggedInUser", "0");
		         tempEditor.putString("LoggedInUser_ISA", "0");
		         tempEditor.commit();
		         
		         // The local capture, model/drill, swing and queue records are dropped outside
		         // scoped storage, since the folder they point to was missing.
		         if (!StorageManager.usingScopedStorage()) {
					 //delete all local items
					 ContentResolver resolver = getContentResolver();
					 resolver.delete(Uri.parse("content://"+getPackageName()+".library.db/delete_all_capimp/"), null, null);
					 resolver.delete(Uri.parse("content://"+getPackageName()+".library.db/delete_all_modeldrill/"), null, null);
					 resolver.delete(Uri.parse("content://"+getPackageName()+".library.db/delete_all_swing/"), null, null);
					 resolver.delete(Uri.parse("content://"+getPackageName()+".library.db/delete_all_queue/"), null, null);
				 }
	    	 }
		 }
	}
	
	/**
	 * Writes an empty .nomedia file, which tells the Android media scanner not to index the app
	 * folder; an existing file is left alone.
	 */
	public void createNoMedia ()
	{
		application = (V1GolfLib) getApplication();
		Boolean nonRemovableFlag = application.getNonRemovableFlag();
		
		File v1gPath = new File(StorageManager.getProperFilePath(".nomedia"));

		if ((!v1gPath.exists()) && (Environment.getExternalStorageState().equals("mounted") || (nonRemovableFlag)))
		{
			 
			 try {
				FileWriter v1g = new FileWriter(StorageManager.getProperFilePath(".nomedia"));
				v1g.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes two small HTML pages, each showing one image (screenshot.jpg or key_frames.jpg)
	 * centred at 480 by 800; each page is written only when its file is missing and storage is
	 * mounted or non-removable.
	 */
	public void createScreenshotHTML ()
	{
		application = (V1GolfLib) getApplication();
		Boolean nonRemovableFlag = application.getNonRemovableFlag();
		
		File v1gPath = new File(StorageManager.getProperFilePath("screenshot.html"));
		File v1gPath2 = new File (StorageManager.getProperFilePath("key_frames.html"));
		
		if ((!v1gPath.exists()) && (Environment.getExternalStorageState().equals("mounted") || (nonRemovableFlag)))
		{
			 FileWriter v1g;
			
			 try {
				// The screenshot page is written to the generic directory path plus file name,
				// while its existence test above uses getProperFilePath.
				v1g = new FileWriter(StorageManager.getGenericDirectory(this) + "screenshot.html");
				v1g.write("<p align=\"center\"><img height=\"800\" width=\"480\" src=\""+ StorageManager.getProperFilePath("screenshot.jpg") + "\"></p>");
				v1g.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		if ((!v1gPath2.exists()) && (Environment.getExternalStorageState().equals("mounted") || (nonRemovableFlag)))
		{
			FileWriter v1g;
			
			try {
				v1g = new FileWriter(StorageManager.getProperFilePath("key_frames.html"));
				v1g.write("<p align=\"center\"><img height=\"800\" width=\"480\" src=\""+ StorageManager.getProperFilePath("key_frames.jpg") + "\"></p>");
				v1g.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Returns 0 when the computed width exceeds the height and 90 otherwise, after swapping the
	 * display's width and height for 90 and 270 degree rotations. Example: a display reporting
	 * 1080 by 1920 at ROTATION_90 gives width 1920 and height 1080, so 0.
	 */
	public static int getDisplayRotation(Activity context)
	{
		Display display = context.getWindowManager().getDefaultDisplay();
		int rotation = 0;
		
		// Below API 8 getOrientation is used, as getRotation needs API 8.
		if (Build.VERSION.SDK_INT < 8)
		{
			rotation = context.getWindowManager().getDefaultDisplay().getOrientation();
		}
		else
		{
			rotation = context.getWindowManager().getDefaultDisplay().getRotation();
		}
		
		int width = 0;
		int height = 0;
		
		// A rotation value outside the four cases leaves width and height at 0, which returns 90.
		switch (rotation)
		{
			case Surface.ROTATION_0:
				width = display.getWidth();
				height = display.getHeight();
			break;
		      
			case Surface.ROTATION_90:
				width = display.getHeight();
				height = display.getWidth();
			break;
			 
			case Surface.ROTATION_180:
				width = display.getWidth();
				height = display.getHeight();
			break;
		      
			case Surface.ROTATION_270:
				width = display.getHeight();
				height = display.getWidth();
			break;
		}
		
		if (width > height)
		{
			return 0;
		}
		else
		{
			return 90;
		}
	}
    
    Display display;
    MenuItem menuItem;
    MenuItem menuItem2;
    RelativeLayout banner;
    LinearLayout top;
    Menu menu;
	/**
	 * Null until bannerLayoutUpdate or its ad listener reads the PaidFlag preference.
	 */
	Boolean current_PaidFlag;
    SharedPreferences app_preferences = null;
    /**
     * The application object, cast to V1GolfLib; several methods fetch it again before use.
     */
    private V1GolfLib application;
    /**
     * Created in onPostCreate; the storage dialog writes through it, and the capture chooser
     * replaces it with a fresh editor.
     */
    SharedPreferences.Editor editor;
    /**
     * Logged-in user values from preferences, where "0" means nobody is logged in; loaded in
     * onPostCreate.
     */
    String Login_String = "0";
    String Login_String2 = "0";
    /**
     * Row index in the capture chooser, 0 to 2.
     */
    private int selectedSelection = 0;
    AlertDialog alert;
    AdView adView = null;
    Boolean hasInternets = true;
    /**
     * Reports true for any context without checking the network; the live check is done by
     * ActiveConnectionTask.
     */
    public boolean hasActiveInternetConnection(Context context) {		

		return true;
    }
    
    /**
     * Network check run off the UI thread: the connectivity state decides first, then an HTTPS
     * request to the host stored under "probe_host" must answer 200.
     */
    private class ActiveConnectionTask extends AsyncTask<String, Boolean, Boolean> {

		@Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... args) {
    		// This local result shadows the activity field of the same name; the field is not
    		// changed here.
    		Boolean hasInternets = checkInternetConnection();
    		
    		if (hasInternets)
    		{
    			try
    			{
    				HttpURLConnection urlc = (HttpURLConnection) (new URL("https://" + PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).getString("probe_host", "203.0.113.10")).openConnection());		
        			urlc.setRequestProperty("User-Agent", "Test");		
        			urlc.setRequestProperty("Connection", "close");		
        			// Only the connect step is limited to 3 seconds; any exception, including a
        			// timeout, counts as offline.
        			urlc.setConnectTimeout(3000); // Timeout 3 seconds.		
        			urlc.connect();
        			
        			hasInternets = (urlc.getResponseCode() == 200);
		
    			}
    			catch (Exception e)
    			{
    				hasInternets = false;
    			}
    		}
    		Log.d("V1","has internets = " + hasInternets);
    		return hasInternets;

        }
    }
    
    public boolean checkInternetConnection() {	
        	try
        	{
        	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        	    // Connected means active network info exists and reports both available and
        	    // connected.
        	    if ((cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected())) {
        	    	return true;
        	    } else if (cm.getActiveNetworkInfo() == null) {	    	
        	    	return true; // we don't know
        	    }
        	} catch (Exception e)
        	{
        		
        	}

    		// Reached when network info exists but is not connected, or when reading it threw.
    		return false;
    }
    
    @Override
	public boolean onTrackballEvent(final MotionEvent event) {
    	//consumes all trackball events
    	return true;
    }

	@Override
	public void onClick(View v) {
		
		// The title capture icon starts capture, the title icon opens the options menu; other
		// views are ignored.
		if (v.getId() == R.id.title_capture)
		{
			captureVideo ();
		}
		else if (v.getId() == R.id.title_icon)
		{
			this.openOptionsMenu();
		}
	}

	@Override
	public boolean onLongClick(View v) {    	

		// Long press is registered only on the capture icon in onPostCreate and shows a hint
		// toast.
		Toast.makeText(getApplicationContext(), this.getString(R.string.dash_capture), Toast.LENGTH_SHORT).show();
		
		return true;
	}

	/**
	 * Rebuilds item 3 after the menu exists, so it needs onCreateOptionsMenu to have run; a null
	 * menu throws, and the exception is caught and printed.
	 */
	public void fixMenu() {

	    try {
			if ((Build.VERSION.SDK_INT >= 11) && !this.getLocalClassName().contains("library.V1GALogin") && !this.getLocalClassName().contains("library.V1GAJoin") && !this.getLocalClassName().contains("library.V1GAContactMe"))
			{
				// Removing before adding keeps a single item with id 3 instead of a duplicate.
				menu.removeItem(3);
				menuItem = menu.add(0,3,0," " + getString(R.string.capture) + " / "+ getString(R.string.importer));
				menuItem.setIcon(R.drawable.new_capture_128_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				
				if (Utils.isProApp(this))
				{
					// The pro app replaces the capture item with an inbox item under the same id
					// 3, so selecting it still reaches the case 3 branch in onOptionsItemSelected.
					menu.removeItem(3);
					menuItem2 = menu.add(0,3,0," " + getString(R.string.v1pro_inbox));
					menuItem2.setIcon(R.drawable.new_inbox_small_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
			}
		} 
	    catch (Exception e)
	    {
			e.printStackTrace();
		}
	}
}
