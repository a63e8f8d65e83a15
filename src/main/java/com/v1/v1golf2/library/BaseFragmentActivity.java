/*
 * Base activity for the library's screens. Subclasses call loader after inflating their layout; it
 * caches preferences, views, the paid flag and the application object. bannerLayoutUpdate and
 * captureVideo depend on that state, so loader must run before them. The options menu is built
 * from substring tests on getLocalClassName, and selections go either to the fragment registered
 * through setPagerPage or to a fragment looked up by id. captureVideo chooses a capture or import
 * screen from the saved "sonymode" preference and the camera hardware. A "kill" broadcast,
 * registered in onResume and unregistered in onDestroy, lets any instance finish every other open
 * instance.
 */
package com.v1.v1golf2.library;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.v1.v1golf2.library.permissions.RuntimePermissionUtil;
import com.v1.v1golf2.library.util.Utils;

/**
 * Screens extend this class and share its menu, banner, capture and back-navigation behaviour,
 * choosing branches by their own class name.
 */
public class BaseFragmentActivity extends AppCompatActivity {

    /**
     * Created and registered on the first onResume of each instance, then unregistered in
     * onDestroy.
     */
    private KillReceiver mKillReceiver;
    /**
     * Dismissed in onDestroy if it is showing; the dialogs built in this class are held in local
     * variables of the same name, which shadow this field.
     */
    AlertDialog alert;
    /**
     * Index of the LibraryActivity pager page; together with myFragment it decides which fragment
     * type menu ids 0 and 1 are cast to.
     */
    private int pagerPage;
    SharedPreferences.Editor editor;
    SharedPreferences app_preferences = null;
    /**
     * Fragment of the current pager page, set through setPagerPage and cast in
     * onOptionsItemSelected according to pagerPage and the package name.
     */
    private Fragment myFragment;
   	String Login_String="0";
	String Login_String2="0";
    Display display;
    /**
     * Read from the "PaidFlag" preference in loader (false when absent). bannerLayoutUpdate
     * compares it with ==, which unboxes it, so loader must have run first.
     */
    Boolean current_PaidFlag;
    private V1GolfLib application;
    RelativeLayout banner;
    LinearLayout top;
    /**
     * Radio choice in the capture dialogs. Because it is a field, the next dialog preselects the
     * last choice. "Always" saves it plus one as sonymode, so index 2 is stored as "3".
     */
    private int selectedSelection=0;
    /**
     * Stays null on the pro-app path. Each free-app call to bannerLayoutUpdate replaces it with a
     * new AdView, and the lifecycle methods forward pause, resume and destroy only when it is
     * non-null.
     */
    AdView adView = null;

    /**
     * True only when the launching intent carried a true "fromDash" extra; onBackPressed uses it
     * to decide whether to rebuild the Dashboard.
     */
    private Boolean fromDash=false;
    private Boolean fromSonyApp=false;

    public void setFromSonyApp(Boolean fromSonyApp) {
        this.fromSonyApp = fromSonyApp;
    }

    public Boolean getFromSonyApp() {
        return fromSonyApp;
    }

    public void setFromDash(Boolean fromDash) {
        this.fromDash = fromDash;
    }

    public Boolean getFromDash() {
        return fromDash;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = this.getIntent().getExtras();
        if(bundle!=null) {
            // getBoolean returns false for a missing key, so an extras bundle without "fromDash"
            // still leaves the flag false.
            setFromDash(bundle.getBoolean("fromDash"));
        }
    }
    
    /**
     * Must run after setContentView, because it looks up banner_layout, tab_layout, top_menu and
     * the title icons in the inflated layout. myText becomes the action bar title on API 11 and
     * above.
     */
    public void loader(String myText) {
    	application = (V1GolfLib) this.getApplication();
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);		
		editor=app_preferences.edit();
		banner=(RelativeLayout) findViewById(R.id.banner_layout);
		top=(LinearLayout) findViewById(R.id.tab_layout);
		current_PaidFlag = app_preferences.getBoolean("PaidFlag", false);
   		Login_String=app_preferences.getString("LoggedInUser", "0");
   		Login_String2=app_preferences.getString("LoggedInUser_ISA", "0");
   		display = getWindowManager().getDefaultDisplay();
   		
		// From API 11 the platform action bar carries the title, so the in-layout top_menu is
		// hidden. getActionBar is null-checked because a theme may provide no framework bar.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
	    	View v = (View)findViewById(R.id.top_menu);
		    if (v != null) {
		    	v.setVisibility(View.GONE);
		    }
			
			ActionBar bar = getActionBar();
			if (bar != null) {
				Log.d("V1","myText="+myText);
				bar.setDisplayShowTitleEnabled(true);
				bar.setTitle(myText);
				bar.setDisplayUseLogoEnabled(true);
			}
		}
		
		// If the layout lacks title_icon, the null view throws and the exception is swallowed, so
		// the capture button listeners after it are never set.
		try {
			ImageView setting_button = (ImageView) findViewById(R.id.title_icon);
			setting_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openOptionsMenu();
				}
			});
			
			ImageView capture_button = (ImageView) findViewById(R.id.title_capture);
			capture_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					captureVideo(v);
				}
			});

			// A long press only shows the capture label as a toast. Returning true consumes the
			// press, so no click follows.
			capture_button.setOnLongClickListener(new View.OnLongClickListener() {
			    @Override
			    public boolean onLongClick(View v) {
			    	Toast.makeText(getApplicationContext(),
							getString(R.string.dash_capture), Toast.LENGTH_SHORT).show();
			    	return true;
			    }
			});
		} catch (Exception e) {}
		
	}
   
    /**
     * Subclasses call this when the pager page changes. The fragment has to match the cast used
     * for that page: in package com.v1.v1golf2, page 0 is V1GP_ModelsFragment, page 1 is
     * ModelsFragment and higher pages are DrillsFragment; in other packages, page 0 is
     * ModelsFragment and higher pages are DrillsFragment.
     */
    protected void setPagerPage(int pagerPage, Fragment fragstr) {
    	this.pagerPage=pagerPage;
    	this.myFragment=fragstr;
    }    
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// ViewVideo and AnalyzeActivity get no items from here. Because contains() is used, any
		// class name holding one of these substrings takes the same branch.
		if (!(this.getLocalClassName().contains("library.ViewVideo")) && !(this.getLocalClassName().contains("library.AnalyzeActivity"))) {
			if ( this.getLocalClassName().contains("library.LibraryActivity")) {
				// Item ids are shared across screens with different meanings. On the library
				// screen, id 1 sorts and id 2 opens settings; elsewhere, id 1 opens settings
				// and id 2 goes home. onOptionsItemSelected uses the same class-name tests to tell
				// these apart.
				menu.add(0, 0, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
				menu.add(0, 1, 0, R.string.sort).setIcon(R.drawable.ic_menu_sort_alphabetically);
				menu.add(0, 2, 0, R.string.settings).setIcon(R.drawable.ic_menu_preferences);
			} else {
				// Id 0 is refresh on these list screens. The "library.Fee" test matches any local
				// class name starting with that text.
				if ( this.getLocalClassName().contains("library.Fee") || this.getLocalClassName().contains("library.ModelsActivity") || this.getLocalClassName().contains("library.LockerActivity") || this.getLocalClassName().contains("library.DrillsActivity") || this.getLocalClassName().contains("library.StoreListActivity")) {
					menu.add(0, 0, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
				} else if ((android.os.Build.VERSION.SDK_INT < 11) && (this.getLocalClassName().contains("library.StoredDetailActivity") || this.getLocalClassName().contains("library.LockerDetailActivity"))) {
					menu.add(0, 0, 0, R.string.sort).setIcon(R.drawable.ic_menu_sort_alphabetically);
				}
				menu.add(0, 1, 0, R.string.settings).setIcon(R.drawable.ic_menu_preferences);
			
				// The home item, id 2, exists only before API 11; later releases reach the
				// Dashboard through android.R.id.home. For example, StoredDetailActivity on API 9
				// gets sort(0), settings(1) and home(2), while on API 21 it gets settings(1),
				// capture(3) and sort(0).
				if (android.os.Build.VERSION.SDK_INT < 11) {
					menu.add(0, 2, 0, R.string.home).setIcon(R.drawable.ic_menu_home);
				}
			}
			
			
			// Id 3 is shown in the action bar with its text when there is room, and opens the same
			// capture flow as the title capture button.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				menu.add(0, 3, 0, " "+getString(R.string.capture)+" / "+getString(R.string.importer)).setIcon(R.drawable.new_capture_128_white).setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
			}
			
			if ((android.os.Build.VERSION.SDK_INT >= 11) && (this.getLocalClassName().contains("library.StoredDetailActivity") || this.getLocalClassName().contains("library.LockerDetailActivity"))) {
				menu.add(0, 0, 0, " "+getString(R.string.sort)).setIcon(R.drawable.ic_action_sort).setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
			}
			
			// Stored videos offers "Add new content" (id 10: the V1 library or a YouTube download).
			if ((android.os.Build.VERSION.SDK_INT >= 11) && (this.getLocalClassName().contains("library.StoredActivity"))) {
				menu.add(0, 10, 0, " "+getString(R.string.add_new_content)).setIcon(R.drawable.ic_action_download).setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
			}

			// Id 9 is added only for StudentsActivity on API 11 and above.
			if ((android.os.Build.VERSION.SDK_INT >= 11) && (this.getLocalClassName().contains("library.StudentsActivity"))) {
				menu.add(0, 9, 0, " "+getString(R.string.new_student)).setIcon(R.drawable.ic_action_add_person).setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
			}

			
		}
		
		
		// Returns true even when nothing was added, so the menu is still allowed to show.
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Log.d("V1","base fragment options");
		switch (item.getItemId()) {
			// Id 0 means refresh on list screens but sort on StoredDetailActivity and
			// LockerDetailActivity, matching how onCreateOptionsMenu labelled it.
			case 0:
				if (this.getLocalClassName().contains("library.LibraryActivity")) {
					
					// In this package, page 0 holds V1GP_ModelsFragment and shifts Models and
					// Drills one page later. Every page above the last named one is treated as
					// DrillsFragment.
					if (getPackageName().equals("com.v1.v1golf2")) {
						if (pagerPage==0) {
							V1GP_ModelsFragment myFrag=(V1GP_ModelsFragment) myFragment;
							if (myFrag!=null) {
								myFrag.refreshMe();	
							}	
						} else if (pagerPage==1) {
							ModelsFragment myFrag=(ModelsFragment) myFragment;
							if (myFrag!=null) {
								myFrag.refreshMe();	
							}
						} else {
							DrillsFragment myFrag=(DrillsFragment) myFragment;
							if (myFrag!=null) {
								myFrag.refreshMe();	
							}	
						}
					} else {
						if (pagerPage==0) {
							ModelsFragment myFrag=(ModelsFragment) myFragment;
							if (myFrag!=null) {
								myFrag.refreshMe();	
							}
						} else {
							DrillsFragment myFrag=(DrillsFragment) myFragment;
							if (myFrag!=null) {
								myFrag.refreshMe();	
							}	
						}
					}
					
				}
				else if ( this.getLocalClassName().contains("library.ModelsActivity")) {
					// Single-pane screens look their fragment up by layout id. isInLayout is true
					// only for a fragment inflated from the layout, so one added by a transaction
					// under that id is not refreshed.
					ModelsFragment myFrag=(ModelsFragment) getSupportFragmentManager().findFragmentById(R.id.model_fragment);
					if (myFrag!=null) {
						if (myFrag.isInLayout()) {
							myFrag.refreshMe();				
						}
					}
				}
				else if ( this.getLocalClassName().contains("library.DrillsActivity")) {
					DrillsFragment myFrag=(DrillsFragment) getSupportFragmentManager().findFragmentById(R.id.drill_fragment);
					if (myFrag!=null) {
						if (myFrag.isInLayout()) {
							myFrag.refreshMe();				
						}
					}
				}
				else if ( this.getLocalClassName().contains("library.LockerActivity")) {
					LockerFragment myFrag=(LockerFragment) getSupportFragmentManager().findFragmentById(R.id.locker_activity_fragment);
					if (myFrag!=null) {
						if (myFrag.isInLayout()) {
							myFrag.refreshMe();				
						}
					}
				}
				else if ( this.getLocalClassName().contains("library.StoreListActivity")) {
					StoreListFragment myFrag=(StoreListFragment) getSupportFragmentManager().findFragmentById(R.id.store_list_fragment);
					if (myFrag!=null) {
						if (myFrag.isInLayout()) {
							myFrag.refreshMe();				
						}
					}
				}
				else if ( this.getLocalClassName().contains("library.StoredDetailActivity")) {
					StoredDetailFragment myFrag=(StoredDetailFragment) getSupportFragmentManager().findFragmentById(R.id.stored_detail_fragment);
					if (myFrag!=null) {
						if (myFrag.isInLayout()) {
							myFrag.sortMe();				
						}
					}
				}
				else if ( this.getLocalClassName().contains("library.LockerDetailActivity")) {
					LockerDetailFragment myFrag=(LockerDetailFragment) getSupportFragmentManager().findFragmentById(R.id.locker_detail_fragment);
					if (myFrag!=null) {
						if (myFrag.isInLayout()) {
							myFrag.sortMe();			
						}
					}
				}
				
				break;
				
			// Id 1 sorts the current pager fragment on LibraryActivity and opens
			// ApplicationSettings on every other screen, using the same pagerPage casts as id 0.
			case 1:
				if ( this.getLocalClassName().contains("library.LibraryActivity")) {
					if (getPackageName().equals("com.v1.v1golf2")) {
						if (pagerPage==0) {
							V1GP_ModelsFragment myFrag=(V1GP_ModelsFragment) myFragment;
							if (myFrag!=null) {
								myFrag.sortMe();	
							}
						} else if (pagerPage==1) {
							ModelsFragment myFrag=(ModelsFragment) myFragment;
							if (myFrag!=null) {
								myFrag.sortMe();	
							}
						} else {
							DrillsFragment myFrag=(DrillsFragment) myFragment;
							if (myFrag!=null) {
								myFrag.sortMe();	
							}
						}
					} else {
						if (pagerPage==0) {
							ModelsFragment myFrag=(ModelsFragment) myFragment;
							if (myFrag!=null) {
								myFrag.sortMe();	
							}
						} else {
							DrillsFragment myFrag=(DrillsFragment) myFragment;
							if (myFrag!=null) {
								myFrag.sortMe();	
							}
						}
					}
				} else {
					startActivity(new Intent(this, ApplicationSettings.class));
					this.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);		

				}
								
				break;
				
			case 2:
				if ( this.getLocalClassName().contains("library.LibraryActivity")) {
					startActivity(new Intent(this, ApplicationSettings.class));
					this.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);					
				} else {
					// Pre-API-11 home. The "kill" broadcast matches the filter each instance
					// registers in onResume, so every instance still registered finishes, this one
					// included. Dashboard is then brought forward with everything above it
					// cleared.
					Intent intent = new Intent("kill");
					intent.setType("text/plain");
					this.sendBroadcast(intent);
				    
				    Intent dashintent = new Intent(BaseFragmentActivity.this,Dashboard.class);
				    dashintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				    startActivity(dashintent);
					this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);					

				}
				
				break;
				
			case 3:
				captureVideo(null);
				
				break;	
				
			case 10:
				// Item 0 opens LibraryActivity and any other index opens YouTubeDownloader.
				final CharSequence[] items = {getString(R.string.download_v1), getString(R.string.download_youtube)};
		    	
		    	AlertDialog.Builder builder = new AlertDialog.Builder( this );
		    	builder.setTitle( getString(R.string.add_new_content) );
		    	builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		            }
		        });
		    	builder.setItems(items, new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int item) {
		    	    	dialog.dismiss();
		    	    	Intent intent=null;
		    	    	
		    	    	if (item==0) {
		    	    		intent=new Intent(BaseFragmentActivity.this, LibraryActivity.class);
		    	    	} else {
		    	    		intent=new Intent(BaseFragmentActivity.this, YouTubeDownloader.class);
		    	    		
		    	    	}
		    	        startActivity(intent);
		    	        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		    	    }
		    	});
		        AlertDialog alert = builder.create();
		        try {
		        	// Showing a dialog on a finishing activity can throw because its window is
		        	// going away; the check avoids that and the catch absorbs the rest.
		        	if(!this.isFinishing()) { 
		        		alert.show();
		        	}
		        } catch (Exception e) {}
				
				break;

			// Hides the soft keyboard before leaving. It starts Dashboard first and then
			// broadcasts "kill", the reverse of the order used for id 2.
			case android.R.id.home:
				this.getWindow().setSoftInputMode(
					      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				
				Intent dashintent = new Intent(BaseFragmentActivity.this,Dashboard.class);
			    dashintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    startActivity(dashintent);
				this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				
				Intent intent = new Intent("kill");
				intent.setType("text/plain");
				this.sendBroadcast(intent);
				
				break;
				
			default:
	    	}
    	return true;
    } 	
    
    /**
     * Needs loader to have run, since it uses banner, top, app_preferences, current_PaidFlag and
     * application. Pro apps show the current student instead of ads; other apps may get an ad.
     */
    public void bannerLayoutUpdate() {
    	
		if (Utils.isProApp(this)) {
			banner.removeAllViews();
	    	String search_student_Name=app_preferences.getString("currentStudent_Name", "");
	    	// An empty or missing "currentStudent_Name" hides the banner instead of showing an
	    	// empty label.
	    	if (!search_student_Name.equals("")) {
				TextView tv=new TextView(this);
				tv.setText(Html.fromHtml("<b>"+getString(R.string.current_student)+search_student_Name+"</b>"));
				
				// A banner without a tag gets 24sp text, while layouts that tag the banner keep
				// the default size.
				if (banner.getTag()==null) {
					tv.setTextSize(24);
				}
				
				banner.addView(tv);
				
				banner.setVisibility(View.VISIBLE);
			} else {
				banner.setVisibility(View.GONE);
				// Clears all four margins on the layout params object that top already holds.
				MarginLayoutParams topParams = (MarginLayoutParams) top.getLayoutParams();
				topParams.setMargins(0, 0, 0, 0);
			}
		} else {
		    adView = new AdView(this);
		    adView.setAdUnitId("YOUR_AD_UNIT_ID");

		    // Converts the screen width from pixels to dp. For example, 1280 px at density 2.0
		    // gives 640, which picks FULL_BANNER; 600 px at 1.5 gives 400, which picks
		    // LARGE_BANNER. The cut-offs 468 and 728 are the widths of the full banner and
		    // leaderboard sizes.
		    if (V1GolfLib.isKindleFire()) {
		    	DisplayMetrics metrics = getResources().getDisplayMetrics();
				int width = getWindowManager().getDefaultDisplay().getWidth();
				int dpi = (int) (width / metrics.density);
				
				if (dpi<468) {
					adView.setAdSize(com.google.android.gms.ads.AdSize.LARGE_BANNER);			
				} else if (dpi<728) {		    	
			    	adView.setAdSize(com.google.android.gms.ads.AdSize.FULL_BANNER);			
				} else {
			    	adView.setAdSize(com.google.android.gms.ads.AdSize.LEADERBOARD);
				}
		    } else {
		    	adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
		    }
		    // Colour 0 is fully transparent ARGB.
		    adView.setBackgroundColor(0);
	    	
		    // A non-market code of 2 hides the banner and never requests an ad.
		    if (application.getNonMarketCode()==2) {
		    	banner.setVisibility(View.GONE);
				MarginLayoutParams topParams = (MarginLayoutParams) top.getLayoutParams();
				topParams.setMargins(0, 0, 0, 0);				
		    } else {
			    // Requests an ad only for unpaid users on API 9 and above while the banner is
			    // hidden. The banner stays hidden until onAdLoaded shows it, so a failed load
			    // takes no space. Requiring GONE also keeps a second call from adding another
			    // AdView while one is visible.
			    if (android.os.Build.VERSION.SDK_INT > 8 && current_PaidFlag==false && banner.getVisibility()==View.GONE) {
			    	try {
			    		banner.addView(adView);

						AdRequest adRequest = new AdRequest.Builder().build();
			    		
			    		adView.setAdListener(new AdListener() {
				        	@Override
				            public void onAdLoaded() {
				                    // Checks the conditions again when the ad arrives, because
				                    // they may have changed since the request.
				                    if (banner.getVisibility() == View.GONE && !(Boolean) current_PaidFlag && application.getNonMarketCode()!=2) {
				                            banner.setVisibility(View.VISIBLE);
				                    }
				            }
				    	});
			    		
			    		adView.loadAd(adRequest);
			    		
			    	} catch (Exception e) {}
				} else if (current_PaidFlag==true && banner.getVisibility()==View.VISIBLE) {
					banner.setVisibility(View.GONE);
					
					MarginLayoutParams topParams = (MarginLayoutParams) top.getLayoutParams();
					topParams.setMargins(0, 0, 0, 0);
					
				}		    	
		    }
		}
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses ad activity while the screen is in the background; onResume resumes it.
		if (adView!=null) {
			adView.pause();			
		}
	}
    
    
	/**
	 * Asks for write access to shared storage where the app still keeps its files there; under
	 * scoped storage the app's own folders need no permission.
	 */
	public void checkWriteStoragePermission() {
		// The result comes back through onRequestPermissionsResult with request code 101.
		if (!StorageManager.usingScopedStorage()
				&& !RuntimePermissionUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			RuntimePermissionUtil.requestPermission(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 101);
		}
	}

	/** Leaves this screen for the Dashboard. */
	public void callPreviousActivity() {
		// Unlike the home paths, it sends no "kill" broadcast and sets no clear-top flags; only
		// this activity finishes.
		startActivity(new Intent(this, Dashboard.class));
		finish();
	}

	public void captureVideo() {
		captureVideo(null);
	}

	 /**
	  * Decision order: external storage must be mounted; then the camera hardware is checked; then
	  * the saved "sonymode" either shortcuts to a screen or a chooser dialog is shown. "Always"
	  * stores the chosen index plus one, so "1" and "2" act as shortcuts, while "3" or the default
	  * "0" still show the three-item chooser.
	  */
	 void captureVideo(View v) {
		 String sonymode="0";
		 // Re-reads preferences here so that a sonymode saved by an earlier dialog is seen.
		 // application, however, must already have been set by loader.
		 app_preferences = PreferenceManager.getDefaultSharedPreferences(BaseFragmentActivity.this);
		 sonymode=app_preferences.getString("sonymode", "0");
		
		 if (application.getStorageMountedFlag()==true) {
			 final PackageManager packageManager = getPackageManager();
			 boolean cam=false;
			 cam= packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
			 // FEATURE_CAMERA covers only a rear camera, so a front camera is accepted as a
			 // fallback, except on products whose name contains "NOOK".
			 if (cam==false && !(Build.PRODUCT.contains("NOOK"))) {
				 cam= packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
			 }
			 // Without a usable camera only importing or external cameras are offered
			 if (cam==false) {
				// Without a camera, index 0 of this chooser is import, so a saved "1" goes
				// straight to V1Importer. With a camera, "1" means native capture instead.
				if (sonymode.equals("1")) {
    				Intent sony=new Intent(BaseFragmentActivity.this, V1Importer.class);
    	            startActivity(sony);	
				} else {
					final CharSequence[] items = {getString(R.string.v1_import), getString(R.string.sony_capture), getString(R.string.gopro_capture)};
					AlertDialog.Builder builder = new AlertDialog.Builder(BaseFragmentActivity.this);
				    builder.setTitle(getString(R.string.capture_method));
					
					// Saves the choice as sonymode before starting the screen: 0 goes to
					// V1Importer, 1 to SonyConnectCamera_New and 2 to GoProConnectActivity, each
					// camera screen with whichOne 0.
					builder.setPositiveButton(getString(R.string.always), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
		                	editor=app_preferences.edit();
							editor.putString("sonymode", ""+(selectedSelection+1));
							editor.commit();
							
							Intent sony=null;
							if (selectedSelection==1) {
								sony=new Intent(BaseFragmentActivity.this, SonyConnectCamera_New.class);
								sony.putExtra("whichOne", 0);
							} else if (selectedSelection==2) {
								sony=new Intent(BaseFragmentActivity.this, GoProConnectActivity.class);
								sony.putExtra("whichOne", 0);
								startActivity(sony);
							} else {
								sony=new Intent(BaseFragmentActivity.this, V1Importer.class);
							}
		                	startActivity(sony);	
	                       
	                        dialog.cancel();
		                }
					});
					// Starts the same screens as "Always" without saving sonymode, so the chooser
					// appears again next time.
					builder.setNegativeButton(getString(R.string.just_once), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent sony=null;
							if (selectedSelection==1) {
								sony=new Intent(BaseFragmentActivity.this, SonyConnectCamera_New.class);
								sony.putExtra("whichOne", 0);
							} else if (selectedSelection==2) {
								sony=new Intent(BaseFragmentActivity.this, GoProConnectActivity.class);
								sony.putExtra("whichOne", 0);
								startActivity(sony);
							} else {
								sony=new Intent(BaseFragmentActivity.this, V1Importer.class);
							}
		                	startActivity(sony);	
		               
							dialog.cancel();
						}
					});
					
					// A radio tap only records the index; nothing starts until "Always" or "Just
					// once" is pressed.
					builder.setSingleChoiceItems(items, selectedSelection, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
		                selectedSelection=item;
		                }
		            });
					
					
					AlertDialog alert = builder.create();
			        
			        try {
			        	if(!this.isFinishing()) { 
			        		alert.show();
			        	}
			        } catch (Exception e) {}
				}
	             
            } else if (sonymode.equals("1") && (Build.VERSION.SDK_INT >= 8)&& !(app_preferences.getBoolean("override_native_capture",false))) {
    			Intent sony=new Intent(BaseFragmentActivity.this, CaptureVideo4.class);
	            startActivity(sony);
            } else if (sonymode.equals("2")) {
    			Intent sony=new Intent(BaseFragmentActivity.this, SonyConnectCamera_New.class);
	            startActivity(sony);
             } else {
            	 
            	CharSequence[] items=null;
            	if (sonymode.equals("1")) {
            		items = new CharSequence[] {getString(R.string.capture), getString(R.string.importer)};
				} else {
					items = new CharSequence[] {getString(R.string.v1_capture), getString(R.string.sony_capture), getString(R.string.gopro_capture)};
				}
        	
            	// Reached with "1" only when override_native_capture is set or the API is below 8,
            	// so choosing capture normally opens CaptureVideo2. Index 1 always imports.
            	if (sonymode.equals("1")) {
	        		final CharSequence[] items2 = {getString(R.string.capture), getString(R.string.importer)};
		    	
			    	AlertDialog.Builder builder = new AlertDialog.Builder( BaseFragmentActivity.this );
			    	builder.setTitle( getString(R.string.capture_method) );
			    	builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			            }
			        });
			    	builder.setItems(items2, new DialogInterface.OnClickListener() {
			    	    public void onClick(DialogInterface dialog, int item) {
			    	    	dialog.dismiss();	    	    	
			    	    	Intent cap=null;
			    	    	if (item==1) {
			    	    		cap=new Intent(BaseFragmentActivity.this, V1Importer.class);
			    	    	} else if (Build.VERSION.SDK_INT >= 8 && !(app_preferences.getBoolean("override_native_capture",false))){
				            	Toast.makeText(getApplicationContext(),
								getString(R.string.touch_to_focus), Toast.LENGTH_LONG).show();	
			    	    		cap=new Intent(BaseFragmentActivity.this, CaptureVideo4.class);
			    	    	} else {
			    	    		cap=new Intent(BaseFragmentActivity.this, CaptureVideo2.class);			    	    		
			    	    	}
			    	        startActivity(cap);	
			    	    }
			    	});
			    	AlertDialog alert = builder.create();
			        
			        try {
			        	if(!this.isFinishing()) { 
			        		alert.show();
			        	}
			        } catch (Exception e) {}
            	} else {
        		
			    	// Three-item chooser for any sonymode other than "1" or "2". Index 0 is native
			    	// capture, 1 is SonyConnectCamera_New and 2 is GoProConnectActivity.
			    	AlertDialog.Builder builder = new AlertDialog.Builder( BaseFragmentActivity.this );
			    	builder.setTitle( getString(R.string.capture_method) );
			    	
			    	// Copied into a final local so the anonymous listeners below can read it.
			    	final CharSequence[] items2 = items;
					
					builder.setPositiveButton(getString(R.string.always), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
		                	editor=app_preferences.edit();
							editor.putString("sonymode", ""+(selectedSelection+1));
							editor.commit();
						    // Indexes 1 and 2 go to V1Importer only when their label equals the
						    // importer string; otherwise the camera-connect screen starts with
						    // whichOne 0.
						    if (selectedSelection==1) {
						    	 if (!items2[selectedSelection].equals(getString(R.string.importer))) {
		 	                		Intent sony=new Intent(BaseFragmentActivity.this, SonyConnectCamera_New.class);
		 	    		            sony.putExtra("whichOne", 0);
		 	    		            startActivity(sony);
		 	                	} else {
		 	                		Intent sony=new Intent(BaseFragmentActivity.this, V1Importer.class);
		 	    		            startActivity(sony);
		 	                	}
						    } else if (selectedSelection==2) {
						    	 if (!items2[selectedSelection].equals(getString(R.string.importer))) {
		 	                		Intent sony=new Intent(BaseFragmentActivity.this, GoProConnectActivity.class);
		 	    		            sony.putExtra("whichOne", 0);
		 	    		            startActivity(sony);
		 	                	} else {
		 	                		Intent sony=new Intent(BaseFragmentActivity.this, V1Importer.class);
		 	    		            startActivity(sony);
		 	                	}
						    } else if (Build.VERSION.SDK_INT >= 8 && !app_preferences.getBoolean("override_native_capture",false)) {
			    	    		Intent sony=new Intent(BaseFragmentActivity.this, CaptureVideo4.class);
		 	    				startActivity(sony);
		 	                }  else {
						    	final CharSequence[] items = {getString(R.string.capture), getString(R.string.importer)};
				    	
						    	AlertDialog.Builder builder = new AlertDialog.Builder( BaseFragmentActivity.this );
						    	builder.setTitle( getString(R.string.capture_method) );
						    	builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						            }
						        });
						    	builder.setItems(items, new DialogInterface.OnClickListener() {
						    	    public void onClick(DialogInterface dialog, int item) {
						    	    	dialog.dismiss();
						    	    	Intent cap=null;
						    	    	if (item==1) {
						    	    		cap=new Intent(BaseFragmentActivity.this, V1Importer.class);
						    	    	} else if (Build.VERSION.SDK_INT >= 8 && !(app_preferences.getBoolean("override_native_capture",false))) {
							            	Toast.makeText(getApplicationContext(),
											getString(R.string.touch_to_focus), Toast.LENGTH_LONG).show();	
						    	    		cap=new Intent(BaseFragmentActivity.this, CaptureVideo4.class);
						    	    	} else {
						    	    		cap=new Intent(BaseFragmentActivity.this, CaptureVideo2.class);			    	    		
						    	    	}
	
						    	        startActivity(cap);	
						    	    }
						    	});
						        AlertDialog alert = builder.create();
						        try {
						        	// Inside an anonymous listener, this would be the listener, so
						        	// the activity is named explicitly.
						        	if(!BaseFragmentActivity.this.isFinishing()) { 
						        		alert.show();
						        	}
						        } catch (Exception e) {}
		 	                	
		 	                }
	                       
	                        // Closes the chooser after the target screen or the nested dialog has
	                        // been launched.
	                        dialog.cancel();
		                }
					});
					// Same routing as "Always", but sonymode is left unchanged.
					builder.setNegativeButton(getString(R.string.just_once), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (selectedSelection==1 ) {
		 	                	if (!items2[selectedSelection].equals(getString(R.string.importer))) {
		 	                		Intent sony=new Intent(BaseFragmentActivity.this, SonyConnectCamera_New.class);
		 	    		            sony.putExtra("whichOne", 0);
		 	    		            startActivity(sony);
		 	                	} else {
		 	                		Intent sony=new Intent(BaseFragmentActivity.this, V1Importer.class);
		 	    		            startActivity(sony);
		 	                	}
		 	                 } else 	if (selectedSelection==2) {
		 	                	if (!items2[selectedSelection].equals(getString(R.string.importer))) {
		 	                		Intent sony=new Intent(BaseFragmentActivity.this, GoProConnectActivity.class);
		 	    		            sony.putExtra("whichOne", 0);
		 	    		            startActivity(sony);
		 	                	} else {
		 	                		Intent sony=new Intent(BaseFragmentActivity.this, V1Importer.class);
		 	    		            startActivity(sony);
		 	                	}
		 	                 } else if (Build.VERSION.SDK_INT >= 8 && !app_preferences.getBoolean("override_native_capture",false)) {
		    	    	    	    Intent ss=new Intent(BaseFragmentActivity.this, CaptureVideo4.class);
		    	    	    	    startActivity(ss);	
			    	    	   } else {
						    	final CharSequence[] items = {getString(R.string.capture), getString(R.string.importer)};
				    	
						    	AlertDialog.Builder builder = new AlertDialog.Builder( BaseFragmentActivity.this );
						    	builder.setTitle( getString(R.string.capture_method) );
						    	builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						            }
						        });
						    	builder.setItems(items, new DialogInterface.OnClickListener() {
						    	    public void onClick(DialogInterface dialog, int item) {
						    	    	dialog.dismiss();
						    	    	Intent cap=null;
						    	    	if (item==1) {
						    	    		cap=new Intent(BaseFragmentActivity.this, V1Importer.class);
						    	    	} else if (Build.VERSION.SDK_INT >= 8 && !(app_preferences.getBoolean("override_native_capture",false))) {
							            	Toast.makeText(getApplicationContext(),
											getString(R.string.touch_to_focus), Toast.LENGTH_LONG).show();	
						    	    		cap=new Intent(BaseFragmentActivity.this, CaptureVideo4.class);
						    	    	} else {
						    	    		cap=new Intent(BaseFragmentActivity.this, CaptureVideo2.class);			    	    		
						    	    	}
	
						    	        startActivity(cap);	
						    	    }
						    	});
						        AlertDialog alert = builder.create();
						        try {
						        	if(!BaseFragmentActivity.this.isFinishing()) { 
						        		alert.show();
						        	}
						        } catch (Exception e) {}
			    	    	   }
					   
							dialog.cancel();
						}
					});
					
					// Preselects the last choice, which may still be left over from an earlier
					// no-camera dialog.
					builder.setSingleChoiceItems(items2, selectedSelection, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
		                selectedSelection=item;
		                }
		            });
					
					
					AlertDialog alert = builder.create();
			        
			        try {
			        	if(!this.isFinishing()) { 
			        		alert.show();
			        	}
			        } catch (Exception e) {}
            	}
             }	
		 } else {
			// When application reports storage as not mounted, a toast is shown and nothing is
			// launched.
			Toast.makeText(getApplicationContext(),
			getString(R.string.unmount), Toast.LENGTH_LONG).show();		 
		}
	}	
        
	@Override
	public void onBackPressed() {
		this.getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
		
		Log.d("V1",getLocalClassName().toString()+ " back pressed / getFromDash="+getFromDash());
		if (!Dashboard.mainActivityIsOpen() && getFromDash()) {
			Log.d("V1","base fragment on back killer");
			Intent dashintent = new Intent(BaseFragmentActivity.this,Dashboard.class);
		    dashintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    startActivity(dashintent);		      
		      
			Intent intent = new Intent("kill");
			intent.setType("text/plain");
			this.sendBroadcast(intent);
			
		} else {
			super.onBackPressed();
		}
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	/**
	 * Calls the activity's default back handling directly, skipping the Dashboard logic in
	 * onBackPressed.
	 */
	public void backy() { 
		Log.d("V1","backy");
		super.onBackPressed();
	}
	
	@SuppressWarnings("deprecation")
	protected void mLockScreenRotation() {
	    // Stop the screen orientation changing
	    switch (this.getResources().getConfiguration().orientation) {
	    case Configuration.ORIENTATION_PORTRAIT:
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        break;
	    case Configuration.ORIENTATION_LANDSCAPE:
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        break;
	    }
	}
	
	protected void mUnLockScreenRotation() {
	    // Allow the screen to rotate normally.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}	

	/**
	 * Finishes its activity on any "kill" broadcast of type text/plain, including one this same
	 * activity sent.
	 */
	private final class KillReceiver extends BroadcastReceiver {
		public KillReceiver () { }
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}		
    
    /**
     * Walks the tree depth first, detaching each background drawable's callback so the drawable no
     * longer refers to its view. Children are removed only after the loop, because removing them
     * inside it would shift the indices. An AdapterView throws from removeAllViews, and
     * onDestroy's catch absorbs that.
     */
    private void unbindDrawables(View view) {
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
    protected void onResume() {
            super.onResume();

            if (mKillReceiver == null) {
                    mKillReceiver = new KillReceiver();
                    registerReceiver(mKillReceiver, IntentFilter.create("kill",
                                    "text/plain"));
            }
        	
    		if (adView!=null) {
    			adView.resume();			
    		}	
    }    
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
			
		try {
            // Throws if the receiver was never registered, for example when the activity is
            // destroyed before its first onResume; the catch absorbs that.
            unregisterReceiver(mKillReceiver);
		} catch (Exception e) { } 
						
		try {	
			// Layouts without a RootView id give null here, and the resulting exception is
			// swallowed.
			unbindDrawables(findViewById(R.id.RootView));
		} catch (Exception e) { }		
		
		if(alert != null && alert.isShowing()){
			alert.dismiss();
		}
		
		// Removes the ad's child views before destroying it.
		if (adView!=null) {
			adView.removeAllViews();			
			adView.destroy();
		}	
		
	   	Log.d("V1",getLocalClassName().toString()+ " on destroy / getFromDash="+getFromDash());			
        // Only asks the runtime to collect; it does not force a collection.
        System.gc();
		
	}	

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
      return true;
    }    
	
}
