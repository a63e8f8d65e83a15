/*
 * Activity for the drills screen. It applies the theme, loads the drill_fragment layout, reads the
 * logged-in user IDs and the PaidFlag preference, and sets the screen title with a drills suffix.
 * It then calls loader("") and bannerLayoutUpdate() from BaseFragmentActivity.
 */
package com.v1.v1golf2.library;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.flurry.android.FlurryAgent;

public class DrillsActivity extends BaseFragmentActivity {

	/**
	 * These fields are static, so they hold the most recently loaded user IDs for every instance;
	 * "0" is the value when no user is stored.
	 */
	static String Login_String = "0", Login_String2 = "0";
	
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	
	private V1GolfLib application;
	
    FragmentManager fm;
	Boolean paidFlag;
	String currentSwingID = "", currentStatusID = "";

	@Override
	protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The Holo theme is set before setContentView so inflated views use it; packages listed in
		// Consts.appsWithCutomTheme keep their own theme.
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			if(!Consts.appsWithCutomTheme.contains(getPackageName()))
				setTheme(android.R.style.Theme_Holo);

		application = (V1GolfLib) getApplication();
		
		setContentView(R.layout.drill_fragment);
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    editor = app_preferences.edit();
		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
		
	    // A missing PaidFlag counts as paid here.
	    paidFlag = app_preferences.getBoolean("PaidFlag",true);
	    
		TextView tv = (TextView)findViewById(R.id.title_text);
		
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, the title goes to the action bar and the in-layout top menu is
			// hidden; older versions append the suffix to the layout's title text instead.
			findViewById(R.id.top_menu).setVisibility(View.GONE);
			
	        ActionBar ab = getActionBar();

	        if (ab != null)
	        	ab.setTitle(tv.getText()+getString(R.string.space_dash)+getString(R.string.drills));
		} else {
			tv.setText(tv.getText()+getString(R.string.space_dash)+getString(R.string.drills));
		}

		loader("");
		
		bannerLayoutUpdate();		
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
	public void onResume() {
		Log.d("V1", "Drills Activity OnResume");
	   super.onResume();
	}
	
}
