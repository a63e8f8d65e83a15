/*
 * Shows the slide-out menu's seven entries and turns a tap into the matching screen.
 * onActivityCreated reads two login ids and a paid flag from the default shared preferences once
 * and fills the list. onListItemClick checks those cached values to send users who are not logged
 * in to the login screen, otherwise starts the chosen activity. It then closes the host
 * SlideMenu's slide-out, except for Capture.
 */
package com.v1.v1golf2.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

public class SlideFragment extends BaseListFragment {
	
	private SharedPreferences app_preferences;
	/**
	 * Defaults to true when no "PaidFlag" is stored, so the global login gate stays off unless the
	 * flag is saved as false.
	 */
	private Boolean current_PaidFlag;
    /**
     * "0" means no user; every login check compares both ids against "0".
     */
    String Login_String = "0";
	String Login_String2 = "0";
 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	    app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // Read only here, so a login made later is not seen by clicks until this fragment is
	    // created again.
	    Login_String = app_preferences.getString("LoggedInUser", "0");
	    Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
	    current_PaidFlag = app_preferences.getBoolean("PaidFlag", true);
		
		// The label order fixes positions 0 to 6 in the onListItemClick switch, so reordering the
		// labels needs matching case changes.
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new String[] {
				" " + getString(R.string.locker),
				" " + getString(R.string.stored), 
				" " + getString(R.string.library),
				" " + getString(R.string.capture),
				" " + getString(R.string.help),
				" " + getString(R.string.store),
				" " + getString(R.string.settings)
		}));
		getListView().setCacheColorHint(0);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent view_intent = null;
		
		boolean isSlideAnimated = true;  // Close the slide menu after handling the click.
		
		// With both ids "0" and PaidFlag false, every entry except Help goes to login, e.g.
		// tapping Library (2) opens V1GALogin with caller "Dashboard", and Capture (3) does not
		// run.
		if(Login_String.equals("0") && Login_String2.equals("0") && !current_PaidFlag && position != 4)
		{
			view_intent = new Intent(getActivity(), V1GALogin.class);
			// Locker (0) opens login with no caller extra.
			if(position != 0)
	    	{
	    		view_intent.putExtra("caller","Dashboard");
	    	}
		} else {
			switch (position) {
			
			case 0:  // Locker
				if(Login_String.equals("0") && Login_String2.equals("0"))
				{
					view_intent = new Intent(getActivity(), V1GALogin.class);
				} else {
					view_intent = new Intent(getActivity(), LockerActivity.class);
				}
				break;
			case 1:  // Stored
				view_intent = new Intent(getActivity(), StoredActivity.class);
				break;
			case 2:  // Library
				view_intent = new Intent(getActivity(), LibraryActivity.class);
				break;
			case 3:  // Capture Video
				// The menu stays open here; the capture action takes over instead.
				isSlideAnimated = false;  
				ImageView capture_video = (ImageView) this.getActivity().findViewById(R.id.title_capture);
				// Uses the title bar's capture button when the host layout has one, otherwise
				// calls the host directly, which must then be a SlideMenu or the cast throws.
				if(capture_video != null) 
				{
					capture_video.performClick();
				} else {
					((SlideMenu)getActivity()).captureVideo();
				}
				break;
			case 4:  // Help
				view_intent = new Intent(getActivity(), Help.class);
				break;
			case 5:  // Store
				if(Login_String.equals("0") && Login_String2.equals("0"))
				{
					// Started here, so view_intent stays null and the later null check does not
					// start a second screen.
					Intent login_intent = new Intent(getActivity(), V1GALogin.class);
					login_intent.putExtra("caller","Store");
					startActivity(login_intent);
				} else {
					view_intent = new Intent(getActivity(), StoreListActivity.class);
				}
				break;
			case 6: // Application Settings
				view_intent = new Intent(getActivity(), ApplicationSettings.class);
				break;
			}
		}
		
		if(view_intent != null) 
		{
			startActivity(view_intent);
		}
		
		if(isSlideAnimated)
		{
			((SlideMenu)getActivity()).getSlideoutHelper().close();
		}
		
	}
	
}
