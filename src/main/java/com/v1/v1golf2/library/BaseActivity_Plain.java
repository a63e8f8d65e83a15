/*
 * Base activity that applies the Holo theme and an up-enabled action bar, and reads from the
 * launch extras whether the screen was opened from the dashboard. Each instance registers a
 * KillReceiver once, in onResume, and removes it in onDestroy, so a "kill" broadcast of type
 * text/plain finishes every screen built on this class. The back and home handlers bring Dashboard
 * forward and then send that broadcast. createV1Directory may first call checkExternalSD to record
 * storage flags, then creates the storage directory and, only when it had to create it, resets
 * saved hashes, login ids and database tables.
 */
package com.v1.v1golf2.library;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import java.io.File;

@SuppressLint("NewApi")
public class BaseActivity_Plain extends Activity {
	/**
	 * Cast from getApplication in onCreate, and assigned again in checkExternalSD and
	 * createV1Directory before each use.
	 */
	private V1GolfLib application;
	/**
	 * Null until the first onResume; once it is set, later resumes skip registration, so there is
	 * at most one receiver per instance.
	 */
	private KillReceiver mKillReceiver;
	/**
	 * Changed only through setFromSonyApp; when true, back navigation reopens CaptureVideo4 with
	 * fromSonyCamApp set.
	 */
	private Boolean fromSonyApp = false;
	private Boolean fromDash = false;
	
	public void setFromSonyApp(Boolean fsa){
		fromSonyApp = fsa;
	}
	
	public Boolean getFromSonyApp(){
		return fromSonyApp;
	}
	
	public void setFromDash(Boolean fsa){
		fromDash = fsa;
	}
	
	public Boolean getFromDash(){
		return fromDash;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Theme and action bar setup run only on API 11 and above; packages listed in
		// Consts.appsWithCutomTheme keep their own theme.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			if (!Consts.appsWithCutomTheme.contains(getPackageName())) {
				setTheme(android.R.style.Theme_Holo);
			}
			
			ActionBar actionBar = this.getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayUseLogoEnabled(true);
				// Home-as-up makes the action bar icon report android.R.id.home, which
				// onOptionsItemSelected handles.
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		// pick up the bundle!
		Bundle extras = getIntent().getExtras();
        // getBoolean returns false for a missing key, so fromDash becomes true only when the
        // launcher put true.
        if (extras != null) {
        	setFromDash(extras.getBoolean("fromDash"));
        }
		
		application = (V1GolfLib) getApplication();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The receiver may never have been registered if the activity was destroyed before its
		// first resume; any exception from unregisterReceiver is ignored.
		try { unregisterReceiver(mKillReceiver); } catch (Exception e) { }
	}
	
	@Override
	protected void onResume() {
	  super.onResume();
	  
	  // The receiver stays registered through onPause and is removed only in onDestroy, so a kill
	  // broadcast also finishes this activity while it is in the background.
	  if (mKillReceiver == null) {
      mKillReceiver = new KillReceiver();
      // The filter matches on both action and MIME type, so a kill intent without the text/plain
      // type would not reach this receiver.
      IntentFilter killfilter = IntentFilter.create("kill", "text/plain");
      registerReceiver(mKillReceiver, killfilter);
    }
	}
	
	@Override
	public void onBackPressed() {
        // All four conditions are needed. Example: Dashboard closed, fromDash true, fromSonyApp
        // false, and a class name without CaptureVideo4 means Dashboard is started and every
        // activity with a registered KillReceiver finishes.
        if (Dashboard.mainActivityIsOpen() == false && this.getFromDash() && this.getFromSonyApp() == false && !this.getLocalClassName().contains("CaptureVideo4")) {
    		Intent i = new Intent(this, Dashboard.class);
    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		startActivity(i);
    		
			Intent killSelfIntent = new Intent("kill");
			killSelfIntent.setType("text/plain");
			// This activity receives its own broadcast as well, and super.onBackPressed below
			// still runs.
			sendBroadcast(killSelfIntent);
        } else if (this.getFromSonyApp()) {
        	Intent i = new Intent(this, CaptureVideo4.class);
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	i.putExtra("fromSonyCamApp", true);
    		startActivity(i);
        }
        
        // Runs after either branch, so the activity always goes through default back handling and
        // gets the slide animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only android.R.id.home is acted on, but every item returns true, which tells the
		// framework the selection was consumed.
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent i = new Intent(this, Dashboard.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				
				Intent killSelfIntent = new Intent("kill");
		    	killSelfIntent.setType("text/plain");
		        sendBroadcast(killSelfIntent);
		        
				break;
		}
		return true;
	}

	private final class KillReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
           finish();
    }
  }
	
	/**
	 * Trims a known suffix from StorageManager.getGenericDirectory to get a candidate root, adds
	 * up the sizes of its top-level entries, and writes flags to the default preferences.
	 */
	public void checkExternalSD() {
		long totalSize = 0;
		application = (V1GolfLib) getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		String alternativePath = null;

		// see if an external sd card is mounted
		String newPath = StorageManager.getGenericDirectory();
		// Example: "/mnt/sdcard-ext" loses its last 4 characters "/ext" and becomes "/mnt/sdcard";
		// a path that ends in "/external_sd" loses those 12 characters; any other path uses
		// "/mnt/sdcard".
		if (newPath.contains("external_sd")) alternativePath = newPath.substring(0, newPath.length() - "/external_sd".length());
		else if (newPath.contains("sdcard-ext")) alternativePath = newPath.substring(0, newPath.length() - "/ext".length());
		else alternativePath = "/mnt/sdcard";

		File altDir = new File(alternativePath);
		if (altDir.exists() == true) {
			
			// listFiles returns null for an unreadable directory. Only the top-level entries are
			// counted, and the loop adds File.length for each of them.
			File[] altFiles = altDir.listFiles();
			if (altFiles != null) {
				for (File f : altFiles) {
					totalSize += f.length();
				}
			}
			
			// any additional information will mean the file must be read from the ext SD card
			if (totalSize > 1000) {
				prefsEditor.putBoolean("UseInternal", true);
			}
			
			prefsEditor.putBoolean("external_sd", true);
			prefsEditor.commit();
		}
	}
	
	public void createV1Directory() {
		int hasInternal = 0;
		application = (V1GolfLib) getApplication();
		hasInternal = application.getHasInternalCode();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences internalPrefs = prefs;
		SharedPreferences.Editor internalPrefsEditor = internalPrefs.edit();
		Boolean external_sd = internalPrefs.getBoolean("external_sd", false);
		// The check runs only when the internal code is neither 1 nor 2 and no external_sd flag
		// has been saved yet.
		if (hasInternal != 1 && hasInternal != 2 && !external_sd) checkExternalSD();
		
		Boolean hasNonRemovable = application.getNonRemovableFlag();
		
		File destDir = new File(StorageManager.getGenericDirectory());
		// The reset runs only when the directory is missing and external storage is mounted or the
		// non-removable flag is set; an existing directory leaves the preferences and database as
		// they are.
		if (destDir.exists() == false && (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED) || hasNonRemovable)) {
			destDir.mkdirs();
			
			// reset state variables
			internalPrefsEditor.putInt("lockerHash", 0);
			internalPrefsEditor.putInt("modelsDrillsHash", 0);
			internalPrefsEditor.putInt("tipsHash", 0);
			internalPrefsEditor.putString("LoggedInUser", "0");
			internalPrefsEditor.putString("LoggedInUser_ISA", "0");
			internalPrefsEditor.commit();
			
			// clear DB
			this.getContentResolver().delete(Uri.parse("content://" + this.getPackageName() + ".library.db/delete_all_capimp/"), null, null);
			this.getContentResolver().delete(Uri.parse("content://" + this.getPackageName() + ".library.db/delete_all_modeldrill/"), null, null);
			this.getContentResolver().delete(Uri.parse("content://" + this.getPackageName() + ".library.db/delete_all_swing/"), null, null);
			this.getContentResolver().delete(Uri.parse("content://" + this.getPackageName() + ".library.db/delete_all_queue/"), null, null);
		}
	}
}
