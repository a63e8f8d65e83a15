/*
 * Receives the camera's current function name and uses it to pick a setup path on the activity,
 * cast to SonyConnectCamera. setActivity must be called before returnCb.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.util.Log;

import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractGetCameraFunctionCallback;

public class SonyGetCameraFunctionCallbacks extends
		AbstractGetCameraFunctionCallback {

		private Activity myActivity;

		public void setActivity(Activity orbAndroidWebView) {
			this.myActivity = orbAndroidWebView;
		}

		@Override
		public void handleStatus(int statusCode, String status) {
		}

		@Override
		public void returnCb(String currentCameraFunction){
			Log.d("V1", "camera functions = "+currentCameraFunction);
			// "Remote Shooting" and "Other Function" both lead to setUpSony_V1; any other value
			// leads to setUpSony_Import.
			if (currentCameraFunction.equals("Remote Shooting"))
			{
				((SonyConnectCamera)myActivity).setUpSony_V1();
			}
			else if (currentCameraFunction.equals("Other Function"))
			{
				((SonyConnectCamera)myActivity).setUpSony_V1();
					
			}
			else
			{
				((SonyConnectCamera)myActivity).setUpSony_Import();
			}
		}
	}
