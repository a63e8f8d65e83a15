/*
 * ListActivity counterpart of BaseActivity_Plain, with the same theme and action bar setup, the
 * same fromDash read from the launch extras, and the same KillReceiver that is registered once and
 * finishes the activity on a kill broadcast. Back handling differs: it either opens Dashboard and
 * finishes only itself, without broadcasting, or uses the default back behaviour. It holds no
 * application reference and has no storage helpers.
 */
package com.v1.v1golf2.library;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

@SuppressLint("NewApi")
public class BaseListActivity_Plain extends ListActivity {
	private KillReceiver mKillReceiver;
	/**
	 * Set from the launch extras in onCreate; false unless the launcher put true.
	 */
	private Boolean fromDash = false;
	
	public void setFromDash(Boolean fsa){
		fromDash = fsa;
	}
	
	public Boolean getFromDash(){
		return fromDash;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			if (!Consts.appsWithCutomTheme.contains(getPackageName())) {
				setTheme(android.R.style.Theme_Holo);
			}
			
			ActionBar actionBar = this.getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayUseLogoEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
		
		// pick up the bundle!
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	setFromDash(extras.getBoolean("fromDash"));
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Any exception is ignored, for example when the activity was destroyed before onResume
		// ever registered the receiver.
		try { unregisterReceiver(mKillReceiver); } catch (Exception e) { }
	}
	
	@Override
	protected void onResume() {
	  super.onResume();
	  
	  // Registered once per instance and removed only in onDestroy, so a broadcast also closes
	  // this screen while it is paused.
	  if (mKillReceiver == null) {
      mKillReceiver = new KillReceiver();
      IntentFilter killfilter = IntentFilter.create("kill", "text/plain");
      registerReceiver(mKillReceiver, killfilter);
    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent i = new Intent(this, Dashboard.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				
				Intent killSelfIntent = new Intent("kill");
		    	killSelfIntent.setType("text/plain");
		        // Unlike back navigation, the home button closes every screen with a registered
		        // receiver, this one included.
		        sendBroadcast(killSelfIntent);
		        
				break;
		}
		// Every item returns true, whether or not it was handled.
		return true;
	}
	
	@Override
	public void onBackPressed() {
        // With Dashboard closed and fromDash true, Dashboard is brought forward and only this
        // activity finishes, with no kill broadcast; otherwise super.onBackPressed runs alone,
        // without the slide animation.
        if (Dashboard.mainActivityIsOpen() == false && this.getFromDash()) {
    		Intent i = new Intent(this, Dashboard.class);
    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		startActivity(i);
    		
    		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    		
    		finish();
        } else {
        	super.onBackPressed();
        }
    }

	private final class KillReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
           finish();
    }
  }
}
