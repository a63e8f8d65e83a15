/*
 * Logs the camera application's name and version and starts the matching setup on the activity
 * passed to setActivity, which must be called before returnCb runs.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.util.Log;

import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractGetApplicationInfoCallback;

public class SonyGetApplicationInfoCallbacks extends AbstractGetApplicationInfoCallback {

		private Activity myActivity; 
		public void setActivity(Activity orbAndroidWebView) {
			this.myActivity = orbAndroidWebView;
		} 
		
		@Override
		public void handleStatus(int statusCode, String appName){ 
			String status = "[" + statusCode + "," + appName + "]"; 
			Log.d("V1",status);
		} 

		@Override
		public void returnCb(String applicationname, String version) { 
			Log.d("V1","[" + applicationname + "," + version + "]");
			// Version exactly "1.0.0" selects setUpSony_V1 and any other string selects
			// setUpSony_V2. Any activity that is neither type is cast to SonyContentActivity and
			// told to disconnect.
			if (myActivity instanceof SonyConnectCamera)
			{
				if (version.equals("1.0.0"))
				{
				((SonyConnectCamera)myActivity).setUpSony_V1();
				}
				else
				{
					((SonyConnectCamera)myActivity).setUpSony_V2();
				}
			}
			else if (myActivity instanceof SonyCaptureVideo)
			{
				if (version.equals("1.0.0"))
				{
				((SonyCaptureVideo)myActivity).setUpSony_V1();
				}
				else
				{
					((SonyCaptureVideo)myActivity).setUpSony_V2();
				}
			}
			else
			{
				((SonyContentActivity)myActivity).setUpDisconnect();
			}
		} 
	}
