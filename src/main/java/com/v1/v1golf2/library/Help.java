/*
 * Lists help topics and opens Help_Item for the tapped one, passing its position in the shown
 * list. The topic array depends on the build: a non-market code of 2 selects one array, a pro app
 * another, and anything else the default. While the screen exists, the Intercom launcher is shown
 * for logged-in users and hidden again in onDestroy; Flurry sessions follow onStart and onStop.
 */
package com.v1.v1golf2.library;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.util.Utils;

import io.intercom.android.sdk.Intercom;

public class Help extends BaseListActivity_Plain {
	
	private V1GolfLib application;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// setTheme only takes effect before super.onCreate; packages listed in
    	// Consts.appsWithCutomTheme keep their own theme.
    	if (Build.VERSION.SDK_INT >= 11 && !Consts.appsWithCutomTheme.contains(this.getPackageName())) {
   			this.setTheme(android.R.style.Theme_Holo);
   		}
        super.onCreate(savedInstanceState);
        FlurryAgent.onPageView();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String loggedInUser = settings.getString("LoggedInUser", "0");
		String loggedInUser_ISA = settings.getString("LoggedInUser_ISA", "0");
		// A user counts as logged in when either stored id differs from the default 0.
		if (loggedInUser.equals("0") && loggedInUser_ISA.equals("0")) {
		} else {
			Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);
		}
        
        application = (V1GolfLib)this.getApplication();
        String[] coursesArray;

        if(application.getNonMarketCode() == 2) { coursesArray =  getResources().getStringArray(R.array.help_topics_nook); }
        else if(Utils.isProApp(this)) { coursesArray =  getResources().getStringArray(R.array.help_topics_v1pro); }
        else {coursesArray = getResources().getStringArray(R.array.help_topics); }

        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, coursesArray));
        
        ListView lv = getListView();
        lv.setTextFilterEnabled(true);
       
		setContentView(R.layout.help);
		
		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar ab = getActionBar();
			if( ab != null) {
				ab.setDisplayUseLogoEnabled(true);
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setTitle(getString(R.string.help));
			}
		}
    }
    
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, this.getString(R.string.flurry_id));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

		Intent i = new Intent(Help.this, Help_Item.class);
		i.putExtra("index", position);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }  
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
    }
    
    @Override
	public boolean onSearchRequested() {
    	// Returning false turns off the search key on this screen.
    	return false;
    }
}
