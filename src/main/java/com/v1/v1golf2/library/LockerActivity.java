/*
 * Hosts the locker screen. onCreate reads the login and paid state from the default preferences
 * and sets up the layout, and onResume sends the user back to Dashboard and finishes when no login
 * is stored. The activity is the listener for LockerFragment and LockerDetailFragment callbacks.
 * It updates a detail fragment in place when one is in the layout, and otherwise starts
 * LockerDetailActivity with the status and swing extras. A READ_CONTACTS check with request code
 * 104 and a rationale dialog lets the user retry the request or leave.
 */
package com.v1.v1golf2.library;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.permissions.RuntimePermissionUtil;

public class LockerActivity extends BaseFragmentActivity implements LockerFragment.OnLockerSelectedListener, LockerDetailFragment.OnChangedListener, LockerDetailFragment.OnVideoSelectedListener {

	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;

	/**
	 * Static, so they hold the values from the last onCreate or onResume of any instance; "0" is
	 * the default when nothing is stored.
	 */
	static String Login_String = "0";
	static String Login_String2 = "0";

	private V1GolfLib application;

	Boolean paidFlag;

	/**
	 * Read from the lockerChanged preference, defaulting to true when absent.
	 */
	Boolean locker_changed;

	FragmentManager fm;

	/**
	 * Starts a Flurry session that onStop ends.
	 */
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, this.getString(R.string.flurry_id));
	}

	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			if(!Consts.appsWithCutomTheme.contains(getPackageName())){
				setTheme(android.R.style.Theme_Holo);	
			}
		}

		

		application = (V1GolfLib) getApplication();

		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = app_preferences.edit();

		setContentView(R.layout.locker_activity_fragment);

		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
		paidFlag = app_preferences.getBoolean("PaidFlag", true);
		locker_changed = app_preferences.getBoolean("lockerChanged", true);

		TextView title_text = (TextView) findViewById(R.id.title_text);

		if (Build.VERSION.SDK_INT < 11) {
			String text2 = title_text.getText() + getString(R.string.space_dash)
					+ getString(R.string.locker);
			title_text.setText(text2);
		}

			
			loader(getString(R.string.locker));
			bannerLayoutUpdate();

	}
	
	/**
	 * Returns true only when READ_CONTACTS is already granted; otherwise it starts an asynchronous
	 * request with code 104 and returns false, and the answer arrives later in
	 * onRequestPermissionsResult.
	 */
	public boolean checkAccountPermission(){
		 if(RuntimePermissionUtil.checkPermission(this, Manifest.permission.READ_CONTACTS)){
			 return true;
		 }else{
			 RuntimePermissionUtil.requestPermission(this, new String[]{Manifest.permission.READ_CONTACTS}, 104);
		 }
		 return false;
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == 104){
			// shouldShowRequestPermissionRationale is true after an earlier plain denial; it is
			// false once granted or permanently denied, so those cases show nothing. In the
			// dialog, the negative button calls callPreviousActivity and the positive one asks
			// again with the same code 104.
			if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
				RuntimePermissionUtil.showRationaleMessage(this, "V1 Sports needs permission to retrieve your Google Accounts, in order to associate with your Google Play Store account. We do not share your information with other third part organizations", 
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which){
								case DialogInterface.BUTTON_NEGATIVE:
									callPreviousActivity();
									break;
								case DialogInterface.BUTTON_POSITIVE:
									RuntimePermissionUtil.requestPermission(LockerActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 104);
									break;
								}
								
							}
					
						});
				
	        }
		}
	}
	/**
	 * Runs on every return to the screen, so a logout made elsewhere is noticed here. When both
	 * login keys read "0" the activity always finishes. Before that, it opens Dashboard and
	 * broadcasts a "kill" intent only if Dashboard.mainActivityIsOpen() returns false.
	 */
	protected void onResume() {
		super.onResume();

		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");

		if (Login_String.equals("0") && Login_String2.equals("0")) {
			// Not logged in: return to the dashboard
			if (!Dashboard.mainActivityIsOpen()) {

				Intent i = new Intent(this, Dashboard.class);
				// Close all views above the dashboard
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);

				Intent killIntent = new Intent("kill");
				killIntent.setType("text/plain");
				sendBroadcast(killIntent);

				// Applies to the Dashboard launch just started.
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
			finish();
		}
	}

	@Override
	public void onLockerSelected(String Status, String StatusName) {

		LockerDetailFragment LockerDetailFragment = (LockerDetailFragment) getSupportFragmentManager()
				.findFragmentById(R.id.locker_detail_fragment);

		Log.d("V1", Status);
		Log.d("V1", StatusName);

		if (LockerDetailFragment != null && LockerDetailFragment.isInLayout()) {
			// Detail fragment is shown, we're in two-pane layout...

			// Update the detail list in place
			LockerDetailFragment.updateCursor(Status);

		} else {
			// Otherwise, we're in the one-pane layout and open the detail screen...

			Intent i = new Intent(getApplicationContext(), LockerDetailActivity.class);
			i.putExtra("StatusID", Status);
			i.putExtra("StatusIDName", StatusName);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);

		}

	}

	/**
	 * Maps status "0" to "3" to display names; any other value leaves StatusName null, and the
	 * StatusIDName extra is then left out. Example: status "2" sends the accepted label together
	 * with the swing, academy and position extras.
	 */
	@Override
	public void onVideoSelected(String Status, String SwingID, String Academy,
			Integer selectedPosition) {

		String StatusName = null;

		if (Status.equals("0")) {
			StatusName = getString(R.string.neww);
		} else if (Status.equals("1")) {
			StatusName = getString(R.string.assigned);
		} else if (Status.equals("2")) {
			StatusName = getString(R.string.accepted);
		} else if (Status.equals("3")) {
			StatusName = getString(R.string.analyzed);
		}

		Intent i = new Intent(getApplicationContext(), LockerDetailActivity.class);
		i.putExtra("StatusID", Status);
		if (StatusName != null) {
			i.putExtra("StatusIDName", StatusName);
		}
		i.putExtra("SwingID", SwingID);
		i.putExtra("AcademyID", Academy);
		i.putExtra("selectedPosition", selectedPosition);

		startActivity(i);

		LockerDetailFragment LockerDetailFragment = (LockerDetailFragment) getSupportFragmentManager()
				.findFragmentById(R.id.locker_detail_fragment);

		// The slide transition is applied only when a detail fragment sits in this layout; in the
		// one-pane layout the platform default animation is used.
		if (LockerDetailFragment != null && LockerDetailFragment.isInLayout()) {

			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);

		}

	}

	@Override
	public void onVideoSelected(String SwingID, String Academy, Integer ViewFeeder) {

	}

	@Override
	public void onFragmentChanged() {

		// Refresh Locker list under new locker setup

		LockerFragment aFragment = (LockerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.locker_activity_fragment);

		// isInLayout is true only for fragments declared in the layout XML, so a fragment added by
		// a transaction is not refreshed here.
		if (aFragment != null && aFragment.isInLayout()) {
			aFragment.refreshLoader();
		}

		// Refresh the detail list as well

		LockerDetailFragment bFragment = (LockerDetailFragment) getSupportFragmentManager()
				.findFragmentById(R.id.locker_detail_fragment);

		if (bFragment != null && bFragment.isInLayout()) {
			Log.d("V1", "refreshing detail list");
			bFragment.refreshLoader();
		}

	}

}
