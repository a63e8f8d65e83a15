/*
 * Performs logout entirely inside onCreate and shows no layout. It deletes the queued and swing
 * rows through the app's content provider and resets the login preferences. Then it clears the
 * application's current user and the Intercom user, and finishes. If the launching intent has the
 * extra "forwardToLogin" equal to the string "true", V1GALogin is started first.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import com.flurry.android.FlurryAgent;

import io.intercom.android.sdk.Intercom;

public class V1GALogout extends Activity {
	
	static final int clearAllData = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FlurryAgent.onPageView();
		
		// The provider authority is built from the package name, so each app package deletes from
		// its own database.
		getContentResolver().delete(Uri.parse("content://" + getPackageName()
				+ ".library.db/delete_all_queue/"), null, null);
		getContentResolver().delete(
				Uri.parse("content://" + getPackageName()
						+ ".library.db/delete_all_swing/"), null, null);
		
		SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(V1GALogout.this);
		Editor editor = mSharedPreference.edit();

		// Identifiers are reset to "0", text to "", and flags to their logged-out values; the JWT
		// expiry becomes 0 and both tokens become empty.
		editor.putString("LoggedInUser", "0");
		editor.putString("LoggedInUser_ISA", "0");
		editor.putString("V1Pro_AcademyID", "0");
		editor.putString("V1Pro_AcademyMobile", "0");
		editor.putString("V1Pro_AcademyYouTube", "0");
		editor.putString("V1Pro_AcademyFacebook", "0");
		editor.putString("V1Pro_AcademyTwitter", "0");
		editor.putBoolean("lesson_v1_logo", true);
		editor.putString("FullName", "");
		editor.putString("InstructorID", "0");
		editor.putString("InstructorName", "");
		editor.putString("currentStudent_Name", "");
		editor.putString("currentStudent_StudentID", "0");
		editor.putString("currentStudent_Phone", "");
		editor.putBoolean("currentStudent_SMS", false);
		editor.putInt("currentNotifications", 0);
		editor.putString("Compare_FirstSwing", "");
		editor.putBoolean("lockerChanged",true);
		editor.putString("currentStudent_StudentID", "0");
		editor.putString("currentStudent_Name", "");
		editor.putBoolean("currentStudent_SMS", false);
		editor.putBoolean("PaidFlag", false);
		editor.putLong("jwt.expires_at",0);
		editor.putString("jwt.access_token","");
		editor.putString("jwt.refresh_token","");
		
		// apply() writes the resets asynchronously; the clear() and commit() that follow then
		// empty these preferences synchronously.
		editor.apply();
		editor.clear();
		editor.commit();
		

		((V1GolfLib) this.getApplication()).clearCurrentUser();
		/** Intercom - logout**/
		Intercom.client().logout();
		// The service is stopped here only below Froyo.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			stopService(new Intent(this, NotifyingService.class));
		}
		Bundle extra = getIntent().getExtras();
		if(extra != null){
			// Comparing from the literal side handles a missing extra, which yields null.
			if("true".equals(extra.getString("forwardToLogin"))){
			   Intent myIntent = new Intent(V1GALogout.this, V1GALogin.class);
			   startActivity(myIntent);
			}
		}
		finish();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	} 

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
