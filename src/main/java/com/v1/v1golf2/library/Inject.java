/*
 * Reads an affiliate, academy and sport id from the path segments of the URI that launched this
 * activity, stores them in the default preferences, then opens SplashScreen and finishes. Offline,
 * or on any exception, AffiliateID is set to "-1". New ids are written only when no AffiliateID
 * was stored before or the first segment is "-2" or "-3". A "-2" skips the splash screen, and
 * neither "-2" nor "-3" commits anything.
 */
package com.v1.v1golf2.library;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.util.NetworkConnectionUtils;

import java.util.List;

public class Inject extends BaseActivity {
	private Boolean justFinishFlag = false, testFlag = false;
	protected PostMortemReportExceptionHandler mDamageReport = new PostMortemReportExceptionHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDamageReport.initialize();

		FlurryAgent.onPageView();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		String useWebApi = prefs.getString("AffiliateID", "");

		/*incoming Affiliate ID processing*/
		String SSID = "";
		String Academy_ID = "";
		String Sport_ID = "";
		String Affiliate_ID = "-1";
		
		//if this activity is started via a string URI, set the affiliate ID
		final Intent intent = getIntent();

		boolean internet_flag = NetworkConnectionUtils.isOnline(Inject.this);
		
		if(!internet_flag){
			Affiliate_ID = "-1";
			editor.putString("AffiliateID", Affiliate_ID);
		}
		else{
			try{
				Uri uri = intent.getData(); 
				if (uri !=null){
					List<String> parameters = uri.getPathSegments();
					// Example: path /123/45/7 gives affiliate 123, academy 45, sport 7; an empty
					// path makes get(0) throw, and the catch stores -1.
					Affiliate_ID = parameters.get(0);
					if(parameters.size()>1){
						Academy_ID = parameters.get(1);
						if(parameters.size() > 2){
							Sport_ID = parameters.get(2);
						}
					}
				}
				else{
					editor.putString("AffiliateID", "-1");
					Affiliate_ID = "";
				}

				// useWebApi is the AffiliateID stored before this launch, so a non-empty stored id
				// blocks overwriting unless the new one is -2 or -3.
				if (useWebApi.equals("") || Affiliate_ID.equals("-2") || Affiliate_ID.equals("-3")){
					if (!Affiliate_ID.equals("")){
						if (Affiliate_ID.equals("-2")){
							justFinishFlag = true;
						}
						else if (Affiliate_ID.equals("-3")){
						}
						else{
							editor.putString("AffiliateID", Affiliate_ID);
							ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
							am.restartPackage("com.android.browser");
						}
					}
					else{
						editor.putString("AffiliateID", "-1");
						Affiliate_ID = "-1";
					}
					
					if(!Academy_ID.equals("")){
						editor.putString("AcademyID", Academy_ID);
					}
					
					if (getPackageName().equals("com.v1.v1sports") && !Sport_ID.equals("")){
						editor.putString("v1sports_SportID", Sport_ID);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();	
				Affiliate_ID = "-1";
				editor.putString("AffiliateID", Affiliate_ID);
				
			}
		}			

		if(Affiliate_ID.equals("-2") || Affiliate_ID.equals("-3")){
		}
		else{
			// Skipping commit for -2 and -3 discards every edit above, including academy and sport
			// ids.
			editor.commit();
		}

		Log.d("V1", "Injecting - Affiliate ID: "+Affiliate_ID);
		Log.d("V1", "Injecting - Academy ID: "+Academy_ID);
		
		if(!justFinishFlag){			
			final Intent intent2 = new Intent(this, SplashScreen.class);
			intent2.putExtra("methodName", "Inject");
			startActivity(intent2);
		}
		
		// testFlag is never set true here, so the activity finishes after handing off.
		if(!testFlag)
			finish();
	}
}
