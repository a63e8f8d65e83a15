/*
 * Handles the reply to a camera function change by asking the stored activity to flip its camera.
 */
package com.v1.v1golf2.library;

import android.app.Activity;

import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractSetCameraFunctionCallback;

public class SonySetCameraFunctionCallbacks extends
		AbstractSetCameraFunctionCallback {

	private Activity myActivity;

	@Override
	public void returnCb(int resultCode) {
		
		// Anything that is not a SonyCaptureVideo is cast to SonyContentActivity, so setActivity
		// must get one of the two; flipCamera runs whatever resultCode is.
		if (myActivity instanceof SonyCaptureVideo) {
			((SonyCaptureVideo) myActivity).flipCamera();
		} else {
			
			((SonyContentActivity) myActivity).flipCamera();
		}

	}

	public void setActivity(Activity orbAndroidWebView) {
		myActivity = orbAndroidWebView;
	}

	@Override
	public void handleStatus(int code, String message) {

	}

}
