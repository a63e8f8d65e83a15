/*
 * Shared base for the app's list screens. It sets up the action bar, the title-bar icons and the
 * options menu, lays out an ad or student banner, and sends the user to capture, import,
 * notification targets or app exit. onPostCreate loads the preferences, the editor and the
 * application object into fields that captureVideo, exit and bannerLayoutUpdate read later, so
 * those calls need onPostCreate to have run first. Screens close one another with a "kill"
 * broadcast of type text/plain: each instance registers a KillReceiver on its first resume and
 * finishes when one arrives, and the menu, up and back handlers send that broadcast after starting
 * the Dashboard. Per-screen behaviour comes from substring checks on getLocalClassName.
 */
package com.v1.v1golf2.library;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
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
import com.v1.v1golf2.library.util.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

public class BaseListActivity extends ListActivity {
	
	/**
	 * Registered once, on the first onResume, and kept through pauses until onDestroy, so a paused
	 * instance still finishes when a "kill" broadcast arrives.
	 */
	private KillReceiver mKillReceiver;
	SharedPreferences app_preferences = null;
	AlertDialog alert;
	/**
	 * User ids read in onPostCreate; "0" is the default when the preference is absent.
	 */
	String Login_String = "0";
	String Login_String2 = "0";
	Menu menu;
	MenuItem menuItem;
	MenuItem menuItem2;
	SharedPreferences.Editor editor;
	private V1GolfLib application;
	/**
	 * Row picked in the capture-method choosers. It is kept on the instance, so a later chooser
	 * opens with the previous pick preselected, and the "Always" handlers save it plus one as
	 * sonymode.
	 */
	private int selectedSelection = 0;
	AdView adView = null;
	/**
	 * Set from the launching intent's fromDash extra; onBackPressed uses it to decide whether to
	 * reopen the Dashboard.
	 */
	private Boolean fromDash =false;
	RelativeLayout banner;
	LinearLayout top;
	Boolean current_PaidFlag;
	Display display;
	/**
	 * Result of the last hasActiveInternetConnection probe; starts true.
	 */
	Boolean hasInternets = true;

	public void setFromDash(Boolean fromDash) {
		this.fromDash = fromDash;
	}

	public Boolean getFromDash() {
		return fromDash;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();

		// Bundle.getBoolean yields false when the key is absent, so an intent that has other
		// extras but no fromDash sets the flag to false.
		if (extras != null) 
		{ 
			setFromDash(extras.getBoolean("fromDash"));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The null check stops a later resume from registering a second receiver for the same
		// instance.
		if( mKillReceiver == null ) 
		{
			mKillReceiver = new KillReceiver();
			// Only broadcasts with action "kill" and MIME type text/plain match this filter, which
			// is why every sender in this class sets that type.
			IntentFilter filter = IntentFilter.create( "kill", "text/plain" );
			registerReceiver( mKillReceiver, filter );
		}
		
		// adView exists only after bannerLayoutUpdate has run; from then on it is paused and
		// resumed with the activity.
		if (adView != null) { adView.resume(); }

	};
	
	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) { adView.pause(); }
	};
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Kept for captureVideo and exit, which read application without setting it themselves.
		application = ((V1GolfLib)getApplication());

		app_preferences =  PreferenceManager.getDefaultSharedPreferences(this);
		// This editor is also used by the write-error dialog in captureVideo, so that dialog
		// relies on this step having run.
		editor = app_preferences.edit(); 
		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
		
		// From API 11 the action bar takes the place of the layout's own top_menu, so that view is
		// hidden when the layout has one.
		if (Build.VERSION.SDK_INT >= 11){

			View removeTheMenu = this.findViewById(R.id.top_menu);
			if (removeTheMenu != null)
				removeTheMenu.setVisibility(View.GONE);

			ActionBar bar = getActionBar();			   		    
			if (bar != null){

				bar.setDisplayUseLogoEnabled(true);

				// Dashboard and SplashScreen get no up arrow; on other screens a tap on it arrives
				// as android.R.id.home in onOptionsItemSelected.
				if (!getLocalClassName().contains("library.Dashboard") && !getLocalClassName().contains("library.SplashScreen")){
					bar.setDisplayHomeAsUpEnabled(true);
				}


			}

		}
		
		try
		{
			// A layout without title_icon gives null here and gets no listener; the try absorbs a
			// cast failure if the id names some other view type.
			ImageView v = (ImageView) findViewById(R.id.title_icon);

			if (v != null)
			{
				v.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						openOptionsMenu();
					}
				});
			}
		} catch (Exception e) { }





		try
		{
			ImageView t = (ImageView) findViewById(R.id.title_capture);

			if (t != null)
			{
				t.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						captureVideo(v);
					}
				});
				// A long press only shows the capture label as a toast; returning true consumes
				// the press, so no click follows it.
				t.setOnLongClickListener(new View.OnLongClickListener() 
				{
					@Override
					public boolean onLongClick(View v) {
						Toast.makeText(getApplicationContext(), getString(R.string.dash_capture), Toast.LENGTH_SHORT).show();

						return true;
					}
				});	    		
			}
		} catch (Exception e) { }




		
	};
	





	/**
	 * Walks the tree depth first and clears each background drawable's callback. Each group is
	 * emptied only after its children have been visited, because removing the children first would
	 * leave the loop nothing to reach.
	 */
	protected void unbindDrawables(View view)
	{
		if( view.getBackground() != null )
			view.getBackground().setCallback( null );
		if( view instanceof ViewGroup ) {
			for( int i = 0; i < ((ViewGroup) view).getChildCount(); i++ )
				unbindDrawables( ((ViewGroup) view).getChildAt(i) );
			((ViewGroup) view).removeAllViews();
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		this.menu = menu;
		
		if(!getLocalClassName().contains("library.SplashScreen")){
			if(!getLocalClassName().contains("library.V1GALogin")){
				if(!getLocalClassName().contains("library.V1GAJoin")){

					menu.add(0, 0, 0, R.string.settings).setIcon(R.drawable.ic_menu_preferences);

					// The Dashboard gets Quit (id 2) in place of Home (id 1).
					if(!getLocalClassName().contains("library.Dashboard")){
						menu.add(0, 1, 0, R.string.home).setIcon(R.drawable.ic_menu_home);
					}

					if(getLocalClassName().contains("library.Dashboard")){
						menu.add(0, 2, 0, R.string.quit_button).setIcon(R.drawable.ic_menu_close_clear_cancel);
					}

					// Added only from API 11, where setShowAsAction exists, and left out on
					// YouTubeDownloader and Dashboard screens.
					if (Build.VERSION.SDK_INT >= 11){
						if(!getLocalClassName().contains("library.YouTubeDownloader")){
							if(!getLocalClassName().contains("library.Dashboard")){
								if(!getLocalClassName().contains("library.V1GALogin")){
									menuItem = menu.add(0, 3, 0, " " + getString(R.string.capture) + " / " + getString(R.string.importer));
									menuItem.setIcon(R.drawable.new_capture_128_white).setShowAsAction(5);
								}
							}
						}
					}

				}
			}
		}
		
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Set again here because the Quit case calls exit, which uses application.backupDatabase.
		application = ((V1GolfLib)getApplication());

		switch (item.getItemId()) {
		case 0: //Settings
			Intent settings = new Intent(this, ApplicationSettings.class);

			// When leaving from the Dashboard, the kill broadcast goes out before the settings
			// screen starts. It finishes the Dashboard and any other open screen of this base, and
			// the settings intent is marked fromDash.
			if(getLocalClassName().contains("library.Dashboard")){
				// Send signal to finish self
				Intent i = new Intent( "kill" );
				i.setType("text/plain");
				sendBroadcast(i);

				settings.putExtra("fromDash", true);
			}

			startActivity(settings);
			overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
			

			break;
		case 1: //Go Home		      

			// Home starts the Dashboard, then broadcasts kill so this screen and the other open
			// screens of this base finish.
			Intent dash = new Intent(this, Dashboard.class);
			dash.addFlags(603979776);
			startActivity(dash);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

			// Send signal to finish self
			Intent i = new Intent( "kill" );
			i.setType("text/plain");
			sendBroadcast(i);    

			break;
		case 2: //Quit
			// exit may refuse to quit while downloads are queued; either way the item is reported
			// as handled.
			exit();
			return true;
		case 3: //Capture / import
			captureVideo(null);
			return true;
		case android.R.id.home:
			// Hide the keyboard
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// Pressing up on the Dashboard itself does nothing beyond hiding the keyboard.
			if(!getLocalClassName().contains("library.Dashboard")){
				Intent i2 = new Intent(this, Dashboard.class);
				i2.addFlags(603979776);
				startActivity(i2);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

				// Send signal to finish self
				Intent kill = new Intent( "kill" );
				kill.setType("text/plain");
				sendBroadcast(kill);       
			}

			break;
		}

		// Every id, including ones not listed above, is reported as handled here.
		return true;
	}

	@Override
	public void onBackPressed() {

		// Hide the keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		super.onBackPressed();
		String currentPage = getLocalClassName();

		if (currentPage != null){

			if(getLocalClassName().contains("library.Dashboard") || currentPage.contains("library.CaptureAudio2")){
				//Nothing to do so go ahead.
				super.onBackPressed();
			}else{

				// A Dashboard is started only when this screen was opened from it and no Dashboard
				// instance is open now; a kill broadcast then follows. In every other case back is
				// passed to the default handling.
				if (!Dashboard.mainActivityIsOpen() && getFromDash()){
					Log.d("V1", "killing stuff 1");
					//Open Dash
					Intent i = new Intent(this, Dashboard.class);
					i.addFlags(603979776);
					startActivity(i);

					// Send signal to finish self and any other activities started from this one
					Intent i2 = new Intent( "kill" );
					i2.setType("text/plain");
					sendBroadcast(i2);
				}else{
					super.onBackPressed();
				}
			}
		}else{
			super.onBackPressed();
		}

		// Applied on every path, after the back navigation has been started.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Backs up the database, then counts the rows returned by the count_downloading_video query.
	 * loadInBackground is called directly, so the query runs on the calling thread. A count above
	 * zero only shows a toast and leaves the app running; a count of zero, or a null cursor,
	 * clears state and ends the process.
	 */
	private void exit(){        

		application.backupDatabase();

		//check downloading queue
		int number = 0;
		Uri queueURI = Uri.parse("content://" + getPackageName() + ".library.db/count_downloading_video");
		CursorLoader loader = new CursorLoader(this, queueURI, null, null, null, null);
		Cursor cursor = loader.loadInBackground();

		if (cursor != null)
		{
			number = cursor.getCount();
			cursor.close();
		}

		if (number > 0)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.cant_exit_downloading), Toast.LENGTH_LONG).show();
		}else{
			SharedPreferences app_preferences =
					PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = app_preferences.edit();

			// Only below API 8 is the notification counter reset and NotifyingService stopped.
			if (Build.VERSION.SDK_INT < 8){
				editor.putInt("currentNotifications", 0);
				stopService(new Intent(this, NotifyingService.class));
			}

			// commit writes synchronously, so the cleared values are stored before the process is
			// killed a few steps later.
			editor.putString("Compare_FirstSwing", "");
			editor.commit();

			//Clear warmup receive queue 
			Uri warmups_remove = Uri.parse("content://" + getPackageName() + ".library.db/delete_all_queue/");
			getContentResolver().delete(warmups_remove, null, null);

			//Close out
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}
	
	/**
	 * Takes the current adView out of the banner and hides the banner. Before the first
	 * bannerLayoutUpdate adView is null and nothing happens.
	 */
	public void removeAd(){
		if (adView != null){
			banner.removeView(adView);						
			banner.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the banner on every call. Any earlier ad is removed, a new AdView is created, and
	 * one of four branches picks what banner_layout shows. The layout must contain banner_layout;
	 * the non-market and paid branches also change tab_layout's margins.
	 */
	public void bannerLayoutUpdate(){
		
		app_preferences =  PreferenceManager.getDefaultSharedPreferences(this);
		banner = (RelativeLayout) findViewById(R.id.banner_layout);
		top = (LinearLayout) findViewById(R.id.tab_layout);
		current_PaidFlag = app_preferences.getBoolean("PaidFlag", false);
		display = getWindowManager().getDefaultDisplay();
		application = ((V1GolfLib)getApplication());
		
		// Runs while adView still refers to the previous ad, before it is replaced below.
		removeAd();

		// Create the adView
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		
		// On Kindle Fire a fixed ad size is chosen from the width in dp. For example, 1024 px at
		// density 2.0 gives 512 dp, which is at least 468 and below 728, so FULL_BANNER is used.
		if(V1GolfLib.isKindleFire()){
			DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
			display = getWindowManager().getDefaultDisplay();
			int dpWidth = (int) (display.getWidth() / displayMetrics.density);

			if(dpWidth < 468){
				//Large Banner
				adView.setAdSize(AdSize.LARGE_BANNER);
			}else if(dpWidth < 728){
				//Full Banner
				adView.setAdSize(AdSize.FULL_BANNER);
			}else{
				//Leaderboard
				adView.setAdSize(AdSize.LEADERBOARD);
			}
		}else{
			adView.setAdSize(AdSize.SMART_BANNER);
		}
		
		adView.setBackgroundColor(0);
				
		// The pro app shows no ad. The banner shows the current student's name, or it is hidden
		// and tab_layout's margins are set to zero.
		if(Utils.isProApp(BaseListActivity.this)){

			//Hide ads
			banner.removeAllViews();
			
			String currentStudent_Name = app_preferences.getString("currentStudent_Name", "");

			if (!currentStudent_Name.equals("")){

				TextView student = new TextView(this);
				student.setText(Html.fromHtml("<b>" + getString(R.string.current_student) + currentStudent_Name + "</b>"));

				// A banner with no tag gets 24 sp text; a tagged banner keeps the default size.
				if (banner.getTag() == null){
					student.setTextSize(24);
				}

				banner.addView(student);
				banner.setVisibility(View.VISIBLE);	
			}else{
				top = (LinearLayout) this.findViewById(R.id.tab_layout);

				banner.setVisibility(View.GONE);	
				if(top != null){
					MarginLayoutParams mlp = (MarginLayoutParams) top.getLayoutParams();
					mlp.setMargins(0, 0, 0, 0);
				}					
			}
			
		}else if(application.getNonMarketCode() == 2){

			banner.setVisibility(View.GONE);
			MarginLayoutParams mlp = (MarginLayoutParams) top.getLayoutParams();
			mlp.setMargins(0, 0, 0, 0);

		}else if (Build.VERSION.SDK_INT > 8 && !current_PaidFlag && banner.getVisibility() ==  View.GONE){
			try{

				banner.addView(adView);

				AdRequest adRequest = new AdRequest.Builder().build();
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						
						// The views and the paid flag are read again when the load completes, not
						// taken from when the request was made. All three checks must still pass
						// before the banner is shown.
						banner = (RelativeLayout) findViewById(R.id.banner_layout);
						top = (LinearLayout) findViewById(R.id.tab_layout);
						app_preferences =  PreferenceManager.getDefaultSharedPreferences(BaseListActivity.this);
						current_PaidFlag = app_preferences.getBoolean("PaidFlag", false);

						//Show ad
						if (banner.getVisibility() == View.GONE && !current_PaidFlag && application.getNonMarketCode() != 2){
							banner.setVisibility(View.VISIBLE);
						}
						
					}
				});
				adView.loadAd(adRequest);

			}catch (Exception e){
			}
		}else if (current_PaidFlag && banner.getVisibility() ==  View.VISIBLE){

			//Hide ad
			banner.setVisibility(View.GONE);	
			MarginLayoutParams mlp = (MarginLayoutParams) top.getLayoutParams();
			mlp.setMargins(0, 0, 0, 0);
			
		}
	}

	
	/**
	 * Sends the user to capture or import. If storage is not writable, a dialog offers to switch
	 * to internal storage; if storage is not mounted, a toast is shown. Otherwise the sonymode
	 * preference and the device's cameras decide between a direct launch and a chooser. It needs
	 * onPostCreate to have run, since it uses editor and application from fields.
	 */
	public void captureVideo(View v){

		if(!StorageManager.canWriteToStorage(BaseListActivity.this)){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.write_error_title));
			builder.setMessage(getString(R.string.write_error_body));

			builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();

				}
			});

			builder.setPositiveButton(getString(R.string.write_error_use_internal), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Only records the UseInternal choice; this handler starts no capture.
					editor.putBoolean("UseInternal", true);
					editor.commit();

				}
			});

			AlertDialog MyAlert = builder.create();        		
			try {
				if (!isFinishing())
					MyAlert.show();
			}
			catch (Exception e) {
			}

			
		}else{
			
			app_preferences =  PreferenceManager.getDefaultSharedPreferences(this);
			String sonyMode = app_preferences.getString("sonymode", "0");
			
			if (application.getStorageMountedFlag())
			{

				// In the test below, && binds tighter than ||. The import-only path runs when
				// there is no back camera and there is also no front camera on a product other
				// than NOOK, so a NOOK with only a front camera lands there.
				PackageManager pm = this.getPackageManager();	    		 

				// No usable camera on this device: offer import / external cameras only
				if (!(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) && !Build.PRODUCT.contains("NOOK"))){

					// sonymode "1" goes straight to V1Importer; any other value shows the V1
					// import / Sony / GoPro chooser.
					if(sonyMode.equals("1")){
						Intent i = new Intent(this, V1Importer.class);
						startActivity(i);
					}else{
						final CharSequence[] items = { getString(R.string.v1_import), getString(R.string.sony_capture), getString(R.string.gopro_capture) };

						AlertDialog.Builder importBuilder = new AlertDialog.Builder(this);
						importBuilder.setTitle(getString(R.string.capture_method));
						importBuilder.setPositiveButton(getString(R.string.always), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{

								Intent camera;
								editor = app_preferences.edit();
								// Saves the pick plus one as a string: row 0 saves "1", row 1
								// saves "2" and row 2 saves "3".
								editor.putString("sonymode",selectedSelection + 1 +"");
								editor.commit();	

								if(selectedSelection == 1){
									//Sony
									camera = new Intent(BaseListActivity.this, SonyConnectCamera_New.class);
									camera.putExtra("whichOne", 0);
								}else if(selectedSelection == 2){
									//GoPro
									camera = new Intent(BaseListActivity.this, GoProConnectActivity.class);
									camera.putExtra("whichOne", 0);
								}else{
									//V1, use native
									camera = new Intent(BaseListActivity.this, V1Importer.class);
								}

								startActivity(camera);
								dialog.cancel();

							}
						});
						importBuilder.setNegativeButton(getString(R.string.just_once), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{

								Intent camera;
								if(selectedSelection == 1){
									//Sony
									camera = new Intent(BaseListActivity.this, SonyConnectCamera_New.class);
									camera.putExtra("whichOne", 0);
								}else if(selectedSelection == 2){
									//GoPro
									camera = new Intent(BaseListActivity.this, GoProConnectActivity.class);
									camera.putExtra("whichOne", 0);
								}
								else {
									//V1, use native
									camera = new Intent(BaseListActivity.this, V1Importer.class);
								}

								startActivity(camera);
								dialog.cancel();

							}
						});	                		
						// Preselects the last pick and updates selectedSelection on each tap; the
						// buttons read it only when pressed.
						importBuilder.setSingleChoiceItems(items, selectedSelection, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								selectedSelection = item;
							}
						});

						AlertDialog importDialog = importBuilder.create();

						try {
							if (!isFinishing())
								importDialog.show();
						}
						catch (Exception e) {
						}
					}

				}else{

					// With a camera: "1" on API 8+ without the override opens CaptureVideo4
					// directly, and "2" opens the Sony screen. Any other value, including the
					// default "0" and "3", reaches the chooser below, and so does "1" when the
					// override is set or the API is below 8.
					if(sonyMode.equals("1") && Build.VERSION.SDK_INT >= 8 && !app_preferences.getBoolean("override_native_capture", false)){
						Intent in = new Intent(this, CaptureVideo4.class);
						// When started from the Dashboard, the capture screen is marked fromDash
						// and the Dashboard finishes after starting it.
						if(getLocalClassName().contains("library.Dashboard")){
							in.putExtra("fromDash", true);
						}

						startActivity(in);

						if(getLocalClassName().contains("library.Dashboard")){
							finish();
						}

					}else if(sonyMode.equals("2")){
						//Sony
						Intent in = new Intent(this, SonyConnectCamera_New.class);
						startActivity(in);
					}	else{
						// "1" reaches here only when native capture is overridden or the API is
						// below 8, and then the capture/import pair is offered. Other values get
						// the V1 / Sony / GoPro list.
						final CharSequence[] items;

						if (sonyMode.equals("1"))
							items = new CharSequence[] {
								getString(R.string.capture),
								getString(R.string.importer)
						};
						else
							items = new CharSequence[] {
								getString(R.string.v1_capture), 
								getString(R.string.sony_capture),
								getString(R.string.gopro_capture) };
							
						if(sonyMode.equals("1")){
							//Choose capture or import
							CharSequence[] items2 = { getString(R.string.capture), getString(R.string.importer)};
							AlertDialog.Builder importDialogBuilder2 = new AlertDialog.Builder(this);
							importDialogBuilder2.setTitle(getString(R.string.capture_method));
							importDialogBuilder2.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
								}
							});    
							importDialogBuilder2.setItems(items2, new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {

									dialog.dismiss();

									Intent i;
									// Row 1 is import. Row 0 opens CaptureVideo4 with a focus hint
									// on API 8+ without the override, and CaptureVideo2 otherwise.
									if (which == 1){
										i = new Intent(BaseListActivity.this, V1Importer.class);
									}else{
										if (Build.VERSION.SDK_INT >= 8 && !app_preferences.getBoolean("override_native_capture", false)){
											Toast.makeText(getApplicationContext(), getString(R.string.touch_to_focus), Toast.LENGTH_LONG).show();
											i = new Intent(BaseListActivity.this, CaptureVideo4.class);
										}else{
											i = new Intent(BaseListActivity.this, CaptureVideo2.class);
										}
									}

									startActivity(i);

								}

							});

							AlertDialog importDialog2 = importDialogBuilder2.create();
							try {
								if (!isFinishing())
									importDialog2.show();
							}
							catch (Exception e) {
							}


						}else{

							AlertDialog.Builder importBuilder = new AlertDialog.Builder(this);
							importBuilder.setTitle(getString(R.string.capture_method));
							importBuilder.setPositiveButton(getString(R.string.always), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{

									editor = app_preferences.edit();
									// Row 0 saves "1", so on a later call with a camera,
									// CaptureVideo4 opens directly unless native capture is
									// overridden.
									editor.putString("sonymode",selectedSelection + 1 +"");
									editor.commit();	

									if(selectedSelection == 1){
										//Sony

										Intent camera;			    					
										if (items[selectedSelection].equals(getString(R.string.importer))){ //V1 Importer
											camera = new Intent(BaseListActivity.this, V1Importer.class);

											startActivity(camera);
										}else{
											camera = new Intent(BaseListActivity.this, SonyConnectCamera_New.class);
											camera.putExtra("whichOne", 0);

											startActivity(camera);
										}


									}else if(selectedSelection == 2){
										//GoPro

										Intent camera;
										if (items[selectedSelection].equals(getString(R.string.importer))){ //V1 Importer
											camera = new Intent(BaseListActivity.this, V1Importer.class);

											startActivity(camera);
										}else{
											camera = new Intent(BaseListActivity.this, GoProConnectActivity.class);
											camera.putExtra("whichOne", 0);

											startActivity(camera);
										}


									}else{

										// Row 0 opens CaptureVideo4 directly on API 8+ without the
										// override; otherwise it opens a second capture/import
										// chooser.
										if (Build.VERSION.SDK_INT >= 8 && !app_preferences.getBoolean("override_native_capture", false)){
											//Button Intent		
											Intent i = new Intent(BaseListActivity.this, CaptureVideo4.class);
											if(getLocalClassName().contains("library.Dashboard")){
												i.putExtra("fromDash", true);
											}
											startActivity(i);

											if(getLocalClassName().contains("library.Dashboard")){
												finish();
											}
										}else{
											//POPUP
											final CharSequence[] items2 = { getString(R.string.capture), getString(R.string.importer)};

											AlertDialog.Builder importDialogBuilder = new AlertDialog.Builder(BaseListActivity.this);
											importDialogBuilder.setTitle(getString(R.string.capture_method));
											importDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int id)
												{
													dialog.cancel();

												}
											});    
											importDialogBuilder.setItems(items2, new DialogInterface.OnClickListener(){

												@Override
												public void onClick(DialogInterface dialog, int which) {

													dialog.dismiss();

													Intent i;
													if (which == 1){
														i = new Intent(BaseListActivity.this, V1Importer.class);
													}else{
														if (Build.VERSION.SDK_INT >= 8 && !app_preferences.getBoolean("override_native_capture", false)){
															Toast.makeText(getApplicationContext(), getString(R.string.touch_to_focus), Toast.LENGTH_LONG).show();
															i = new Intent(BaseListActivity.this, CaptureVideo4.class);
														}else{
															i = new Intent(BaseListActivity.this, CaptureVideo2.class);
														}
													}

													startActivity(i);

												}

											});

											AlertDialog importDialog = importDialogBuilder.create();
											try {
												if (!isFinishing())
													importDialog.show();
											}
											catch (Exception e) {
											}

										}

									}

									// Closes the chooser after the branch has made its launch or
									// opened its second dialog.
									dialog.cancel();
								}
							});
							// "Just once" uses the same routing as "Always" but leaves sonymode
							// unchanged.
							importBuilder.setNegativeButton(getString(R.string.just_once), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{

									if(selectedSelection == 1){
										//Sony

										Intent camera;			    					
										if (items[selectedSelection].equals(getString(R.string.importer)))
										{ //V1 Importer
											camera = new Intent(BaseListActivity.this, V1Importer.class);

											startActivity(camera);
										}else{
											camera = new Intent(BaseListActivity.this, SonyConnectCamera_New.class);
											camera.putExtra("whichOne", 0);

											startActivity(camera);
										}


									}else if(selectedSelection == 2){
										//GoPro

										Intent camera;
										if (items[selectedSelection].equals(getString(R.string.importer))){ //V1 Importer
											camera = new Intent(BaseListActivity.this, V1Importer.class);

											startActivity(camera);
										}else{
											camera = new Intent(BaseListActivity.this, GoProConnectActivity.class);
											camera.putExtra("whichOne", 0);

											startActivity(camera);
										}


									}else{

										if (Build.VERSION.SDK_INT >= 8 && !app_preferences.getBoolean("override_native_capture", false)){
											//Button Intent	
											Intent i = new Intent(BaseListActivity.this, CaptureVideo4.class);
											if(getLocalClassName().contains("library.Dashboard")){
												i.putExtra("fromDash", true);
											}
											startActivity(i);

											if(getLocalClassName().contains("library.Dashboard")){
												finish();
											}
										}else{
											//POPUP
											final CharSequence[] items2 = { getString(R.string.capture), getString(R.string.importer)};

											AlertDialog.Builder importDialogBuilder = new AlertDialog.Builder(BaseListActivity.this);
											importDialogBuilder.setTitle(getString(R.string.capture_method));
											importDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int id)
												{
													dialog.cancel();

												}
											});    
											importDialogBuilder.setItems(items2, new DialogInterface.OnClickListener(){

												@Override
												public void onClick(DialogInterface dialog, int which) {

													dialog.dismiss();

													Intent i;
													if (which == 1){
														i = new Intent(BaseListActivity.this, V1Importer.class);
													}else{
														if (Build.VERSION.SDK_INT >= 8 && !app_preferences.getBoolean("override_native_capture", false)){
															Toast.makeText(getApplicationContext(), getString(R.string.touch_to_focus), Toast.LENGTH_LONG).show();
															i = new Intent(BaseListActivity.this, CaptureVideo4.class);
														}else{
															i = new Intent(BaseListActivity.this, CaptureVideo2.class);
														}
													}

													startActivity(i);

												}

											});

											AlertDialog importDialog = importDialogBuilder.create();
											try {
												if (!isFinishing())
													importDialog.show();
											}
											catch (Exception e) {
											}
										}

									}

									dialog.cancel();
								}
							});	                		
							importBuilder.setSingleChoiceItems(items, selectedSelection, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									selectedSelection = item;
								}
							});

							AlertDialog importDialog = importBuilder.create();

							// The dialog is shown only while the activity is not finishing, and a
							// failure to show it is ignored.
							try {
								if (!isFinishing())
									importDialog.show();
							}
							catch (Exception e) {
								//unable to show dialog
							}
						}

					}

				}
			}else{

				// Reached when the application reports storage as not mounted.
				Toast toast=Toast.makeText(getApplicationContext(), getString(R.string.unmount), Toast.LENGTH_LONG);
				toast.show();
				//unmounted
			}
			
		}
		

	}
	
	/**
	 * Each cleanup step has its own try so that one failure does not skip the rest.
	 * unregisterReceiver throws if onResume never registered the receiver, and RootView may be
	 * missing from the layout.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			unregisterReceiver(mKillReceiver); 
		} catch(Exception e) {}
		
		try {
			View v = (View) findViewById(R.id.RootView);
			unbindDrawables(v);
		} catch(Exception e) {}
		
		if (alert != null)
			if (alert.isShowing()){
				alert.dismiss();
			}
		
		if (adView != null) { adView.destroy(); }

		System.gc();

	}
	
	/**
	 * Finishes the instance that owns it on any matching broadcast, including the instance that
	 * sent it.
	 */
	private final class KillReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			finish();
		}

	}
	
	/**
	 * Sends a notification intent to the locker, the download screen or a preview, based on its
	 * NotifyRedirect code. getInt returns 0 for a missing key, so the boxed value is never null,
	 * and a missing code matches no case.
	 */
	public void redirectFunction(Intent intent){

		Bundle extras = intent.getExtras();
		if (extras != null) {

			Integer NotifyRedirect = extras.getInt("NotifyRedirect");
			String Path;
			String SwingID;
			String Description;
			String AcademyID;
			int SwingType;
			Intent downloader;

			if (NotifyRedirect != null){

				//Redirects (if available)
				//1 = Encoded swing analysis
				//2 = Tray swing drawing
				//3 = Encoded swing comparison
				//4 = Video ID was downloaded...go to it
				//5 = Switch to library tab

				switch (NotifyRedirect)
				{
				case 5:	//Switch to trays tab

					String refresh = extras.getString("Refresh");

					Intent myIntent = new Intent(this, LockerActivity.class);
					myIntent.putExtra("Refresh", refresh);
					myIntent.setFlags(603979776);
					// The data URI carries the current elapsedRealtime, so each intent sent here
					// has data that differs from earlier ones.
					myIntent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
					startActivity(myIntent);

					break;
				case 1:	//Open Encoded swing analysis

					//Create behavior for opening encoded swing analysis
					Path = extras.getString("Path");
					SwingID = extras.getString("SwingID");
					Description = extras.getString("Description");
					AcademyID = extras.getString("AcademyID");
					SwingType = extras.getInt("SwingType");	

					downloader = new Intent(this, DownloadEncodedVideo.class);
					downloader.putExtra("Path", Path);
					downloader.putExtra("SwingID", SwingID);
					downloader.putExtra("Description", Description);
					downloader.putExtra("AcademyID", AcademyID);
					downloader.putExtra("SwingType", SwingType);
					startActivity(downloader);


					break;


				case 2:	//Open tray swing drawing
					//Login check
					app_preferences = PreferenceManager.getDefaultSharedPreferences(this);

					// At least one of the two user ids must differ from "0"; when both are "0",
					// only the Notify1 toast is shown.
					if (app_preferences.getString("LoggedInUser", "0").equals("0") && app_preferences.getString("LoggedInUser_ISA", "0").equals("0")){

						Toast toast=Toast.makeText(this, getString(R.string.Notify1), Toast.LENGTH_LONG);
						toast.show();

					}else{

						//Create behavior for opening tray swing drawing
						SwingID = extras.getString("SwingID");
						AcademyID = extras.getString("AcademyID");

						Intent preview = new Intent(this, PreviewActivity.class);
						preview.putExtra("SwingID", SwingID);
						preview.putExtra("AcademyID", AcademyID);
						// A tray drawing opens the preview with ViewFeeder 0; the video-id case
						// below uses 2.
						preview.putExtra("ViewFeeder", 0);
						startActivity(preview);
					}

					break;


				case 3:	//Encoded Swing Comparitor

					Path = extras.getString("Path");
					SwingID = extras.getString("SwingID");
					Description = extras.getString("Description");
					AcademyID = extras.getString("AcademyID");
					SwingType = extras.getInt("SwingType");	

					downloader = new Intent(this, DownloadEncodedVideo.class);
					downloader.putExtra("Path", Path);
					downloader.putExtra("SwingID", SwingID);
					downloader.putExtra("Description", Description);
					downloader.putExtra("AcademyID", AcademyID);
					downloader.putExtra("SwingType", SwingType);
					// The comparison case builds the same intent as case 1 and adds only Encoded
					// "true".
					downloader.putExtra("Encoded", "true");
					startActivity(downloader);


					break;  


				case 4:	//Open encoded videoID

					// Reads the data of the activity's own launching intent, not of the intent
					// passed in. The last path segment must parse as an int: a non-numeric segment
					// makes parseInt throw out of this method, and an id of zero or less is
					// skipped.
					Uri data = this.getIntent().getData();
					if (data != null){

						String swingID = data.getLastPathSegment();		

						if (Integer.parseInt(swingID) > 0 ){

							// Looks up the swing row by id and opens the preview with that row's
							// SwingID and AcademyID, but only when the query returns rows.
							Uri uri = Uri.parse("content://" + getPackageName() + ".library.db/fetch_swing/" + swingID);
							CursorLoader loader = new CursorLoader(this, uri, null, null, null, null);
							Cursor c = loader.loadInBackground();

							if (c.getCount() > 0){

								Intent preview = new Intent(this, PreviewActivity.class);
								preview.putExtra("SwingID", c.getString(c.getColumnIndexOrThrow("SwingID")));
								preview.putExtra("AcademyID", c.getString(c.getColumnIndexOrThrow("AcademyID")));
								preview.putExtra("ViewFeeder", 2);
								startActivity(preview);
							}

							c.close();
						}

					}

					break;

				}
			}
		}

	}
	
	/**
	 * Returns 0 or 90 depending on whether the display is wider than tall once the current
	 * rotation is undone. It uses getOrientation below API 8 and getRotation otherwise.
	 */
	public static int getDisplayRotation(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int rotation = 0;
		if (Build.VERSION.SDK_INT < 8)
			rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
		else
			rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

		// For 90 and 270 the reported width and height are swapped back, so both describe the
		// display in its unrotated position.
		int width = 0;
		int height = 0;
		switch (rotation) {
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

		// For example, a 1280x800 display reported at ROTATION_90 becomes width 800 and height
		// 1280, which gives 90. A rotation outside the four cases leaves both at 0, which also
		// gives 90.
		if (width > height)
			return 0;
		else
			return 90;

	}
	
	/**
	 * Returns true when the active network is available and connected, and false when it exists
	 * but is not. An exception, such as a SecurityException from getActiveNetworkInfo, leaves the
	 * false default.
	 */
	public boolean checkInternetConnection()
	{
		Boolean bReturn = false;

		try
		{
			ConnectivityManager conMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected())
			{
				bReturn = true;
			}
			else if (conMgr.getActiveNetworkInfo() != null)
			{
				bReturn = false;
			}
			else
			{
				// No active network info reported: treated as connected
				bReturn = true;
			}
		}
		catch (Exception e) { };

		return bReturn;
	}
	
	/**
	 * Runs ActiveConnectionTask on the thread pool and blocks on get() until it finishes, so the
	 * calling thread waits through the connect timeout and the response. If get throws, the result
	 * is true; otherwise it is the probe's result, which is also stored in hasInternets.
	 */
	public boolean hasActiveInternetConnection(Context context) {
		try {

			hasInternets = new ActiveConnectionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();

		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		return hasInternets;
	}
	
	private class ActiveConnectionTask extends AsyncTask<String, Boolean, Boolean> {

		@Override
		protected void onPreExecute(){

		}
		/**
		 * Probes only when checkInternetConnection passes. It then connects over HTTP to the
		 * probe_host preference, or the built-in default, with a 3000 ms connect timeout, and only
		 * a 200 status counts as online. Any exception, including a timeout, and any other status
		 * give false.
		 */
		@Override
		protected Boolean doInBackground(String... args) {

			Boolean bResult = false;

			if (checkInternetConnection())
			{
				try {
					URL url = new URL("http://" + PreferenceManager.getDefaultSharedPreferences(BaseListActivity.this).getString("probe_host", "203.0.113.10"));
					HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
					urlc.setRequestProperty("User-Agent", "Test");
					urlc.setRequestProperty("Connection", "close");
					urlc.setConnectTimeout(3000); 
					urlc.connect();

					if (urlc.getResponseCode() == 200) 
					{
						bResult = true;

					}
				} catch (Exception e) {
				}						
			}			

			return bResult;
		}

	}
	
	/**
	 * On API 11+ and for screens other than V1GALogin, removes item id 3 and adds the
	 * capture/import item. On the pro app it then swaps in the inbox item under the same id, so in
	 * this class both run captureVideo through case 3. Unlike onCreateOptionsMenu, it does not
	 * skip the Dashboard or YouTubeDownloader. It needs the menu kept by onCreateOptionsMenu;
	 * before that, the exception from the null menu is caught and printed.
	 */
	public void fixMenu(){
		
		try{
		
			if (Build.VERSION.SDK_INT >= 11){
				if(!getLocalClassName().contains("library.V1GALogin")){

					menu.removeItem(3);

					menuItem = menu.add(0, 3, 0, " " + getString(R.string.capture) + " / " + getString(R.string.importer));
					menuItem.setIcon(R.drawable.new_capture_128_white).setShowAsAction(5);

					if(Utils.isProApp(BaseListActivity.this)){
						menu.removeItem(3);

						menuItem2 = menu.add(0, 3, 0, " " + getString(R.string.v1pro_inbox));
						menuItem2.setIcon(R.drawable.new_inbox_small_white).setShowAsAction(5);

					}

				}
			}
		
		}catch(Exception e){
			
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Any trackball event that reaches the activity is reported as consumed, so the default
	 * handling never sees it.
	 */
	public boolean onTrackballEvent(MotionEvent event) {
		return true;
	}

}
